/*
 * Stand-in for Google Play services' Wearable entry point: part of the in-process replacement of the
 * Wearable data layer in stubs/ (the served client library only talks to the Play services app on
 * a real watch).
 */
package com.google.android.gms.wearable;

public class Wearable {
    public static final Object API = new Object();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    /** Host side: an empty data layer and a fresh paired phone, as on a newly paired watch. */
    public static void reset() {
        DataApi.clear();
        PairedPhone.getDefault().clear();
    }
}
