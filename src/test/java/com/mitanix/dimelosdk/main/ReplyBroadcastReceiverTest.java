/*
 * Sends broadcasts to ReplyBroadcastReceiver carrying the same mitanix_* extras the host activity
 * gets, pointed at the stub server. It checks that an inline reply reaches the server and clears
 * the shown notification, and that a broadcast without reply results neither sets the SDK up nor
 * sends anything.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mitanix.dimelosdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ReplyBroadcastReceiverTest extends ChatTestSupport {
    final Application app = RuntimeEnvironment.getApplication();

    Intent reply() {
        // Clearing ACTION_MAIN and setting the class makes this an explicit broadcast to the
        // receiver.
        return hostIntent(serverUrl()).setAction(null).setClass(app, ReplyBroadcastReceiver.class);
    }

    @Test
    public void aReplyTypedInTheNotificationIsSentAndEndsIt() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first, so the test can see that the reply removes it.
        notifications.notify(7, new Notification.Builder(app, "chat").setSmallIcon(R.drawable.mitanix_failed).build());
        Intent intent = reply();
        Bundle results = new Bundle();
        results.putString("KEY_INLINE_REPLY", "On my way");
        // The result key given to RemoteInput.Builder must match the key put in the results
        // Bundle.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("KEY_INLINE_REPLY").build()}, intent, results);

        app.sendBroadcast(intent);
        waitFor(() -> storedBodies().equals(Collections.singletonList("On my way")));
        waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void anIntentWithoutARemoteInputSendsNothing() {
        app.sendBroadcast(reply());
        waitFor(() -> true);
        // Because startServer cleared the SDK, this shows the receiver did not set it up when
        // there was no reply text.
        assertFalse(Mitanix.isInstantiated());
        assertTrue(server.conversation(USER).isEmpty());
    }
}
