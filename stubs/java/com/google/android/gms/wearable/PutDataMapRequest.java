/*
 * Stand-in for Google Play services' PutDataMapRequest: part of the in-process replacement of the
 * Wearable data layer in stubs/ (the served client library only talks to the Play services app on
 * a real watch).
 */
package com.google.android.gms.wearable;

public class PutDataMapRequest {
    private final String _Path;
    private final DataMap _DataMap;

    private PutDataMapRequest(String path, DataMap dataMap) {
        _Path = path;
        _DataMap = dataMap;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path, new DataMap());
    }

    public static PutDataMapRequest createFromDataMapItem(DataMapItem source) {
        return new PutDataMapRequest(source._Path, new DataMap(source.getDataMap()));
    }

    public DataMap getDataMap() {
        return _DataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(_Path, new DataMap(_DataMap));
    }
}
