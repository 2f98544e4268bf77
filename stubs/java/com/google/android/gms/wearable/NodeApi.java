/*
 * Stand-in for Google Play services' NodeApi: part of the in-process replacement of the
 * Wearable data layer in stubs/ (the served client library only talks to the Play services app on
 * a real watch).
 * The one connected node is the paired phone stand-in.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

public class NodeApi {
    public static class GetConnectedNodesResult {
        private final List<Node> _Nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            _Nodes = nodes;
        }

        public List<Node> getNodes() {
            return _Nodes;
        }
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<>(new GetConnectedNodesResult(Collections.<Node>singletonList(PairedPhone.getDefault())));
    }
}
