/*
 * Stand-in for Google Play services' DataItem: part of the in-process replacement of the
 * Wearable data layer in stubs/ (the served client library only talks to the Play services app on
 * a real watch).
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    final String _Path;
    final DataMap _DataMap;

    DataItem(String path, DataMap dataMap) {
        _Path = path;
        _DataMap = dataMap;
    }

    public Uri getUri() {
        return Uri.parse("wear:" + _Path);
    }
}
