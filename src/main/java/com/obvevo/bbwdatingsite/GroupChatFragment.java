/*
 * Runs a single fixed group chat room by trading pipe-delimited text commands with a background
 * chat service through in-app broadcasts. onCreate registers a receiver for service-to-client
 * messages. onCreateView starts the service, sends an enter-room command and, if a token is
 * stored, a token login, then shows either the send bar or a login prompt. Each outgoing action
 * builds an intent with newServerIntent and puts a "command|payload" string in its "m" extra.
 * Incoming messages are split at the first pipe and dispatched, and chat lines pile up in
 * chatContent, which onResume puts back into the text view.
 */
package com.obvevo.bbwdatingsite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatFragment extends Fragment {

    private View view;
    private ScrollView chatScrollView;
    private TextView textView;
    private int last_selected = -1;

    private EditText editMessage;
    private ImageButton btnSendMessage;

    private LinearLayout linearLayoutPleaseLogin;
    private LinearLayout linearLayoutSendMessage;
    private TextView onlineUserCountTextView;

    private JSONObject mAppJson;

    private DatabaseHelper mDatabaseHelper;
    String userToken;
    /**
     * Built from the stored username as STATIC_CODE + "." + username, and replaced when the
     * service replies with melon_auth_username. It is sent as the "f" field of each outgoing
     * message and stays null if neither of these happens.
     */
    String ourUsernameCode;
    SharedPreferences preferences;

    /**
     * STATIC_ROOM is both the room entered and the only room whose incoming messages are shown.
     * STATIC_CODE prefixes username codes and is sent with token logins.
     */
    public final String STATIC_ROOM = "simple_bbw.g";
    public final String STATIC_CODE = "simple_bbw";

    public GroupChatFragment() {/*empty constructor*/}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        //register broadcaster to listen for messages from server
        IntentFilter filter = new IntentFilter("com.obvevo.bbwdatingsite.cayir_message_to_client");
        // Registered here and unregistered in onDestroy, so the receiver outlives view recreation.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
        getActivity().registerReceiver(onNotice, filter, Context.RECEIVER_NOT_EXPORTED);

        mDatabaseHelper = new DatabaseHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = inflater.inflate(R.layout.fragment_groupchat, container, false);
        //start the chat service
        getActivity().startService(new Intent(getActivity(), WSService.class));
        
        linearLayoutPleaseLogin = view.findViewById(R.id.linearLayoutPleaseLogin);
        linearLayoutSendMessage = view.findViewById(R.id.linearLayoutSendMessage);

        onlineUserCountTextView = view.findViewById(R.id.onlineUserCount);

        Log.d("ROOM","oncreate");

        chatScrollView = view.findViewById(R.id.chatScrollView);
        textView = view.findViewById(R.id.chatTextOutput);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        wsEnterRoom(STATIC_ROOM);
        userToken = preferences.getString("melon_token", "");

        String username_raw = preferences.getString("username", "");

        // For example, a stored username "user1" gives ourUsernameCode "simple_bbw.user1".
        if(!TextUtils.isEmpty(username_raw)){
            ourUsernameCode = STATIC_CODE + "." + username_raw;
        }

        // A non-empty token both logs in with the service and shows the send bar. With no token
        // only the login prompt is visible, so incoming messages can be read but none can be sent.
        if(!TextUtils.isEmpty(userToken)) {
            wsLoginWithMelonToken(userToken);
            linearLayoutSendMessage.setVisibility(View.VISIBLE);
            linearLayoutPleaseLogin.setVisibility(View.GONE);

        } else{
            linearLayoutSendMessage.setVisibility(View.GONE);
            linearLayoutPleaseLogin.setVisibility(View.VISIBLE);
        }

        editMessage = view.findViewById(R.id.editMessage);
        btnSendMessage = view.findViewById(R.id.btnSendMessage);
        btnSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = editMessage.getText().toString();
                // Empty input is not sent, but the field is still cleared, and focus is requested
                // through post so it runs after the current event.
                if(!TextUtils.isEmpty(msg)){
                    wsSendMessage(msg);
                }
                editMessage.setText("");
                editMessage.post(new Runnable() {
                    @Override
                    public void run() {
                        editMessage.requestFocus();
                    }
                });
            }
        });

        editMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is visible only while the field has text, so clearing it after a
                // send hides the button again.
                if(editMessage.getText().toString().length() > 0) btnSendMessage.setVisibility(View.VISIBLE);
                else btnSendMessage.setVisibility(View.GONE);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ROOM","onresume");

        // chatContent is a field, so it survives view recreation. Returning to the fragment
        // redisplays the whole history and scrolls to the bottom once layout is done. On the first
        // resume an empty buffer is created instead.
        if(chatContent!= null) {
            textView.setText(chatContent);
            chatScrollView.post(new Runnable() {
                public void run() {
                    chatScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
        else chatContent = new Editable.Factory().newEditable("");
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, which the receiver needs to stop getting
        // broadcasts after the fragment is gone.
        getActivity().unregisterReceiver(onNotice);
        super.onDestroy();
    }
    
    public void showToast(String text){
        Toast.makeText(getActivity(),text,Toast.LENGTH_SHORT).show();
    }

    /**
     * Every outgoing intent carries the server action and is limited to this app's package through
     * setPackage.
     */
    private Intent newServerIntent(){
        Intent intent = new Intent("com.obvevo.bbwdatingsite.cayir_message_to_server");
        intent.setPackage(getActivity().getPackageName());
        return intent;
    }

    public void wsEnterRoom(String room_code){
        Intent intent = newServerIntent();
        // For example, wsEnterRoom(STATIC_ROOM) broadcasts "enter_room|simple_bbw.g".
        intent.putExtra("m","enter_room|" + room_code);
        getActivity().sendBroadcast(intent);
    }

    public void wsLoginWithMelonToken(String user_token){
        Intent intent = newServerIntent();
        // For example, token "abc" yields "melon_auth|simple_bbw|abc".
        intent.putExtra("m","melon_auth|" + STATIC_CODE + "|" + user_token);
        getActivity().sendBroadcast(intent);
    }

    public void wsLoginWithUsernameCode(String usernameCode){
        Intent intent = newServerIntent();
        intent.putExtra("m","login_username|" + usernameCode);
        getActivity().sendBroadcast(intent);
    }

    public void wsLogout(){
        Intent intent = newServerIntent();
        intent.putExtra("m","logout_username|dummy");
        getActivity().sendBroadcast(intent);
    }

    public void wsSendMessage(String message){
        JSONObject msg = new JSONObject();
        try {
            msg.put("f", ourUsernameCode);
            msg.put("r", STATIC_ROOM);
            msg.put("m", message);

            // The payload is a JSON object with f (sender code), r (room) and m (text) behind an
            // "m|" prefix, for example m|{"f":"simple_bbw.user1","r":"simple_bbw.g","m":"hi"}.
            String m = "m|" + msg.toString();
            Intent intent = newServerIntent();
            intent.putExtra("m",m);
            getActivity().sendBroadcast(intent);

            Log.d("CYR-toserver",m);

        } catch (JSONException e) {e.printStackTrace();}
    }

    /**
     * Handles messages broadcast from the chat service
     */
    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getStringExtra("m");
            Log.d("CYR", "onReceive called TOCLIENT:"+s);
            // With a limit of 2, the string is split only at the first pipe, so JSON payloads that
            // contain pipes stay whole. For example, "count|12" gives ["count","12"]. A message
            // with no pipe yields one part and is ignored.
            String[] parts = s.split("\\|", 2);
            if(parts.length >= 2){
                Log.d("CYR","0:" + parts[0] + " 1:" + parts[1]);

                if(parts[0].equals("m")){
                    addJsonMessageToChat(parts[1]);
                }
                else if (parts[0].equals("count")){
                    onlineUserCountTextView.setText(parts[1]);
                    Log.d("COUNT",parts[1]);
                }
                else if (parts[0].equals("send_message")){
                    // Only error_flood_control produces a toast. Every other send_message result
                    // is ignored.
                    if(parts[1].equals("error_flood_control"))
                        showToast("Wait until someone posts.");
                }
                else if(parts[0].equals("melon_auth_username")){
                    // The code the service reports replaces the one built from preferences, so
                    // later sends use it.
                    ourUsernameCode = parts[1];//need to remember it
                }
            }
        }
    };

    /**
     * Converts last JSON message to chat content
     */
    Editable chatContent;
    /**
     * Appends one chat line to chatContent when the message is for STATIC_ROOM. The buffer is
     * created lazily here or in onResume, whichever runs first.
     */
    public void addJsonMessageToChat(String jsontext) {
        try {
            JSONObject msg = new JSONObject(jsontext);

            // The regex removes everything up to and including the first dot, so
            // "simple_bbw.user1" is shown as "user1", and a name with no dot is kept whole.
            // Html.fromHtml decodes the entities in each field.
            String from = Html.fromHtml(msg.getString("f").replaceFirst("^[^.]*\\.", "")).toString();//for decoding html entities
            String room = Html.fromHtml(msg.getString("r")).toString();
            String message = Html.fromHtml(msg.getString("m")).toString();

            // Messages for other rooms are parsed but dropped.
            if (room.equals(STATIC_ROOM)) {
                if (chatContent == null) chatContent = new Editable.Factory().newEditable("");
                // The decoded text is re-encoded before being wrapped in bold, so any markup in a
                // name or message is shown as literal characters.
                chatContent.append(Html.fromHtml("<b>" + TextUtils.htmlEncode(from) + ":</b>" + TextUtils.htmlEncode(message) + "<br/>"));
                textView.setText(chatContent);//sets message to ui element
                // Scrolling is posted so it runs after the appended line has been laid out, and
                // focus is returned to the input field.
                chatScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        chatScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        editMessage.requestFocus();
                    }
                });
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing f, r or m key throws JSONException, so that message is
            // logged and skipped.
            e.printStackTrace();
        }
    }
}
