/*
 * Bridges app broadcasts and one WebSocket connection to the server named by R.string.ws_url.
 * Lines broadcast with action cayir_message_to_server and extra "m" go out on the socket, and are
 * queued until it opens; each message from the socket is rebroadcast, limited to this package, as
 * cayir_message_to_client with extra "m". onCreate registers the receiver and starts the
 * connection, and onDestroy releases both. Binding is not supported.
 */
package com.obvevo.bbwdatingsite;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class WSService extends Service {

    private WebSocketClient client;
    private List<String> pending = new ArrayList<>();//lines waiting for the socket to open, null once open

    private BroadcastReceiver toServer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            send(intent.getStringExtra("m"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the service.
        registerReceiver(toServer, new IntentFilter("com.obvevo.bbwdatingsite.cayir_message_to_server"), RECEIVER_NOT_EXPORTED);
        client = new WebSocketClient(URI.create(getString(R.string.ws_url))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // Locks the same monitor as send(), so no line can be queued after the queue has
                // been flushed and set to null.
                synchronized (WSService.this) {
                    for (String line : pending) client.send(line);
                    pending = null;
                }
            }

            @Override
            public void onMessage(String message) {
                Intent intent = new Intent("com.obvevo.bbwdatingsite.cayir_message_to_client");
                intent.setPackage(getPackageName());
                intent.putExtra("m", message);
                sendBroadcast(intent);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {}

            @Override
            public void onError(Exception ex) {
                Log.e("CYR", "socket error", ex);
            }
        };
        // connect() returns at once and the handshake runs on the library's own thread, so send()
        // can run before onOpen; that is why the queue exists.
        client.connect();
    }

    /**
     * Before the socket opens, lines are kept in order in pending; after that they go straight to
     * the client.
     */
    private synchronized void send(String line) {
        if (pending != null) pending.add(line);
        else if (client.isOpen()) client.send(line);//lines after a close are lost
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(toServer);
        client.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
