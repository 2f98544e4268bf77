/*
 * Stand-in for Google Play services' MessageApi: part of the in-process replacement of the
 * Wearable data layer in stubs/ (the served client library only talks to the Play services app on
 * a real watch).
 * A message to the paired phone's node reaches the phone stand-in at once.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class MessageApi {
    public static class SendMessageResult {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        PairedPhone phone = PairedPhone.getDefault();
        if (phone.getId().equals(nodeId)) {
            phone.onMessageReceived(path);
        }
        return new PendingResult<>(new SendMessageResult());
    }
}
