/*
 * Stand-in for Google Play services' PutDataRequest: part of the in-process replacement of the
 * Wearable data layer in stubs/ (the served client library only talks to the Play services app on
 * a real watch). It holds what the item put will hold.
 */
package com.google.android.gms.wearable;

public class PutDataRequest extends DataItem {
    PutDataRequest(String path, DataMap dataMap) {
        super(path, dataMap);
    }
}
