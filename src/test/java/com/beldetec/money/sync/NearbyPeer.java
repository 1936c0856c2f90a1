/*
 * Plays the remote device of a Nearby sync inside the test process. The constructor connects a
 * Google API client and starts advertising. Each incoming connection is accepted and every payload
 * is routed to receive, which stores packets and answers them through send. The first payload is
 * taken as a plain-text handshake and answered in plain text. Every later payload is a
 * gzip-compressed UTF-8 JSON packet, added to received, which got and rows search. The fields app
 * and changesSent carry state between callbacks, so replies can only go out after a connection was
 * initiated; leave ends the session.
 */
package com.beldetec.money.sync;

import android.content.Context;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.json.JSONObject;

/**
 * The other device, a second Nearby endpoint in this process. It advertises under the app's service
 * id and plays the side of a device that was asked to pair and sync: it answers the handshake as the
 * device's owner who says "it is my device" (YATMM), takes every packet ("MRWN" for each "wn"),
 * answers "SWR" with its own changes and, once they are taken, "SRF".
 */
final class NearbyPeer {

    /**
     * Sent back in the handshake reply; the test later finds it as L36 of the pairing row in T26
     * and in the C15 tags of rows this peer sent.
     */
    final String syncId;
    /**
     * Every decoded packet in arrival order, control packets included; filled from the Nearby
     * callbacks, polled by the test and cleared by it between syncs.
     */
    final List<JSONObject> received = new ArrayList<>();
    /**
     * Null until the first payload arrives: it switches receive from the raw-text handshake to
     * gzip packets, and the test waits on it to know the app reached this peer.
     */
    String handshake;
    private final GoogleApiClient client;
    private final JSONObject changes;
    /**
     * Endpoint id of the most recently initiated connection; every reply, handshake included, is
     * sent there.
     */
    private String app;
    /**
     * True from answering SWR with the changes until the app's MRWN confirms them, so SRF is sent
     * once and only after the changes were taken.
     */
    private boolean changesSent;

    NearbyPeer(Context context, String serviceId, String name, String syncId, JSONObject changes) {
        this.syncId = syncId;
        this.changes = changes;
        // The client is asked to connect before advertising starts; both run on the same client,
        // which leave later stops.
        client = new GoogleApiClient.Builder(context).addApi(Nearby.CONNECTIONS_API).build();
        client.connect();
        Nearby.Connections.startAdvertising(client, name, serviceId, new ConnectionLifecycleCallback() {
            @Override
            public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
                app = endpointId;
                // Any connection that is initiated is accepted without a check, and its payload
                // callback drives the whole exchange.
                Nearby.Connections.acceptConnection(client, endpointId, new PayloadCallback() {
                    @Override
                    public void onPayloadReceived(String endpointId, Payload payload) {
                        // Payloads are read as byte arrays; the app's packets and handshake arrive
                        // as bytes payloads.
                        receive(payload.asBytes());
                    }

                    @Override
                    public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
                    }
                });
            }

            @Override
            public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
            }

            @Override
            public void onDisconnected(String endpointId) {
            }
        }, new AdvertisingOptions(Strategy.P2P_STAR));
    }

    /**
     * True if any received packet names the table in tbl, control packets such as SF included; the
     * test polls it to know a sync has finished.
     */
    boolean got(String table) {
        for (JSONObject packet : received) {
            if (table.equals(packet.optString("tbl"))) {
                return true;
            }
        }
        return false;
    }

    /** The rows of every packet of that table. */
    List<JSONObject> rows(String table) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject packet : received) {
            // The table test sits in the loop condition, so a packet of another table adds
            // nothing; a matching packet's dt array is walked row by row.
            for (int i = 0; table.equals(packet.optString("tbl")) && i < packet.optJSONArray("dt").length(); i++) {
                rows.add(packet.optJSONArray("dt").optJSONObject(i));
            }
        }
        return rows;
    }

    void leave() {
        // Disconnects every endpoint before dropping the client, so advertising and the connection
        // both end even when the test failed.
        Nearby.Connections.stopAllEndpoints(client);
        client.disconnect();
    }

    private void receive(byte[] data) {
        try {
            // The first payload is the app's handshake, which is not compressed; the reply is sent
            // as plain UTF-8 with the ";,;" separator before syncId.
            if (handshake == null) {
                handshake = new String(data, "UTF-8");
                Nearby.Connections.sendPayload(client, app, Payload.fromBytes(("YATMM;,;" + syncId).getBytes("UTF-8")));
                return;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // Decompresses the whole payload into text before parsing; read returns -1 at the end,
            // which the > 0 test stops on.
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            JSONObject packet = new JSONObject(text.toString("UTF-8"));
            received.add(packet);
            // The checks run in this order, so any packet flagged wn, the test's own changes
            // included, is acknowledged with MRWN and never handled as SWR or MRWN.
            if (packet.optBoolean("wn")) {
                send(new JSONObject().put("tbl", "MRWN"));
            } else if ("SWR".equals(packet.optString("tbl"))) {
                send(changes);
                changesSent = true;
            } else if ("MRWN".equals(packet.optString("tbl")) && changesSent) {
                changesSent = false;
                send(new JSONObject().put("tbl", "SRF"));
            }
        } catch (Exception e) {
            // Any failure in parsing or sending becomes an AssertionError on the callback thread,
            // not a checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Mirrors receive: UTF-8 JSON, gzip-compressed; the stream is closed before toByteArray so the
     * gzip trailer is written.
     */
    private void send(JSONObject packet) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(out);
        zip.write(packet.toString().getBytes("UTF-8"));
        zip.close();
        Nearby.Connections.sendPayload(client, app, Payload.fromBytes(out.toByteArray()));
    }
}
