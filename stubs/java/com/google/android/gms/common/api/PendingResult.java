/*
 * Stand-in for Google Play services' PendingResult: part of the in-process replacement of the
 * Wearable data layer in stubs/. The result is known when the call returns; a result callback still
 * comes later on the main looper, as with the real client.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private final R _Result;

    public PendingResult(R result) {
        _Result = result;
    }

    public R await() {
        return _Result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(_Result);
            }
        });
    }
}
