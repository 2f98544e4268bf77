/*
 * Sends named messages to every connected Wearable node. One shared instance is created lazily,
 * and the constructor builds its own client without connecting it. The client's callbacks only
 * track a connection flag and reconnect after a suspension. sendMessage can use a caller's client
 * instead; each send runs on a new thread that waits up to 10 seconds for a connection, lists the
 * connected nodes and sends the message to each in turn.
 */
package ru.cybenia.commonlib;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

public class WearableCommunicationService {
    GoogleApiClient _GoogleApiClient;
    boolean _Connected = false;
    static WearableCommunicationService _Default;
    static Object _InitLocker = new Object();

    public WearableCommunicationService(Context context) {
        _GoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        _Connected = true;
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // After a suspension, the flag is cleared and a new connection is started.
                        _Connected = false;
                        connect();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        _Connected = false;
                    }
                })
                .addApi(Wearable.API)
                .build();
    }

    /**
     * Double-checked lazy creation; the context passed on the first call is the one kept.
     */
    public static WearableCommunicationService getDefault(Context context){
        if (_Default == null){
            synchronized (_InitLocker) {
                if (_Default == null){
                    _Default = new WearableCommunicationService(context);
                }
            }
        }
        return _Default;
    }

    public void connect(){
        _GoogleApiClient.connect();
    }

    /**
     * Sends the message with an empty payload.
     */
    public void sendMessage(final String messageName, GoogleApiClient googleApiClient){
        sendMessage(messageName, "", googleApiClient);
    }

    /**
     * null text becomes an empty payload; the text is encoded with the platform default charset.
     */
    public void sendMessage(final String messageName, String text, GoogleApiClient googleApiClient){
        if (text == null){
            text = "";
        }
        sendMessage(messageName, text.getBytes(), googleApiClient);
    }

    /**
     * A null client means this service's own client is used.
     */
    public void sendMessage(final String messageName, final byte[] data, GoogleApiClient googleApiClient){
        final GoogleApiClient client;
        if (googleApiClient == null) {
            client = _GoogleApiClient;
        }else{
            client = googleApiClient;
        }
        new Thread( new Runnable() {
            @Override
            public void run() {
                // connect() only starts connecting, so a client not yet connected is waited for here.
                if (!client.isConnected() && !client.blockingConnect(10000, TimeUnit.MILLISECONDS).isSuccess()){
                    return;
                }
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(client).await();
                for (Node node : nodes.getNodes()) {
                    // The path has the form /kgbwatchface/<name>/, e.g.
                    // /kgbwatchface/initiate_in_app_purchase/. Each await blocks the worker thread
                    // until that send finishes.
                    Wearable.MessageApi.sendMessage(client, node.getId(), "/" + MessagesNames.AppName + "/" + messageName + "/", data).await();
                }
            }
        }).start();
    }
}
