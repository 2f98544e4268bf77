/*
 * Stand-in for Google Play services' GoogleApiClient: part of the in-process replacement of the
 * Wearable data layer in stubs/. As with the real client, connect() only starts connecting: the
 * client is connected, and the callbacks run, later on the main looper. blockingConnect() connects
 * at once, as nothing in one process has to be waited for.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> _ConnectionCallbacks;
    private volatile boolean _Connected;
    private volatile boolean _Connecting;

    GoogleApiClient(List<ConnectionCallbacks> connectionCallbacks) {
        _ConnectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        if (_Connected || _Connecting) {
            return;
        }
        _Connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!_Connecting) {
                    return;
                }
                _Connecting = false;
                _Connected = true;
                for (ConnectionCallbacks callbacks : _ConnectionCallbacks) {
                    if (_Connected) {
                        callbacks.onConnected(null);
                    }
                }
            }
        });
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        connect();
        _Connected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public void disconnect() {
        _Connecting = false;
        _Connected = false;
    }

    public boolean isConnected() {
        return _Connected;
    }

    public static class Builder {
        private final List<ConnectionCallbacks> _ConnectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            _ConnectionCallbacks.add(callbacks);
            return this;
        }

        /** Connecting in one process never fails, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(_ConnectionCallbacks);
        }
    }
}
