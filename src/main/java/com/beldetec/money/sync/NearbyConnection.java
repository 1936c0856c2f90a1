/*
 * Wraps a GoogleApiClient with the Nearby Connections API so that two devices can find each other,
 * connect and exchange text payloads, reporting each outcome to one NearbyCallbacks. initialize
 * must run first because the other methods use the client it builds. One side advertises
 * (connectAndStartAdvertising, startAdvertising, acceptConnection) and the other discovers and
 * requests (connectAndDiscover, startDiscovery, startConnection, acceptNamedConnection). Both
 * sides use the P2P_STAR strategy and the service_id string. The connected flag and endpointId
 * hold the single current peer: sendMessage always targets endpointId, and acceptConnection uses a
 * null endpointId to tell a first handshake payload from later gzipped messages.
 */
package com.beldetec.money.sync;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.ConnectionResult;
import com.beldetec.money.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NearbyConnection implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built once in initialize; the other methods dereference it, so initialize must be called
     * before any of them.
     */
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    /**
     * Null-checked in most paths, but the connection-result, payload and accept-result callbacks
     * call it directly, so a connection should only be made with a callback set.
     */
    private NearbyCallbacks callback;
    private boolean connected = false;
    /**
     * The peer that sendMessage addresses. It is set by a successful startConnection result or by
     * handleConnectionInitiated, and cleared by rejectConnection and by an advertising-side
     * disconnect.
     */
    private String endpointId;
    private Context context;

    /**
     * Only logs; connected is not set here because only peer connections set it.
     */
    @Override
    public void onConnected(Bundle data) {
        if (this.callback != null) {
            this.callback.onLog("Google API client is connected!");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        this.connected = false;

        // apiClient.reconnect() is called 1001 ms after suspension. connected stays false until a later
        // connection result sets it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NearbyConnection.this.apiClient.reconnect();
            }
        }, 1001);

        if (this.callback != null) {
            this.callback.onLog("Google API client connection suspended! " +
                    (2 == cause ? "Network lost." : 1 == cause ? "Service disconnected." : "Unknown reason."));
        }
    }

    /**
     * Clears connected but leaves endpointId, then logs the error text (empty when it is null) and
     * forwards the raw result.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        this.connected = false;
        if (this.callback != null) {
            this.callback.onLog("Google API client is not connected! " +
                    (connectionResult.getErrorMessage() == null ? "" : connectionResult.getErrorMessage()) +
                    " - " + connectionResult.toString());
            this.callback.onConnectionFailed(connectionResult);
        }
    }

    public void connectAndDiscover() {
        int delay = 0;
        // The 777 ms delay is fixed, not a wait for the connection. startDiscovery checks
        // apiClient.isConnected() again and reports onError if it is still false.
        if (!apiClient.isConnected()) {
            connect();
            delay = 777;
        }
        // With delay 0 discovery still runs later from the Handler's queue, not inline. The
        // Handler binds to the calling thread's Looper, so this must be called from a thread that
        // has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NearbyConnection.this.startDiscovery();
            }
        }, delay);
    }

    /**
     * Stores context and callback and builds the client without connecting it; connect or the
     * connectAnd methods start the connection.
     */
    public void initialize(Context context, NearbyCallbacks callback) {
        this.context = context;
        this.callback = callback;
        this.apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(context)
                .addConnectionCallbacks((com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(com.google.android.gms.nearby.Nearby.CONNECTIONS_API)
                .build();
    }

    /**
     * Returns true unconditionally, without checking Play services or apiClient.
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * The outcome arrives later through onConnected or onConnectionFailed, not as a result of this
     * call.
     */
    public void connect() {
        this.apiClient.connect();
        if (this.callback != null) {
            this.callback.onLog("Connecting to Google API client ...");
        }
    }

    /**
     * stopAllEndpoints runs first because it needs a connected client. disconnect is then called
     * for a connected or still-connecting client, and the log line is sent either way; connected
     * and endpointId are not reset here.
     */
    public void disconnect() {
        if (this.apiClient.isConnected()) {
            com.google.android.gms.nearby.Nearby.Connections.stopAllEndpoints(this.apiClient);
        }
        if (this.apiClient.isConnected() || this.apiClient.isConnecting()) {
            this.apiClient.disconnect();
        }
        if (this.callback != null) {
            this.callback.onLog("Google API client disconnection ...");
        }
    }

    public void startDiscovery() {
        if (this.apiClient.isConnected()) {
            // Discovery uses the same service_id string as startAdvertising, so both devices need
            // the same resource value.
            com.google.android.gms.nearby.Nearby.Connections.startDiscovery(this.apiClient, this.context.getString(R.string.service_id), new com.google.android.gms.nearby.connection.EndpointDiscoveryCallback() {
                @Override
                public void onEndpointFound(String endpointId, com.google.android.gms.nearby.connection.DiscoveredEndpointInfo info) {
                    if (NearbyConnection.this.callback != null) {
                        NearbyConnection.this.callback.onEndpointFound(endpointId, NearbyConnection.this.context.getString(R.string.service_id), info.getEndpointName());
                    }
                }

                @Override
                public void onEndpointLost(String endpointId) {
                    if (NearbyConnection.this.callback != null) {
                        NearbyConnection.this.callback.onEndpointLost(endpointId);
                    }
                }
            }, new com.google.android.gms.nearby.connection.DiscoveryOptions(com.google.android.gms.nearby.connection.Strategy.P2P_STAR)).setResultCallback(new com.google.android.gms.common.api.ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (status.isSuccess()) {
                        if (NearbyConnection.this.callback != null) {
                            NearbyConnection.this.callback.onDiscoverySuccess();
                            return;
                        }
                        return;
                    }
                    // Failures are mapped by code: 8002 goes to onDiscoveryFailed with no text, 13
                    // to onDiscoveryError with status and message, and any other code to
                    // onDiscoveryError with text that also starts with the code.
                    int statusCode = status.getStatusCode();
                    if (statusCode == 8002) {
                        if (NearbyConnection.this.callback != null) {
                            NearbyConnection.this.callback.onDiscoveryFailed();
                        }
                    } else if (statusCode == 13) {
                        if (NearbyConnection.this.callback != null) {
                            NearbyConnection.this.callback.onDiscoveryError("Error status = " + status.getStatus() + ". Message = " + status.getStatusMessage());
                        }
                    } else if (NearbyConnection.this.callback != null) {
                        NearbyConnection.this.callback.onDiscoveryError("Connection status = " + statusCode + ".\nStatus = " + status.getStatus() + ".\nMessage = " + status.getStatusMessage());
                    }
                }
            });
        } else if (this.callback != null) {
            this.callback.onError("Not connected to Google API client!");
        }
    }

    /**
     * name reaches startAdvertising as its first argument, after the same 777 ms wait as
     * connectAndDiscover.
     */
    public void connectAndStartAdvertising(final String name) {
        int delay = 0;
        if (!this.apiClient.isConnected()) {
            connect();
            delay = 777;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NearbyConnection.this.startAdvertising(name);
            }
        }, delay);
    }

    /**
     * Skipped when the client is not connected; rejectConnection calls this, so a rejection with
     * no connected client leaves advertising as it is.
     */
    public void stopAdvertising() {
        if (this.apiClient.isConnected()) {
            com.google.android.gms.nearby.Nearby.Connections.stopAdvertising(this.apiClient);
        }
    }

    /**
     * Unlike stopAdvertising, this does not check apiClient.isConnected() first.
     */
    public void stopDiscovery() {
        com.google.android.gms.nearby.Nearby.Connections.stopDiscovery(this.apiClient);
    }

    public void startConnection(String endpointId, final String deviceId, final String errorMessage, final String initMessage) {
        // On initiation the peer is accepted with connectionInfo.getEndpointName() as deviceId and initMessage
        // as the rejection text. Only a successful result records endpointId and sends initMessage
        // uncompressed.
        com.google.android.gms.nearby.Nearby.Connections.requestConnection(this.apiClient, endpointId, deviceId, new com.google.android.gms.nearby.connection.ConnectionLifecycleCallback() {
            @Override
            public void onConnectionInitiated(String endpointId, com.google.android.gms.nearby.connection.ConnectionInfo connectionInfo) {
                acceptNamedConnection(endpointId, connectionInfo.getEndpointName(), initMessage);
            }

            @Override
            public void onConnectionResult(String endpointId, com.google.android.gms.nearby.connection.ConnectionResolution result) {
                if (result.getStatus().isSuccess()) {
                    NearbyConnection.this.connected = true;
                    NearbyConnection.this.endpointId = endpointId;
                    sendMessage(initMessage, false);
                    return;
                }
                // A failed result clears the peer state through rejectConnection, which also stops
                // advertising and reports onPeerRejected with errorMessage, and then the status
                // text is logged.
                rejectConnection(endpointId, errorMessage);
                NearbyConnection.this.callback.onLog(result.getStatus().getStatusMessage());
            }

            // A disconnect on the requesting side is handled like a rejection, so onPeerRejected
            // is reported rather than onDisconnected.
            @Override
            public void onDisconnected(String endpointId) {
                rejectConnection(endpointId, errorMessage);
            }
        }).setResultCallback(new com.google.android.gms.common.api.ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                // A failed request call reports onPeerRejected with deviceId, the local name given
                // to requestConnection, in place of an endpoint id.
                if (!status.isSuccess()) {
                    rejectConnection(deviceId, errorMessage);
                    NearbyConnection.this.callback.onLog(status.getStatusMessage());
                }
            }
        });
    }

    /**
     * Compressed payloads are gzipped UTF-8; uncompressed ones use String.getBytes() with the
     * platform default charset. Both go to the endpointId field. Only IllegalArgumentException
     * also triggers onSendFailed; any other exception, including a NullPointerException from a
     * null message, is only logged, and both log lines say ZIP even for uncompressed sends.
     */
    public void sendMessage(String message, boolean compress) {
        try {
            if (compress) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                GZIPOutputStream zip = new GZIPOutputStream(out);
                zip.write(message.getBytes("UTF-8"));
                // close writes the gzip trailer, so the bytes are taken only after it.
                zip.close();
                com.google.android.gms.nearby.Nearby.Connections.sendPayload(this.apiClient, endpointId, com.google.android.gms.nearby.connection.Payload.fromBytes(out.toByteArray()));
                return;
            }
            com.google.android.gms.nearby.Nearby.Connections.sendPayload(this.apiClient, endpointId, com.google.android.gms.nearby.connection.Payload.fromBytes(message.getBytes()));
        } catch (IllegalArgumentException e) {
            if (this.callback != null) {
                this.callback.onLog("ERROR. ZIP. " + e.getClass().getSimpleName() + " - " + e.getMessage());
                this.callback.onSendFailed();
            }
        } catch (Exception e2) {
            if (this.callback != null) {
                this.callback.onLog("ERROR. ZIP. " + e2.getClass().getSimpleName() + " - " + e2.getMessage());
            }
        }
    }

    /**
     * Always gunzips the payload; unzip is not consulted and is only passed on as
     * onMessageReceived's third argument. Lines are joined without separators, so a two-line text
     * a and b arrives as ab. Bytes that are not gzip data throw, the error is logged and
     * onMessageReceived is not called; with no callback nothing is read.
     */
    public void receiveMessage(String deviceId, byte[] payload, boolean unzip) {
        if (this.callback != null) {
            try {
                GZIPInputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(payload));
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String result = "";
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    result = result + line;
                }
                this.callback.onMessageReceived(deviceId, result, unzip);
                return;
            } catch (Exception e) {
                if (this.callback != null) {
                    this.callback.onLog("ERROR. UNZIP. " + e.getMessage());
                }
            }
        }
    }

    /**
     * Stops advertising, then clears connected and endpointId, so the next payload on an
     * advertising connection is treated as a handshake again, and reports onPeerRejected.
     */
    public void rejectConnection(String deviceId, String errorMessage) {
        stopAdvertising();
        this.connected = false;
        this.endpointId = null;
        if (this.callback != null) {
            this.callback.onPeerRejected(deviceId, errorMessage);
        }
    }

    /**
     * Passes deviceId to the API as an endpoint id; connected and endpointId are left unchanged.
     */
    public void disconnectFrom(String deviceId) {
        com.google.android.gms.nearby.Nearby.Connections.disconnectFromEndpoint(this.apiClient, deviceId);
    }

    /**
     * Used on the requesting side, where startConnection passes the peer's endpoint name as
     * deviceId.
     */
    public void acceptNamedConnection(final String endpointId, final String deviceId, final String errorMessage) {
        com.google.android.gms.nearby.Nearby.Connections.acceptConnection(this.apiClient, endpointId, new com.google.android.gms.nearby.connection.PayloadCallback() {
            @Override
            public void onPayloadReceived(String endpointId, com.google.android.gms.nearby.connection.Payload payload) {
                // Asked per payload: true gunzips it into onMessageReceived, while false hands the
                // raw bytes to onPayloadReceived with deviceId in its message argument.
                if (NearbyConnection.this.callback.isReceiving()) {
                    receiveMessage(endpointId, payload.asBytes(), true);
                } else {
                    NearbyConnection.this.callback.onPayloadReceived(endpointId, deviceId, payload.asBytes());
                }
            }

            @Override
            public void onPayloadTransferUpdate(String endpointId, com.google.android.gms.nearby.connection.PayloadTransferUpdate update) {
            }
        }).setResultCallback(new com.google.android.gms.common.api.ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                // On a failed accept, onPeerRejected receives endpointId and deviceId as its two
                // arguments.
                if (!status.isSuccess()) {
                    rejectConnection(endpointId, deviceId);
                    NearbyConnection.this.callback.onLog(status.getStatusMessage());
                }
            }
        });
    }

    public void startAdvertising(String localName) {
        if (this.apiClient.isConnected()) {
            final String serviceId = this.context.getString(R.string.service_id);
            // Uses the same service_id and P2P_STAR strategy as startDiscovery, so a discovering
            // peer can find this name.
            com.google.android.gms.nearby.Nearby.Connections.startAdvertising(this.apiClient, localName, serviceId, new com.google.android.gms.nearby.connection.ConnectionLifecycleCallback() {
                @Override
                public void onConnectionInitiated(String endpointId, com.google.android.gms.nearby.connection.ConnectionInfo connectionInfo) {
                    acceptConnection(endpointId, connectionInfo);
                }

                @Override
                public void onConnectionResult(String endpointId, com.google.android.gms.nearby.connection.ConnectionResolution result) {
                    // On this side a failed connection result is only logged; connected and
                    // endpointId are not changed.
                    if (!result.getStatus().isSuccess()) {
                        NearbyConnection.this.callback.onLog(result.getStatus().getStatusMessage());
                    }
                }

                @Override
                public void onDisconnected(String endpointId) {
                    // Clearing endpointId makes the first payload of the next connection go to
                    // onIncomingConnection again.
                    NearbyConnection.this.connected = false;
                    NearbyConnection.this.endpointId = null;
                    if (NearbyConnection.this.callback != null) {
                        NearbyConnection.this.callback.onLog("Disconnected! ");
                        NearbyConnection.this.callback.onDisconnected(endpointId);
                    }
                }
            }, new com.google.android.gms.nearby.connection.AdvertisingOptions(com.google.android.gms.nearby.connection.Strategy.P2P_STAR)).setResultCallback(new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.nearby.connection.Connections.StartAdvertisingResult>() {
                @Override
                public void onResult(com.google.android.gms.nearby.connection.Connections.StartAdvertisingResult result) {
                    NearbyConnection.this.handleResult(result);
                }
            });
        } else if (this.callback != null) {
            this.callback.onError("Not connected to Google API client!");
        }
    }

    /**
     * Maps the advertising start result: success to onRequestSuccess, status 8001 to onNotReady,
     * 13 to onConnectionError with status and message, and any other code to onConnectionError
     * with text that also starts with the code.
     */
    public void handleResult(com.google.android.gms.nearby.connection.Connections.StartAdvertisingResult result) {
        if (result.getStatus().isSuccess()) {
            if (this.callback != null) {
                this.callback.onRequestSuccess();
                return;
            }
            return;
        }
        int statusCode = result.getStatus().getStatusCode();
        if (statusCode == 8001) {
            if (this.callback != null) {
                this.callback.onNotReady();
            }
        } else if (statusCode == 13) {
            if (this.callback != null) {
                this.callback.onConnectionError("Error status = " + result.getStatus() + ". Message = " + result.getStatus().getStatusMessage());
            }
        } else if (this.callback != null) {
            this.callback.onConnectionError("Connection status = " + statusCode + ".\nStatus = " + result.getStatus() + ".\nMessage = " + result.getStatus().getStatusMessage());
        }
    }

    /**
     * Marks a peer as connected on the advertising side: oldId becomes endpointId, onConnecting
     * gets newId, and remoteSenderId is sent uncompressed. endpointId must be set before
     * sendMessage because sendMessage addresses that field; once it is set, acceptConnection
     * gunzips further payloads instead of treating them as a handshake.
     */
    public void handleConnectionInitiated(String oldId, String newId, String remoteSenderId) {
        this.connected = true;
        this.endpointId = oldId;
        if (this.callback != null) {
            this.callback.onConnecting(newId);
        }
        sendMessage(remoteSenderId, false);
    }

    /**
     * Advertising-side accept, which routes each payload by endpointId.
     */
    public void acceptConnection(String deviceId, final com.google.android.gms.nearby.connection.ConnectionInfo connectionInfo) {
        com.google.android.gms.nearby.Nearby.Connections.acceptConnection(this.apiClient, deviceId, new com.google.android.gms.nearby.connection.PayloadCallback() {
            @Override
            public void onPayloadReceived(String endpointId, com.google.android.gms.nearby.connection.Payload payload) {
                // While no peer is set, the raw bytes and the peer's endpoint name go to
                // onIncomingConnection; after that, payloads go through receiveMessage with unzip
                // true.
                if (NearbyConnection.this.endpointId == null) {
                    NearbyConnection.this.callback.onIncomingConnection(endpointId, connectionInfo.getEndpointName(), payload.asBytes());
                } else {
                    NearbyConnection.this.receiveMessage(endpointId, payload.asBytes(), true);
                }
            }

            @Override
            public void onPayloadTransferUpdate(String endpointId, com.google.android.gms.nearby.connection.PayloadTransferUpdate update) {
            }
        }).setResultCallback(new com.google.android.gms.common.api.ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                // A failed accept is only logged; no rejection is reported and no state changes.
                if (!status.isSuccess()) {
                    NearbyConnection.this.callback.onLog(status.getStatusMessage());
                }
            }
        });
    }

    /**
     * Returns the connected flag. It is true only after a successful startConnection result or
     * handleConnectionInitiated, and false again after suspension, failure, rejection or a
     * startAdvertising disconnect.
     */
    public boolean isConnecting() {
        return this.connected;
    }
}
