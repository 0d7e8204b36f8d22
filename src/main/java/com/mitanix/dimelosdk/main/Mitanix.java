/*
 * Keeps a single shared SDK object, created by setup with a MitanixConnection and a DataManager
 * built on that connection. fillMitanixWithParameters writes the server address and identity
 * fields into the connection, and every later request reads them from there. A Chat registers
 * itself while it is shown and can start a connectivity receiver, which asks DataManager to send
 * queued messages when the network returns. Replies typed from a notification go through
 * sendReplyMessage, paired with addMessageViewUpdaterCallback so that a successful send clears the
 * app's notifications.
 */
package com.mitanix.dimelosdk.main;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.helpers.DimeLog;

/**
 * The SDK: set it up once with {@link #setup(Context)}, configure it with
 * {@link #fillMitanixWithParameters}, then show a {@link Chat}.
 */
public class Mitanix {
    /**
     * What the host app hears of the chat.
     */
    public interface MitanixListener {
        void onOpen(Mitanix mitanix);

        void onClose(Mitanix mitanix);

        void mitanixChatDidSendMessage();

        void mitanixChatDidReceiveNewMessages();

        void mitanixChatMessageSendFail(MitanixConnection.MitanixError error);
    }

    /**
     * What a Chat keeps across configuration changes.
     */
    static class MitanixInternal {
        DataManager dataManager;
    }

    /**
     * Each setup call replaces this object, so a second call builds a new DataManager and
     * connection and drops earlier parameters and the listener.
     */
    private static Mitanix sInstance;

    final MitanixInternal mMitanixInternal = new MitanixInternal();
    private final MitanixConnection mConnection = new MitanixConnection();
    private MitanixListener mMitanixListener;
    private BroadcastReceiver mConnectionStateReceiver;
    private Chat mRegisteredChat;
    private boolean mNotificationConsumptionPrevented;

    private Mitanix(Context context) {
        mMitanixInternal.dataManager = new DataManager(context, mConnection);
    }

    public static void setup(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        sInstance = new Mitanix(context.getApplicationContext());
    }

    public static boolean isInstantiated() {
        return sInstance != null;
    }

    /**
     * @return the SDK, or null before {@link #setup(Context)}
     */
    public static Mitanix getInstance() {
        return sInstance;
    }

    static Mitanix getInstancePrivate(Context context) {
        // Package code can run before the host calls setup, so the SDK is created on first use
        // instead of returning null.
        if (sInstance == null) {
            setup(context);
        }
        return sInstance;
    }

    /**
     * Configures the SDK. Requests go to {@code https://domainName.hostName}, or to hostName as it
     * stands when it holds a scheme, such as {@code http://localhost:8080}.
     */
    public void fillMitanixWithParameters(String deviceToken, String apiKey, boolean debug, String apiSecret,
                                          String domainName, String hostName, String messageContextInfo,
                                          String authenticationInfo, String userIdentifier, String userName, String jwt) {
        // DimeLog.debug is a static field, so this switches logging for the whole process.
        DimeLog.debug = debug;
        mConnection.baseUrl = hostName != null && hostName.contains("://") ? hostName : "https://" + domainName + "." + hostName;
        mConnection.deviceToken = deviceToken;
        mConnection.apiKey = apiKey;
        mConnection.messageContextInfo = messageContextInfo;
        mConnection.authenticationInfo = authenticationInfo;
        mConnection.userIdentifier = userIdentifier;
        mConnection.userName = userName;
        mConnection.jwt = jwt;
    }

    public String getJwt() {
        return mConnection.jwt;
    }

    public MitanixListener getMitanixListener() {
        return mMitanixListener;
    }

    public void setMitanixListener(MitanixListener listener) {
        mMitanixListener = listener;
    }

    /**
     * The string of resId, unless the host app still defines it under its old unprefixed name id.
     */
    public String getString(Context context, String id, int resId) {
        return context.getString(getStringIdentifier(context, id, resId));
    }

    public int getStringIdentifier(Context context, String id, int resId) {
        // getIdentifier returns 0 when the host app has no string of that name, and in that case
        // the SDK's own resId is used.
        int hostId = context.getResources().getIdentifier(id, "string", context.getPackageName());
        if (hostId != 0) {
            DimeLog.w(id + " key is deprecated, please use rc_" + id);
            return hostId;
        }
        return resId;
    }

    /**
     * Records the chat on screen.
     */
    void registerChat(Chat chat, String from) {
        DimeLog.d("registerChat from " + from);
        // Any chat registered earlier is replaced without a check.
        mRegisteredChat = chat;
    }

    void unRegisterChat(Chat chat, String from) {
        DimeLog.d("unRegisterChat from " + from);
        // The field is cleared only when it still points at this chat, so an older chat
        // unregistering after a newer one registered does not drop the newer one.
        if (mRegisteredChat == chat) {
            mRegisteredChat = null;
        }
    }

    void preventNotificationConsumption() {
        mNotificationConsumptionPrevented = true;
    }

    void allowNotificationConsumption() {
        mNotificationConsumptionPrevented = false;
    }

    /**
     * While registered, regaining the network sends the messages waiting for sync.
     */
    void startConnectionStateReceiver(Context context) {
        // At most one receiver is registered at a time, so a second start does nothing.
        if (mConnectionStateReceiver != null) {
            return;
        }
        mConnectionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // CONNECTIVITY_ACTION is broadcast when the network is lost as well as when it
                // returns, so the queue is sent only when an active network is connected.
                NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (network != null && network.isConnected()) {
                    mMitanixInternal.dataManager.takeCareOfMessagesWaitingForSync();
                }
            }
        };
        // The receiver is registered on this context, so stopConnectionStateReceiver must get the
        // same context; unregisterReceiver throws IllegalArgumentException for a receiver the
        // context does not hold.
        context.registerReceiver(mConnectionStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    void stopConnectionStateReceiver(Context context) {
        if (mConnectionStateReceiver != null) {
            context.unregisterReceiver(mConnectionStateReceiver);
            // Clearing the field lets a later start register a new receiver.
            mConnectionStateReceiver = null;
        }
    }

    /**
     * A callback that ends the reply notification once the reply is sent.
     */
    DataManager.AddMessageViewUpdaterCallback<Void> addMessageViewUpdaterCallback(final NotificationManager manager) {
        return new DataManager.AddMessageViewUpdaterCallback<Void>() {
            @Override
            public void onTaskStartWaiting() {
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onSuccess(Void result) {
                // cancelAll removes every notification this app has shown, not only the one the
                // reply came from.
                manager.cancelAll();
            }

            @Override
            public void onError(Message message, MitanixConnection.MitanixError error) {
                // On failure the notification stays, and the error is only logged.
                DimeLog.w("The reply was not sent: " + error.getMessage());
            }
        };
    }

    /**
     * Sends the text as a user message.
     */
    void sendReplyMessage(String text, DataManager.AddMessageViewUpdaterCallback<Void> callback) {
        // The callback goes to DataManager.addMessage with the text, so the caller's updater hears
        // how that send turns out.
        mMitanixInternal.dataManager.addMessage(text, callback);
    }
}
