/*
 * Stand-in for Google Play services' ConnectionResult: part of the in-process replacement of the
 * Wearable data layer in stubs/ (the served client library only talks to the Play services app on
 * a real watch).
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int _StatusCode;

    public ConnectionResult(int statusCode) {
        _StatusCode = statusCode;
    }

    public boolean isSuccess() {
        return _StatusCode == SUCCESS;
    }
}
