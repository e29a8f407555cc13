/*
 * Robolectric tests that run the chat screen against a local ChatServer on the port from ws_url,
 * where token t0k maps to user ann. Each test stores a token, or none, in the default preferences,
 * creates WSService and sets up MainActivity. It then drives GroupChatFragment through its views
 * or its ws methods, while a second raw client, bob, joins room simple_bbw.g and posts. Replies
 * arrive asynchronously over the socket, so checks go through await, which polls while idling the
 * main looper.
 */
package com.obvevo.bbwdatingsite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import chatserver.ChatServer;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupChatFragmentTest {

    private ChatServer server;
    private WebSocketClient bob;//a second user
    private GroupChatFragment fragment;

    @Before
    public void startServer() throws Exception {
        URI uri = URI.create(getApplication().getString(R.string.ws_url));
        server = new ChatServer(uri.getPort(), Collections.singletonMap("t0k", "ann"));
        // Lets each test bind the same port again right after the previous test's server stopped.
        server.setReuseAddr(true);
        server.start();
        // connectBlocking returns false while the server is not yet accepting, so the loop builds
        // a fresh client and retries; bob stays connected for the test.
        do {//until the server listens
            bob = new WebSocketClient(uri) {
                public void onOpen(ServerHandshake handshake) {}
                public void onMessage(String message) {}
                public void onClose(int code, String reason, boolean remote) {}
                public void onError(Exception ex) {}
            };
        } while (!bob.connectBlocking());
    }

    @After
    public void stopServer() throws Exception {
        server.stop(1000);
    }

    private void launch(String token) {
        PreferenceManager.getDefaultSharedPreferences(getApplication()).edit().putString("melon_token", token).commit();
        // Robolectric only records services passed to startService, so the service is created
        // directly here to register its receiver and open the socket.
        Robolectric.buildService(WSService.class).create();
        fragment = (GroupChatFragment) Robolectric.setupActivity(MainActivity.class).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private View view(int id) {
        return fragment.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String chat() {
        return text(R.id.chatTextOutput);
    }

    private void send(String text) {
        ((TextView) view(R.id.editMessage)).setText(text);
        view(R.id.btnSendMessage).performClick();
    }

    private void bobSaysHi() {
        bob.send("login_username|simple_bbw.bob");
        bob.send("enter_room|simple_bbw.g");
        // The JSON carries only room r and text m; the server adds the sender f from bob's login.
        bob.send("m|{\"r\":\"simple_bbw.g\",\"m\":\"hi\"}");
    }

    /**
     * Tries up to 200 times, 20 ms apart (about 4 s), idling the main looper each time so queued
     * broadcasts get delivered; the final assertEquals reports any mismatch.
     */
    private void await(Object expected, Supplier<Object> actual) {
        for (int i = 0; i < 200 && !expected.equals(actual.get()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(20_000_000);
        }
        assertEquals(expected, actual.get());
    }

    @Test
    public void openShowsPanelsByToken() {
        launch(null);
        assertEquals(WSService.class.getName(), shadowOf(getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, view(R.id.linearLayoutPleaseLogin).getVisibility());
        assertEquals(View.GONE, view(R.id.linearLayoutSendMessage).getVisibility());
        launch("t0k");
        assertEquals(View.GONE, view(R.id.linearLayoutPleaseLogin).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.linearLayoutSendMessage).getVisibility());
        TextView edit = (TextView) view(R.id.editMessage);
        edit.setText("hi");
        assertEquals(View.VISIBLE, view(R.id.btnSendMessage).getVisibility());
        edit.setText("");
        assertEquals(View.GONE, view(R.id.btnSendMessage).getVisibility());
    }

    @Test
    public void signInKeepsSender() {
        launch("t0k");
        // The server builds the name from the site part of melon_auth plus the name mapped to t0k,
        // giving simple_bbw.ann.
        await("simple_bbw.ann", () -> fragment.ourUsernameCode);
    }

    @Test
    public void sendShowsMessageAndEmptySendsNothing() {
        launch("t0k");
        // The empty message must add nothing, so the only expected line comes from the second
        // send.
        send("");
        send("a<b|c");
        // The server escapes < as &lt;, yet the expected line holds the text as typed and the
        // sender without its simple_bbw prefix.
        await("ann:a<b|c\n", this::chat);
    }

    @Test
    public void receiveShowsOnlyThisRoom() {
        launch(null);
        // A message addressed to room simple_bbw.x must be ignored, so the only line expected is
        // bob's post in room g.
        getApplication().sendBroadcast(new Intent("com.obvevo.bbwdatingsite.cayir_message_to_client")
                .putExtra("m", "m|{\"f\":\"simple_bbw.bob\",\"r\":\"simple_bbw.x\",\"m\":\"no\"}"));
        bobSaysHi();
        await("bob:hi\n", this::chat);
    }

    @Test
    public void onlineCount() {
        launch(null);
        bob.send("enter_room|simple_bbw.g");
        // A count of 2 means the app's connection and bob are both in room g.
        await("2", () -> text(R.id.onlineUserCount));
    }

    @Test
    public void floodControlShowsToast() {
        launch("t0k");
        // The server rejects a second post from the same sender to a room until someone else
        // posts, replying error_flood_control, which is expected to show as a toast.
        send("a");
        send("b");
        await("Wait until someone posts.", ShadowToast::getTextOfLatestToast);
    }

    @Test
    public void loginAndLogoutByCode() {
        launch(null);
        fragment.wsLoginWithUsernameCode("simple_bbw.cat");
        fragment.wsLogout();
        // After logout the server drops "m" lines from a connection with no sender, so only "hi"
        // after the second login appears.
        fragment.wsSendMessage("dropped");
        fragment.wsLoginWithUsernameCode("simple_bbw.cat");
        fragment.wsSendMessage("hi");
        await("cat:hi\n", this::chat);
    }

    @Test
    public void chatStaysAfterResume() {
        launch(null);
        bobSaysHi();
        await("bob:hi\n", this::chat);
        // Detaching and attaching rebuilds the fragment's view, which checks that the chat text
        // survives the rebuild.
        fragment.getFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bob:hi\n", chat());
    }
}
