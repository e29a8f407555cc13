/*
 * Stand-in for the chat server that WSService talks to, which can't be had here: a WebSocket server
 * for the tests alone that does the real work for the lines the app sends (command|argument).
 */
package chatserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ChatServer extends WebSocketServer {

    private final Map<String, String> names;//token to name
    private final Map<WebSocket, String> rooms = new HashMap<>(), senders = new HashMap<>();
    private final Map<String, String> lastSenders = new HashMap<>();//room to its last sender

    public ChatServer(int port, Map<String, String> names) {
        super(new InetSocketAddress("localhost", port));
        this.names = names;
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String line) {
        String command = line.substring(0, line.indexOf('|'));
        String argument = line.substring(command.length() + 1);
        if (command.equals("enter_room")) {
            count(rooms.put(conn, argument));
            count(argument);
        } else if (command.equals("melon_auth")) {
            String[] siteAndToken = argument.split("\\|", 2);
            String name = names.get(siteAndToken[1]);
            senders.remove(conn);
            if (name != null) {
                senders.put(conn, siteAndToken[0] + "." + name);
                conn.send("melon_auth_username|" + senders.get(conn));
            }
        } else if (command.equals("login_username")) {
            senders.put(conn, argument);
        } else if (command.equals("logout_username")) {
            senders.remove(conn);
        } else if (command.equals("m") && senders.containsKey(conn)) {
            try {
                relay(conn, new JSONObject(argument));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void relay(WebSocket conn, JSONObject message) throws JSONException {
        String sender = senders.get(conn);
        String room = message.getString("r");
        if (sender.equals(lastSenders.get(room))) {
            conn.send("send_message|error_flood_control");
            return;
        }
        lastSenders.put(room, sender);
        String text = message.getString("m").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        sendToRoom(room, "m|" + new JSONObject().put("f", sender).put("r", room).put("m", text));
    }

    private void count(String room) {
        if (room != null) sendToRoom(room, "count|" + Collections.frequency(rooms.values(), room));
    }

    private void sendToRoom(String room, String line) {
        for (Map.Entry<WebSocket, String> member : rooms.entrySet()) {
            if (member.getValue().equals(room) && member.getKey().isOpen()) member.getKey().send(line);
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        senders.remove(conn);
        count(rooms.remove(conn));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {}

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {}
}
