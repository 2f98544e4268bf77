/*
 * Stand-in for Google Play services' DataEvent: part of the in-process replacement of the
 * Wearable data layer in stubs/ (the served client library only talks to the Play services app on
 * a real watch).
 */
package com.google.android.gms.wearable;

public class DataEvent {
    public static final int TYPE_CHANGED = 1;
    public static final int TYPE_DELETED = 2;

    private final int _Type;
    private final DataItem _DataItem;

    DataEvent(int type, DataItem dataItem) {
        _Type = type;
        _DataItem = dataItem;
    }

    public int getType() {
        return _Type;
    }

    public DataItem getDataItem() {
        return _DataItem;
    }
}
