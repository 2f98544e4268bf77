/*
 * Stand-in for Google Play services' ResultCallback: part of the in-process replacement of the
 * Wearable data layer in stubs/.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
