/*
 * Stand-in for the paired phone with the companion app, reached as the one connected node of the
 * Wearable data layer stand-in. It answers the battery-level request by putting its own battery
 * fraction on the data layer; it starts no in-app purchase (billing answers unpaid) and so writes
 * nothing for it. It keeps the paths of the messages it got.
 */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.List;

import ru.cybenia.commonlib.DataItemsPaths;
import ru.cybenia.commonlib.MessagesNames;

public class PairedPhone implements Node {
    private static final PairedPhone _Default = new PairedPhone();

    private final List<String> _ReceivedPaths = new ArrayList<>();
    private volatile float _BatteryLevel = 1.0f;

    public static PairedPhone getDefault() {
        return _Default;
    }

    @Override
    public String getId() {
        return "phone";
    }

    /** Host side: the phone's battery fraction, 0 to 1. */
    public void setBatteryLevel(float batteryLevel) {
        _BatteryLevel = batteryLevel;
    }

    /** Host side: the paths of the messages the phone got, in order. */
    public synchronized List<String> getReceivedPaths() {
        return new ArrayList<>(_ReceivedPaths);
    }

    synchronized void clear() {
        _ReceivedPaths.clear();
        _BatteryLevel = 1.0f;
    }

    void onMessageReceived(String path) {
        synchronized (this) {
            _ReceivedPaths.add(path);
        }
        if (path.equals("/" + MessagesNames.AppName + "/" + MessagesNames.PhoneBatteryLevelRequest + "/")) {
            PutDataMapRequest request = PutDataMapRequest.create(DataItemsPaths.PhoneBatteryLevel);
            request.getDataMap().putFloat("value", _BatteryLevel);
            // The phone's own client is not modelled: the store does not look at the client.
            Wearable.DataApi.putDataItem(null, request.asPutDataRequest());
        }
    }
}
