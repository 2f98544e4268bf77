/*
 * Stand-in for Google Play services' PutDataRequest: part of the in-process replacement of the
 * Wearable data layer in stubs/ (the served client library only talks to the Play services app on
 * a real watch).
 */
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String _Path;
    final DataMap _DataMap;

    PutDataRequest(String path, DataMap dataMap) {
        _Path = path;
        _DataMap = dataMap;
    }
}
