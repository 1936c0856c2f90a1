// Stand-in for Nearby Connections' Connections interface (the members the app calls). The one
// implementation, Nearby.Connections, joins endpoints that live in this process.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface Connections {

    PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, String name, String serviceId,
            ConnectionLifecycleCallback callback, AdvertisingOptions options);

    void stopAdvertising(GoogleApiClient client);

    PendingResult<Status> startDiscovery(GoogleApiClient client, String serviceId,
            EndpointDiscoveryCallback callback, DiscoveryOptions options);

    void stopDiscovery(GoogleApiClient client);

    PendingResult<Status> requestConnection(GoogleApiClient client, String name, String remoteEndpointId,
            ConnectionLifecycleCallback callback);

    PendingResult<Status> acceptConnection(GoogleApiClient client, String remoteEndpointId, PayloadCallback callback);

    PendingResult<Status> sendPayload(GoogleApiClient client, String remoteEndpointId, Payload payload);

    void disconnectFromEndpoint(GoogleApiClient client, String remoteEndpointId);

    void stopAllEndpoints(GoogleApiClient client);

    /**
     * In this stub the result carries only a Status; the real one also gives the local endpoint
     * name.
     */
    interface StartAdvertisingResult extends Result {
    }
}
