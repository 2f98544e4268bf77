/*
 * Stand-in for Google Play services' DataMap: part of the in-process replacement of the
 * Wearable data layer in stubs/ (the served client library only talks to the Play services app on
 * a real watch).
 */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, Object> _Values;

    public DataMap() {
        _Values = new HashMap<>();
    }

    DataMap(DataMap other) {
        _Values = new HashMap<>(other._Values);
    }

    public boolean containsKey(String key) {
        return _Values.containsKey(key);
    }

    public void putString(String key, String value) {
        _Values.put(key, value);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = _Values.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void putFloat(String key, float value) {
        _Values.put(key, value);
    }

    public float getFloat(String key) {
        Object value = _Values.get(key);
        return value instanceof Float ? (Float) value : 0f;
    }
}
