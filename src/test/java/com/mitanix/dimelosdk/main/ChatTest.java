/*
 * Robolectric tests of the chat's text messaging, through the example host activity and a stub
 * server. They cover typing and sending, offline retries, polling for agent replies, paging,
 * drafts, saved messages and host colors. Listener is set on the Mitanix singleton where a test
 * needs to know which callbacks fired. The inherited support class supplies the server, the
 * activity controller, and the polling and clock helpers the tests rely on.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.R;
import com.mitanix.example.ExampleHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.MitanixServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatTestSupport {
    /**
     * Records what the host app hears.
     */
    static class Listener implements Mitanix.MitanixListener {
        /**
         * Holds one token per callback, in the order they fired; tests only check whether a token
         * is present.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void onOpen(Mitanix mitanix) {
            heard.add("open");
        }

        @Override
        public void onClose(Mitanix mitanix) {
            heard.add("close");
        }

        @Override
        public void mitanixChatDidSendMessage() {
            heard.add("sent");
        }

        @Override
        public void mitanixChatDidReceiveNewMessages() {
            heard.add("received");
        }

        @Override
        public void mitanixChatMessageSendFail(MitanixConnection.MitanixError error) {
            heard.add("failed");
        }
    }

    /**
     * Sets the whole field text and presses send, as a user would after typing.
     */
    static void type(ExampleHostActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.mitanix_message_field)).setText(text);
        activity.findViewById(R.id.mitanix_send_button).performClick();
    }

    @Test
    public void chatShowsItsFieldAndSendButtonInAnAppCompatHost() {
        ExampleHostActivity activity = open(serverUrl());
        assertNotNull(activity.findViewById(R.id.mitanix_message_field));
        assertNotNull(activity.findViewById(R.id.mitanix_send_button));
    }

    @Test
    public void openingAnEmptyChatShowsTheWelcomeMessageAndNoRowWithoutOne() throws Exception {
        ExampleHostActivity activity = open(serverUrl());
        waitFor(() -> dataManager().getMessagesList().size() == 1);
        // An empty conversation gets the server's welcome as one system message, shown as a row.
        assertEquals("system", dataManager().getMessagesList().get(0).type);
        assertEquals(Arrays.asList("Welcome!"), rowStrings(activity.findViewById(R.id.message_list)));

        // A server with no welcome message sends it as a JSON null.
        server.stop();
        // A fresh server whose welcome is null; newProcess then sets the SDK up again, as a new
        // launch would.
        server = MitanixServer.start(0, KEY, null);
        newProcess();
        ExampleHostActivity bare = open(serverUrl());
        waitFor(() -> dataManager().hasFetchedMessages());
        // Lets pending UI work run, so an empty list is not judged before rows could appear.
        advance(100);
        assertEquals(Collections.emptyList(), rowStrings(bare.findViewById(R.id.message_list)));
    }

    @Test
    public void aTypedTextIsShownStoredAndHeard() {
        ExampleHostActivity activity = open(serverUrl());
        Listener listener = new Listener();
        Mitanix.getInstance().setMitanixListener(listener);
        waitFor(() -> dataManager().hasFetchedMessages());

        type(activity, "Hello there");
        waitFor(() -> storedBodies().equals(Collections.singletonList("Hello there")));
        waitFor(() -> rowStrings(activity.findViewById(R.id.message_list)).equals(Collections.singletonList("Hello there")));
        assertTrue(listener.heard.contains("sent"));
        // The field is emptied once the text is sent.
        assertEquals("", ((EditText) activity.findViewById(R.id.mitanix_message_field)).getText().toString());
    }

    @Test
    public void aTextOfOnlySpacesAndNewlinesSendsNothing() {
        ExampleHostActivity activity = open(serverUrl());
        waitFor(() -> dataManager().hasFetchedMessages());
        type(activity, "  \n \r\n ");
        advance(100);
        assertTrue(server.conversation(USER).isEmpty());
        // Only system messages remain, so no user message was even added locally.
        assertTrue(dataManager().getMessagesList().stream().allMatch(Message::isSystem));
    }

    @Test
    public void aMessageThatFailsWaitsForSyncUntilTheNetworkComesBack() throws Exception {
        // deadUrl gives a server that never answers, so the send fails.
        ExampleHostActivity activity = open(deadUrl());
        Listener listener = new Listener();
        Mitanix.getInstance().setMitanixListener(listener);
        type(activity, "Offline");
        waitFor(() -> listener.heard.contains("failed"));
        Message waiting = dataManager().getMessagesList().get(0);
        // The failed message stays in the list, flagged to be sent again, rather than being
        // dropped.
        assertTrue(waiting.waitingForSync);
        assertTrue(server.conversation(USER).isEmpty());

        // The server comes back, then the network.
        Mitanix.getInstance().fillMitanixWithParameters(null, KEY, false, null, null, serverUrl(), null, null, USER, null, null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> storedBodies().equals(Collections.singletonList("Offline")));
        // An id from the server marks the message as sent, and the flag is cleared.
        waitFor(() -> dataManager().getMessagesList().get(0).id != null);
        assertFalse(dataManager().getMessagesList().get(0).waitingForSync);
    }

    @Test
    public void aFailedSendARotationAndTheNetworkBackLeaveOneRowAndOneStoredCopy() throws Exception {
        int port = server.port();
        // Stopping the server makes the first send fail. It restarts on the same port, so the URL
        // the chat was opened with reaches it again.
        server.stop();
        open(serverUrl());
        Listener listener = new Listener();
        Mitanix.getInstance().setMitanixListener(listener);
        type(controller.get(), "Offline");
        waitFor(() -> listener.heard.contains("failed"));

        // Recreates the activity as a rotation does, between the failure and the network coming
        // back.
        controller.recreate();
        server = MitanixServer.start(port, KEY, "Welcome!");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> storedBodies().equals(Collections.singletonList("Offline")));
        RecyclerView list = controller.get().findViewById(R.id.message_list);
        waitFor(() -> dataManager().getMessagesList().get(0).id != null);
        // Lets a further 5 s pass and a new fetch finish, so a duplicate row from either would
        // show.
        advance(5000);
        waitFor(() -> dataManager().hasFetchedMessages());
        assertEquals(Collections.singletonList("Offline"), rowStrings(list));
        assertEquals(View.GONE, rows(list).get(0).findViewById(R.id.mitanix_failed_image_view).getVisibility());
        assertEquals(Collections.singletonList("Offline"), storedBodies());
        // The listener set before the rotation survives it.
        assertSame(listener, Mitanix.getInstance().getMitanixListener());
    }

    @Test
    public void leavingRightAfterTypingEndsWithoutAThrow() {
        ExampleHostActivity activity = open(serverUrl());
        ((EditText) activity.findViewById(R.id.mitanix_message_field)).setText("H");
        controller.pause().stop().destroy();
        // Runs whatever was scheduled after typing; the test passes if nothing throws once the
        // activity is gone.
        advance(1000);
    }

    @Test
    public void anAgentReplyArrivesByPollingAndIsMarkedRead() throws Exception {
        ExampleHostActivity activity = open(serverUrl());
        Listener listener = new Listener();
        Mitanix.getInstance().setMitanixListener(listener);
        waitFor(() -> dataManager().hasFetchedMessages());

        postAgentMessage("How can I help?");
        // The reply is picked up by a poll within 5 s, not pushed.
        advance(5000);
        waitFor(() -> dataManager().getMessagesList().stream().anyMatch(m -> "How can I help?".equals(m.body)));
        // The unread count is 1 and the listener hears the reply before the chat marks it read.
        assertEquals(1, dataManager().getUserDatas().getNumberMessageUnread());
        assertTrue(listener.heard.contains("received"));

        advance(600);
        // After another 600 ms, the server's count and the local count both drop to 0.
        waitFor(() -> server.unread(USER) == 0);
        assertEquals(0, dataManager().getUserDatas().getNumberMessageUnread());
        assertEquals(Arrays.asList("How can I help?"), rowStrings(activity.findViewById(R.id.message_list)));
    }

    @Test
    public void olderMessagesLoadWhenTheFirstRowShows() throws Exception {
        for (int i = 0; i < 30; i++) {
            postAgentMessage("Message " + i);
        }
        ExampleHostActivity activity = open(serverUrl());
        // The first load brings at least 20 of the 30.
        waitFor(() -> dataManager().getMessagesList().size() >= 20);
        RecyclerView list = activity.findViewById(R.id.message_list);
        list.scrollToPosition(0);
        // Binding the rows at the top is what asks for the older page.
        rowTexts(list);
        waitFor(() -> dataManager().getMessagesList().size() == 30);
        // All 30 end up in order, oldest first.
        assertEquals("Message 0", dataManager().getMessagesList().get(0).body);
        assertEquals("Message 29", dataManager().getMessagesList().get(29).body);
    }

    @Test
    public void theDraftIsKeptOnPauseAndShownOnResume() {
        ExampleHostActivity activity = open(serverUrl());
        EditText field = activity.findViewById(R.id.mitanix_message_field);
        field.setText("Half a thought");
        controller.pause();
        field.setText("");
        controller.resume();
        // The text set before pause comes back on resume, so the draft was saved, not just left in
        // the field.
        assertEquals("Half a thought", field.getText().toString());
    }

    @Test
    public void savedMessagesShowInANewProcessBeforeAnyRequest() throws Exception {
        ExampleHostActivity activity = open(serverUrl());
        type(activity, "Remember me");
        // An id means the server has answered for the message.
        waitFor(() -> dataManager().getMessagesList().stream().anyMatch(m -> m.id != null));
        controller.pause().stop().destroy();

        // A new process: the SDK is set up again, and no server answers.
        newProcess();
        // There is no waitFor here: the saved message must be there as soon as the chat opens,
        // with a server that never answers.
        ExampleHostActivity again = open(deadUrl());
        assertEquals("Remember me", dataManager().getMessagesList().get(0).body);
        assertEquals(Collections.singletonList("Remember me"), rowStrings(again.findViewById(R.id.message_list)));
    }

    @Test
    public void aHostCustomizationReachesTheListAndItsRows() throws Exception {
        ExampleHostActivity activity = open(serverUrl());
        waitFor(() -> dataManager().hasFetchedMessages());
        // Colors are ARGB: 0xFF00AA00 is opaque green text and 0xFF112233 an opaque dark blue
        // background. Both are applied before the agent message arrives, so its new row uses them.
        activity.chat.getCustomization().agentMessageTextColor = 0xFF00AA00;
        activity.chat.getCustomization().backgroundColor = 0xFF112233;
        activity.chat.getCustomization().apply();

        postAgentMessage("Green text");
        advance(5000);
        waitFor(() -> dataManager().getMessagesList().stream().anyMatch(m -> "Green text".equals(m.body)));
        RecyclerView list = activity.findViewById(R.id.message_list);
        assertEquals(0xFF112233, ((ColorDrawable) list.getBackground()).getColor());
        TextView row = rowTexts(list).get(0);
        assertEquals("Green text", row.getText().toString());
        // The agent row's text carries the custom color, as the list background carries the custom
        // background.
        assertEquals(0xFF00AA00, row.getCurrentTextColor());
    }
}
