/*
 * Each chat test extends this class, which gives it a fresh SDK and a stub server for its run.
 * Before each test the SDK's single instance is cleared, so the next ExampleHostActivity sets the
 * SDK up again from the extras that hostIntent builds; a stub server is then started with the test
 * key and a welcome text, and it is stopped after the test. The remaining helpers drive
 * Robolectric's main looper, post agent messages to the server over HTTP, read what the server
 * stored, and lay out the message list to read its rows.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.R;
import com.mitanix.example.ExampleHostActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.MitanixServer;

/**
 * Starts the stub chat server and shows Chat in the example host activity pointed at it.
 */
public abstract class ChatTestSupport {
    static final String KEY = "test-key";
    static final String USER = "user-1";

    MitanixServer server;
    ActivityController<ExampleHostActivity> controller;

    @Before
    public void startServer() throws Exception {
        // This must come first: otherwise Mitanix.isInstantiated stays true from the previous
        // test, and ExampleHostActivity would keep an SDK configured for that test's stopped
        // server.
        newProcess();
        server = MitanixServer.start(0, KEY, "Welcome!");
    }

    /**
     * As in a new process, the SDK is not set up: the next host or receiver sets it up.
     */
    static void newProcess() throws ReflectiveOperationException {
        // The field is private and static, so it is reached by reflection, and set with a null
        // target.
        Field instance = Mitanix.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    String serverUrl() {
        return "http://localhost:" + server.port();
    }

    /**
     * The socket takes a free port and is closed on leaving the try block, so nothing listens at
     * the returned address just after it is made, unless another process takes the port.
     */
    static String deadUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }

    /**
     * Only these four extras are set, so the other strings that ExampleHostActivity reads are null
     * and mitanix_debug is false.
     */
    static Intent hostIntent(String hostName) {
        return new Intent(Intent.ACTION_MAIN).putExtra("mitanix_host_name", hostName)
                .putExtra("mitanix_api_key", KEY).putExtra("mitanix_user_identifier", USER)
                .putExtra("mitanix_jwt", "jwt-1");
    }

    ExampleHostActivity open(String hostName) {
        // setup() takes the activity through create, start and resume; controller is kept so a
        // test can drive the later lifecycle steps.
        controller = Robolectric.buildActivity(ExampleHostActivity.class, hostIntent(hostName)).setup();
        return controller.get();
    }

    static DataManager dataManager() {
        // This reads package-private fields, which is why this support class is in the SDK's main
        // package.
        return Mitanix.getInstance().mMitanixInternal.dataManager;
    }

    /**
     * Runs the main looper, without moving its clock, until the condition holds.
     */
    static void waitFor(BooleanSupplier condition) {
        // There are at most 1000 rounds with a 10 ms sleep each, about 10 s of real time. Each
        // round runs only the main-looper tasks already due, so delayed work, such as the 5000 ms
        // polling task, does not fire.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // This check runs once more after the loop ends, so a condition that never held fails with
        // "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void advance(long millis) {
        // Unlike waitFor, this moves the looper's clock; for example, advance(5000) runs a task
        // that MitanixTaskDelayer.startDelayedTask posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void postAgentMessage(String text) throws IOException {
        // The text is posted as an agent message to USER's conversation, authorised by the
        // X-Api-Key header, and the server must answer 200.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl() + "/agent/messages?user=" + USER).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Api-Key", KEY);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(connection.getResponseCode() == 200);
    }

    List<String> storedBodies() {
        List<String> bodies = new ArrayList<>();
        for (MitanixServer.StoredMessage message : server.conversation(USER)) {
            bodies.add(message.body);
        }
        return bodies;
    }

    /**
     * The rows that the message list shows, after a layout pass.
     */
    static List<View> rows(RecyclerView list) {
        // Measuring and laying out at a fixed 480 by 800 makes the list create its child rows.
        // Only the rows that fit in those 800 pixels are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static List<TextView> rowTexts(RecyclerView list) {
        List<TextView> texts = new ArrayList<>();
        for (View row : rows(list)) {
            // Each row is expected to hold a mitanix_message_text view, since rowStrings reads the
            // text of each one.
            texts.add(row.findViewById(R.id.mitanix_message_text));
        }
        return texts;
    }

    static List<String> rowStrings(RecyclerView list) {
        List<String> strings = new ArrayList<>();
        for (TextView text : rowTexts(list)) {
            // String.valueOf turns the shown CharSequence, which may carry spans, into a plain
            // String for equality checks.
            strings.add(String.valueOf(text.getText()));
        }
        return strings;
    }
}
