/*
 * Stand-in for Google Play services' DataItemBuffer: part of the in-process replacement of the
 * Wearable data layer in stubs/ (the served client library only talks to the Play services app on
 * a real watch).
 */
package com.google.android.gms.wearable;

import java.util.List;

public class DataItemBuffer {
    private final List<DataItem> _Items;

    DataItemBuffer(List<DataItem> items) {
        _Items = items;
    }

    public int getCount() {
        return _Items.size();
    }

    public DataItem get(int index) {
        return _Items.get(index);
    }

    public void release() {
    }
}
