// Nearby Connections between endpoints in one process (stand-in; no radio). Each connected
// GoogleApiClient that uses it is one endpoint with a random four-character id. Discoverers find
// the advertisers of the same service id and strategy; a connection request reaches both sides'
// onConnectionInitiated, and once both sides accept, both get onConnectionResult and payloads go to
// the other side's PayloadCallback. All callbacks arrive on the main thread, in call order.
package com.google.android.gms.nearby;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.Connections;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.Strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Random;

final class LocalConnections implements Connections {

    // The codes the callers tell apart: already advertising, already discovering.
    private static final int ALREADY_ADVERTISING = 8001;
    private static final int ALREADY_DISCOVERING = 8002;
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final Map<GoogleApiClient, Endpoint> endpoints = new IdentityHashMap<>();
    private final Random random = new Random();

    private static final class Endpoint {
        final String id;
        String name;
        String serviceId;
        Strategy strategy;
        ConnectionLifecycleCallback advertising;
        String discoveryServiceId;
        Strategy discoveryStrategy;
        EndpointDiscoveryCallback discovery;
        final Map<String, Link> links = new HashMap<>();

        Endpoint(String id) {
            this.id = id;
        }

        boolean finds(Endpoint advertiser) {
            return advertiser != this && discovery != null && advertiser.advertising != null
                    && discoveryServiceId.equals(advertiser.serviceId) && discoveryStrategy == advertiser.strategy;
        }
    }

    // One connection, requested or made, seen from both ends (index 0 asked, index 1 advertised).
    private static final class Link {
        final Endpoint[] ends;
        final ConnectionLifecycleCallback[] lifecycle;
        final PayloadCallback[] payload = new PayloadCallback[2];
        boolean established;

        Link(Endpoint requester, ConnectionLifecycleCallback requesterCallback, Endpoint advertiser) {
            ends = new Endpoint[]{requester, advertiser};
            lifecycle = new ConnectionLifecycleCallback[]{requesterCallback, advertiser.advertising};
        }

        int side(Endpoint endpoint) {
            return ends[0] == endpoint ? 0 : 1;
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static PendingResult<Status> result(int code, String message) {
        return new PendingResult<>(new Status(code, message));
    }

    private static PendingResult<Status> success() {
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    private Endpoint endpoint(GoogleApiClient client) {
        Endpoint endpoint = endpoints.get(client);
        if (endpoint == null) {
            String id;
            do {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < 4; i++) {
                    builder.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
                }
                id = builder.toString();
            } while (byId(id) != null);
            endpoint = new Endpoint(id);
            endpoints.put(client, endpoint);
        }
        return endpoint;
    }

    private Endpoint byId(String id) {
        for (Endpoint endpoint : endpoints.values()) {
            if (endpoint.id.equals(id)) {
                return endpoint;
            }
        }
        return null;
    }

    @Override
    public synchronized PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, final String name,
            String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        final Status status;
        if (!client.isConnected()) {
            status = new Status(CommonStatusCodes.API_NOT_CONNECTED, "GoogleApiClient is not connected");
        } else if (endpoint(client).advertising != null) {
            status = new Status(ALREADY_ADVERTISING, "Already advertising");
        } else {
            final Endpoint local = endpoint(client);
            local.name = name;
            local.serviceId = serviceId;
            local.strategy = options.getStrategy();
            local.advertising = callback;
            for (Endpoint other : endpoints.values()) {
                if (other.finds(local)) {
                    final EndpointDiscoveryCallback discovery = other.discovery;
                    post(() -> discovery.onEndpointFound(local.id, new DiscoveredEndpointInfo(name)));
                }
            }
            status = Status.RESULT_SUCCESS;
        }
        return new PendingResult<StartAdvertisingResult>(() -> status);
    }

    @Override
    public synchronized void stopAdvertising(GoogleApiClient client) {
        final Endpoint local = endpoints.get(client);
        if (local == null || local.advertising == null) {
            return;
        }
        for (Endpoint other : endpoints.values()) {
            if (other.finds(local)) {
                final EndpointDiscoveryCallback discovery = other.discovery;
                post(() -> discovery.onEndpointLost(local.id));
            }
        }
        local.advertising = null;
    }

    @Override
    public synchronized PendingResult<Status> startDiscovery(GoogleApiClient client, String serviceId,
            final EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        if (!client.isConnected()) {
            return result(CommonStatusCodes.API_NOT_CONNECTED, "GoogleApiClient is not connected");
        }
        Endpoint local = endpoint(client);
        if (local.discovery != null) {
            return result(ALREADY_DISCOVERING, "Already discovering");
        }
        local.discoveryServiceId = serviceId;
        local.discoveryStrategy = options.getStrategy();
        local.discovery = callback;
        for (final Endpoint other : endpoints.values()) {
            if (local.finds(other)) {
                final String id = other.id;
                final String name = other.name;
                post(() -> callback.onEndpointFound(id, new DiscoveredEndpointInfo(name)));
            }
        }
        return success();
    }

