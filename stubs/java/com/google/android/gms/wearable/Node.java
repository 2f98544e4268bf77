/*
 * Stand-in for Google Play services' Node: part of the in-process replacement of the
 * Wearable data layer in stubs/ (the served client library only talks to the Play services app on
 * a real watch).
 */
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
