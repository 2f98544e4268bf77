/*
 * Stand-in for Google Play services' DataEventBuffer: part of the in-process replacement of the
 * Wearable data layer in stubs/ (the served client library only talks to the Play services app on
 * a real watch).
 */
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> _Events;

    DataEventBuffer(List<DataEvent> events) {
        _Events = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return _Events.iterator();
    }
}