    @Override
    public synchronized void stopDiscovery(GoogleApiClient client) {
        Endpoint local = endpoints.get(client);
        if (local != null) {
            local.discovery = null;
        }
    }

    @Override
    public synchronized PendingResult<Status> requestConnection(GoogleApiClient client, final String name,
            String remoteEndpointId, final ConnectionLifecycleCallback callback) {
        if (!client.isConnected()) {
            return result(CommonStatusCodes.API_NOT_CONNECTED, "GoogleApiClient is not connected");
        }
        final Endpoint local = endpoint(client);
        final Endpoint remote = byId(remoteEndpointId);
        if (remote == null || remote == local || remote.advertising == null) {
            return result(CommonStatusCodes.ERROR, "Endpoint " + remoteEndpointId + " is not advertising");
        }
        if (local.links.containsKey(remote.id)) {
            // This stub answers CommonStatusCodes.ERROR here and in the other failures below,
            // where the real API gives specific Nearby Connections status codes, such as one for
            // an endpoint that is already connected.
            return result(CommonStatusCodes.ERROR, "Already connected or connecting to " + remote.id);
        }
        Link link = new Link(local, callback, remote);
        local.links.put(remote.id, link);
        remote.links.put(local.id, link);
        final ConnectionLifecycleCallback remoteCallback = remote.advertising;
        final String remoteName = remote.name;
        post(() -> callback.onConnectionInitiated(remote.id, new ConnectionInfo(remoteName)));
        post(() -> remoteCallback.onConnectionInitiated(local.id, new ConnectionInfo(name)));
        return success();
    }

    /**
     * There is no rejectConnection in this stub; in the real API either side can turn down an
     * initiated connection, and the other side then gets onConnectionResult with a rejected
     * status.
     */
    @Override
    public synchronized PendingResult<Status> acceptConnection(GoogleApiClient client, String remoteEndpointId,
            PayloadCallback callback) {
        Endpoint local = endpoints.get(client);
        Link link = local == null ? null : local.links.get(remoteEndpointId);
        if (link == null) {
            return result(CommonStatusCodes.ERROR, "No connection from " + remoteEndpointId + " to accept");
        }
        int side = link.side(local);
        link.payload[side] = callback;
        if (link.payload[1 - side] != null && !link.established) {
            link.established = true;
            for (int i = 0; i < 2; i++) {
                final ConnectionLifecycleCallback lifecycle = link.lifecycle[i];
                final String otherId = link.ends[1 - i].id;
                post(() -> lifecycle.onConnectionResult(otherId, new ConnectionResolution(Status.RESULT_SUCCESS)));
            }
        }
        return success();
    }

    @Override
    public synchronized PendingResult<Status> sendPayload(GoogleApiClient client, String remoteEndpointId,
            Payload payload) {
        final Endpoint local = endpoints.get(client);
        Link link = local == null ? null : local.links.get(remoteEndpointId);
        if (link == null || !link.established) {
            return result(CommonStatusCodes.ERROR, "Not connected to " + remoteEndpointId);
        }
        final PayloadCallback target = link.payload[1 - link.side(local)];
        final Payload copy = Payload.fromBytes(payload.asBytes());
        // Only onPayloadReceived is called in this stub; the real API also reports each bytes
        // transfer through onPayloadTransferUpdate, to both sender and receiver.
        post(() -> target.onPayloadReceived(local.id, copy));
        return success();
    }

    @Override
    public synchronized void disconnectFromEndpoint(GoogleApiClient client, String remoteEndpointId) {
        Endpoint local = endpoints.get(client);
        Link link = local == null ? null : local.links.get(remoteEndpointId);
        if (link != null) {
            drop(local, link);
        }
    }

    @Override
    public synchronized void stopAllEndpoints(GoogleApiClient client) {
        Endpoint local = endpoints.get(client);
        if (local == null) {
            return;
        }
        stopAdvertising(client);
        stopDiscovery(client);
        for (Link link : new ArrayList<>(local.links.values())) {
            drop(local, link);
        }
        endpoints.remove(client);
    }

    // Ends a link from local's side; only the other side hears of it.
    private void drop(final Endpoint local, Link link) {
        int other = 1 - link.side(local);
        local.links.remove(link.ends[other].id);
        link.ends[other].links.remove(local.id);
        final ConnectionLifecycleCallback lifecycle = link.lifecycle[other];
        if (link.established) {
            post(() -> lifecycle.onDisconnected(local.id));
        } else {
            // The real API reports a rejection with its own connection-rejected status code, while
            // this stub uses CommonStatusCodes.ERROR.
            post(() -> lifecycle.onConnectionResult(local.id,
                    new ConnectionResolution(new Status(CommonStatusCodes.ERROR, "Connection rejected"))));
        }
    }
}
