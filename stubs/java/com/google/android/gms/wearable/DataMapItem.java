/*
 * Stand-in for Google Play services' DataMapItem: part of the in-process replacement of the
 * Wearable data layer in stubs/ (the served client library only talks to the Play services app on
 * a real watch).
 */
package com.google.android.gms.wearable;

public class DataMapItem {
    final String _Path;
    private final DataMap _DataMap;

    private DataMapItem(String path, DataMap dataMap) {
        _Path = path;
        _DataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(dataItem._Path, new DataMap(dataItem._DataMap));
    }

    public DataMap getDataMap() {
        return _DataMap;
    }
}
