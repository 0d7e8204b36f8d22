/*
 * Handles an inline reply typed into a notification and forwards its text to the SDK for sending.
 * If the SDK singleton does not exist in this process, it is rebuilt from the configuration extras
 * carried by the reply intent, and only then is it used. A callback built around the
 * NotificationManager goes with the message.
 */
package com.mitanix.dimelosdk.main;

import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ReplyBroadcastReceiver extends BroadcastReceiver {
    private NotificationManager manager;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

        // A broadcast without RemoteInput results is not a reply action, so it is ignored.
        if (remoteInput == null) {
            return;
        }

        CharSequence reply = remoteInput.getCharSequence("KEY_INLINE_REPLY");
        // An empty reply is passed on as a null message rather than dropped.
        String message = reply == null ? null : reply.toString();
        // The receiver can run in a fresh process where setup never happened, so setup and
        // parameter filling must come before any getInstance use.
        if (!Mitanix.isInstantiated()) {
            Mitanix.setup(context);
            Mitanix.getInstance().fillMitanixWithParameters
                    (
                            intent.getStringExtra("mitanix_device_token"),
                            intent.getStringExtra("mitanix_api_key"),

                            intent.getBooleanExtra("mitanix_debug", false),
                            intent.getStringExtra("mitanix_api_secret"),
                            intent.getStringExtra("mitanix_domain_name"),
                            intent.getStringExtra("mitanix_host_name"),

                            intent.getStringExtra("mitanix_messageContext_info"),
                            intent.getStringExtra("mitanix_authentication_info"),

                            intent.getStringExtra("mitanix_user_identifier"),
                            intent.getStringExtra("mitanix_user_name"),
                            intent.getStringExtra("mitanix_jwt"));
        }
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        DataManager.AddMessageViewUpdaterCallback<Void> callback = Mitanix.getInstance().addMessageViewUpdaterCallback(manager);

        Mitanix.getInstance().sendReplyMessage(message, callback);
    }
}
