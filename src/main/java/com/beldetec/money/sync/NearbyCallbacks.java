/*
 * Receives every outcome from NearbyConnection: discovery and advertising results, connection,
 * rejection and disconnect changes, decoded messages or raw payloads, and log or error text.
 */
package com.beldetec.money.sync;

import com.google.android.gms.common.ConnectionResult;

public interface NearbyCallbacks {

    void onNotReady();

    void onConnecting(String endpointId);

    void onDiscoverySuccess();

    void onPeerRejected(String endpointId, String payload);

    void onRequestSuccess();

    void onDisconnected(String endpointId);

    void onConnectionError(String message);

    void onEndpointLost(String endpointId);

    void onIncomingConnection(String endpointId, String endpointName, byte[] payload);

    void onDiscoveryError(String message);

    void onDiscoveryFailed();

    /**
     * Asked for each payload on a connection accepted through acceptNamedConnection: true sends it
     * through gunzip to onMessageReceived, false passes the raw bytes to onPayloadReceived.
     */
    boolean isReceiving();

    void onPayloadReceived(String endpointId, String message, byte[] payload);

    void onMessageReceived(String endpointId, String message, boolean success);

    void onLog(String message);

    void onError(String message);

    void onEndpointFound(String discoveredEndpointId, String serviceId, String endpointName);

    void onSendFailed();

    void onConnectionFailed(ConnectionResult connectionResult);

}
