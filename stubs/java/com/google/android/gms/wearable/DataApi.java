/*
 * Stand-in for Google Play services' DataApi: part of the in-process replacement of the
 * Wearable data layer in stubs/ (the served client library only talks to the Play services app on
 * a real watch).
 * One store of data items by path, shared by every client, as the real layer shares them between
 * the phone and the watch. Listeners hear of each item put, later on the main looper.
 */
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataApi {
    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static class DataItemResult {
    }

    private final Map<String, DataItem> _Items = new LinkedHashMap<>();
    private final Map<DataListener, GoogleApiClient> _Listeners = new LinkedHashMap<>();

    public synchronized void addListener(GoogleApiClient client, DataListener listener) {
        _Listeners.put(listener, client);
    }

    public synchronized void removeListener(GoogleApiClient client, DataListener listener) {
        _Listeners.remove(listener);
    }

    public synchronized PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client, Uri uri) {
        DataItem item = _Items.get(uri.getPath());
        return new PendingResult<>(new DataItemBuffer(item == null ? Collections.<DataItem>emptyList() : Collections.singletonList(item)));
    }

    public synchronized PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        final DataItem item = new DataItem(request._Path, new DataMap(request._DataMap));
        _Items.put(request._Path, item);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<DataListener, GoogleApiClient> entry : listeners().entrySet()) {
                    if (entry.getValue().isConnected()) {
                        entry.getKey().onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
                    }
                }
            }
        });
        return new PendingResult<>(new DataItemResult());
    }

    private synchronized Map<DataListener, GoogleApiClient> listeners() {
        return new LinkedHashMap<>(_Listeners);
    }

    synchronized void clear() {
        _Items.clear();
        _Listeners.clear();
    }
}
