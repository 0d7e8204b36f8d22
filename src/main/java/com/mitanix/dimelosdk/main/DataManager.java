/*
 * Keeps the chat's message list in memory and in SharedPreferences, sends the user's messages and
 * pages through the server's history via MitanixConnection. All requests share one single-thread
 * executor, so they run one after another in the order issued. Each Task posts its outcome to the
 * main looper, where the list, the flags and the callbacks are touched. A sent message is appended
 * at once, then replaced by the server's copy, or flagged waitingForSync for
 * takeCareOfMessagesWaitingForSync. Only forceSaveData stores the list, and the constructor
 * reloads it.
 */
package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.mitanix.dimelosdk.Models.Attachment;
import com.mitanix.dimelosdk.Models.Location;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.Models.SourceInfo;
import com.mitanix.dimelosdk.helpers.BitmapHelper;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.Image.ImageData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The chat's data: the messages held, the source info and the user's data. Requests run one at a
 * time off the UI thread; the lists change and the callbacks run on the UI thread.
 */
public class DataManager {
    /**
     * onStartWaiting and onPreExecute are called at once, on the caller's thread. Then onSuccess
     * or onError runs on the main thread once the request ends.
     */
    public interface MessageViewUpdaterCallback {
        void onStartWaiting();

        void onPreExecute();

        /**
         * lastMessages is the whole page received, including messages already held. lastTimeCall
         * is the after bound that was sent. requestBeforeDate is the date of the page's first
         * message, or the before bound when the page is empty.
         */
        void onSuccess(List<Message> lastMessages, long lastTimeCall, long requestBeforeDate, boolean hasMoreMessages);

        void onError(MitanixConnection.MitanixError error);
    }

    /**
     * Sends use T as Void, so onSuccess gets null. onError gets the local message, already flagged
     * for sync.
     */
    public interface AddMessageViewUpdaterCallback<T> {
        void onTaskStartWaiting();

        void onPreExecute();

        void onSuccess(T result);

        void onError(Message message, MitanixConnection.MitanixError error);
    }

    private static final String PREFERENCES = "mitanix_data";
    private static final String SAVED_MESSAGES = "messages";
    private static final String SAVED_UNREAD = "unread";
    private static final String FORM = "application/x-www-form-urlencoded";

    private final MitanixConnection mConnection;
    private final SharedPreferences mPreferences;
    /**
     * A single thread means no two requests overlap, and a later request never overtakes an
     * earlier one.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Message> mMessagesList = new ArrayList<>();
    /**
     * Messages wraps this same list, and every insertion or replacement below is reported through
     * it.
     */
    private final Messages mMessages = new Messages(mMessagesList);
    private final SourceInfo mSourceInfo = new SourceInfo();
    private final UserDatas mUserDatas;
    /**
     * This becomes true after the first page is received successfully.
     */
    private boolean mHasFetchedMessages;
    /**
     * This starts true and is set only from the has_more of an older or unbounded page.
     */
    private boolean mHasOlderMessages = true;
    /**
     * This flag stops requestOldestMessages from starting a second older page while one is in
     * flight.
     */
    private boolean mLoadingOlderMessages;

    DataManager(Context context, MitanixConnection connection) {
        mConnection = connection;
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mUserDatas = new UserDatas(mPreferences);
        mUserDatas.numberMessageUnread = mPreferences.getInt(SAVED_UNREAD, 0);
        try {
            // On first run the default is an empty array. If parsing fails partway, the messages
            // read before the failure stay in the list.
            JSONArray saved = new JSONArray(mPreferences.getString(SAVED_MESSAGES, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                Message message = Message.fromJson(saved.getJSONObject(i));
                // A message whose sending had not ended is sent again.
                message.waitingForSync |= message.id == null;
                mMessagesList.add(message);
            }
        } catch (JSONException e) {
            DimeLog.w("Cannot read the saved messages: " + e);
        }
    }

    /**
     * A request run off the UI thread, whose outcome is handed to the UI thread.
     */
    private abstract class Task<T> implements Runnable {
        abstract T doInBackground() throws MitanixConnection.MitanixError, JSONException;

        abstract void onSuccess(T result);

        abstract void onError(MitanixConnection.MitanixError error);

        @Override
        public void run() {
            try {
                // The result is posted to the main thread even when it is null.
                final T result = doInBackground();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess(result);
                    }
                });
            } catch (final MitanixConnection.MitanixError | JSONException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A JSONException is wrapped as a MitanixError with code 0, so callers
                        // handle one error type.
                        onError(e instanceof MitanixConnection.MitanixError ? (MitanixConnection.MitanixError) e
                                : new MitanixConnection.MitanixError(0, e.toString()));
                    }
                });
            }
        }
    }

    public List<Message> getMessagesList() {
        return mMessagesList;
    }

    public Messages getMessages() {
        return mMessages;
    }

    public SourceInfo getSourceInfo() {
        return mSourceInfo;
    }

    public UserDatas getUserDatas() {
        return mUserDatas;
    }

    public boolean hasFetchedMessages() {
        return mHasFetchedMessages;
    }

    public void addMessage(String text, AddMessageViewUpdaterCallback<Void> callback) {
        send(show(new Message(text, null, null, null, "user")), null, callback);
    }

    public void addMessage(ImageData image, String path, AddMessageViewUpdaterCallback<Void> callback) {
        // The type is guessed from the file extension, so "photo.png" gives image/png. An unknown
        // extension, or none, falls back to image/jpeg.
        String type = URLConnection.guessContentTypeFromName(path);
        Attachment attachment = new Attachment(Uri.fromFile(new File(path)).toString(), new File(path).getName(),
                type == null ? "image/jpeg" : type);
        send(show(new Message(null, attachment, null, null, "user")), image, callback);
    }

    public void addMessage(Location location, AddMessageViewUpdaterCallback<Void> callback) {
        send(show(new Message(null, null, location, null, "user")), null, callback);
    }

    /**
     * Sends again the messages whose sending failed.
     */
    public void takeCareOfMessagesWaitingForSync() {
        for (Message message : new ArrayList<>(mMessagesList)) {
            if (message.waitingForSync) {
                // The flag is cleared before resending, so a second call does not send the message
                // twice. onError sets it again if sending fails.
                message.waitingForSync = false;
                mMessages.notifyChanged(mMessagesList.indexOf(message));
                // There is no callback here, so the outcome shows only through the list
                // notifications.
                send(message, null, null);
            }
        }
    }

    private Message show(Message message) {
        mMessagesList.add(message);
        // The message goes last whatever its date. Its date is the current time, set by the
        // constructor.
        mMessages.notifyInserted(mMessagesList.size() - 1);
        return message;
    }

    /**
     * Posts the message; the server's copy then replaces it. On failure it waits for sync.
     *
     * @param image the picture of an attachment, or null to read the attachment's file
     */
    private void send(final Message message, final ImageData image, final AddMessageViewUpdaterCallback<Void> callback) {
        if (callback != null) {
            callback.onTaskStartWaiting();
            callback.onPreExecute();
        }
        mExecutor.execute(new Task<Message>() {
            @Override
            Message doInBackground() throws MitanixConnection.MitanixError, JSONException {
                // For an attachment, the bytes come from the ImageData (its own bytes, or a JPEG
                // of its bitmap) or from the file. The file name and type travel in the query
                // string, and the raw bytes form the body.
                if (message.attachment != null) {
                    byte[] bytes = image != null ? image.getBytes()
                            : BitmapHelper.getBytes(Uri.parse(message.attachment.dataURL).getPath());
                    return Message.fromJson(mConnection.post("/messages/attachment?file_name="
                            + encode(message.attachment.fileName) + "&content_type="
                            + encode(message.attachment.contentType), message.attachment.contentType, bytes));
                }
                // A location becomes form fields such as latitude=48.85&longitude=2.35. Text is
                // URL-encoded, so "Hi there" becomes body=Hi+there. The whole form is ASCII, so
                // the default charset of getBytes doesn't matter.
                String form = message.location != null
                        ? "latitude=" + message.location.latitude + "&longitude=" + message.location.longitude
                        : "body=" + encode(message.body);
                // The server's reply must parse as a Message, which needs at least type and date.
                return Message.fromJson(mConnection.post("/messages", FORM, form.getBytes()));
            }

            @Override
            void onSuccess(Message sent) {
                // Message does not override equals, so this finds the same object. The lookup is
                // repeated because merge may have inserted messages before it while the request
                // ran.
                int position = mMessagesList.indexOf(message);
                if (position >= 0) {
                    // The server's copy carries an id and the server's date. It stays at this
                    // position even if the new date would sort it elsewhere.
                    mMessagesList.set(position, sent);
                    mMessages.notifyChanged(position);
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            void onError(MitanixConnection.MitanixError error) {
                DimeLog.d("Message kept for sync: " + error.getMessage());
                // The flag is set on the object in the list, so forceSaveData stores it flagged.
                message.waitingForSync = true;
                int position = mMessagesList.indexOf(message);
                if (position >= 0) {
                    mMessages.notifyChanged(position);
                }
                if (callback != null) {
                    callback.onError(message, error);
                }
            }
        });
    }

    /**
     * Asks for the newest messages after the newest held.
     */
    public void requestNewestMessages(int max, MessageViewUpdaterCallback callback) {
        // This is the newest message that has an id. When there is none the value is 0, so no
        // after bound is sent and the server gives its latest page.
        long lastTimeCall = syncedDate(false);
        request(max, lastTimeCall, 0, false, callback);
    }

    /**
     * Asks for the messages older than the oldest held, unless the server said there are none.
     */
    public void requestOldestMessages(int max, MessageViewUpdaterCallback callback) {
        // The call returns silently, so the callback is never called.
        if (!mHasOlderMessages || mLoadingOlderMessages) {
            return;
        }
        mLoadingOlderMessages = true;
        // When no message has an id, the before bound is 0 and is left out, which makes this the
        // same as an unbounded request.
        request(max, 0, syncedDate(true), true, callback);
    }

    /**
     * Asks for the newest messages after lastTimeCall and before requestBeforeDate.
     */
    public void refreshMessages(int max, long lastTimeCall, long requestBeforeDate, MessageViewUpdaterCallback callback) {
        request(max, lastTimeCall, requestBeforeDate, false, callback);
    }

    /**
     * The date of the newest (or oldest) message that the server holds too, 0 when there is none.
     */
    private long syncedDate(boolean oldest) {
        // Local messages without an id are skipped. For [A id 100, B id 200, C no id 300], the
        // newest gives 200 and the oldest gives 100.
        List<Message> messages = new ArrayList<>(mMessagesList);
        if (!oldest) {
            Collections.reverse(messages);
        }
        for (Message message : messages) {
            if (message.id != null) {
                return message.date;
            }
        }
        return 0;
    }

    private void request(int max, final long after, final long before, final boolean older,
                         final MessageViewUpdaterCallback callback) {
        callback.onStartWaiting();
        callback.onPreExecute();
        // For example, max 20 and after 200 give "/messages?limit=20&after=200". Zero bounds are
        // left out.
        final String path = "/messages?limit=" + max + (after > 0 ? "&after=" + after : "")
                + (before > 0 ? "&before=" + before : "");
        mExecutor.execute(new Task<JSONObject>() {
            @Override
            JSONObject doInBackground() throws MitanixConnection.MitanixError {
                return mConnection.get(path);
            }

            @Override
            void onSuccess(JSONObject page) {
                List<Message> received = new ArrayList<>();
                try {
                    JSONArray messages = page.getJSONArray("messages");
                    for (int i = 0; i < messages.length(); i++) {
                        received.add(Message.fromJson(messages.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    // A parse failure goes through this task's onError, so the loading flag is
                    // still reset, and nothing is merged.
                    onError(new MitanixConnection.MitanixError(0, e.toString()));
                    return;
                }
                // A missing has_more reads as false, and a missing unread reads as 0 on the line
                // below.
                boolean hasMore = page.optBoolean("has_more");
                mHasFetchedMessages = true;
                mUserDatas.numberMessageUnread = page.optInt("unread");
                // Here && binds before ||. An after-bounded page's has_more concerns newer
                // messages, so it must not change mHasOlderMessages.
                if (older || after == 0 && before == 0) {
                    mHasOlderMessages = hasMore;
                }
                if (older) {
                    mLoadingOlderMessages = false;
                }
                // The merge runs before the welcome message and the callback, so they see the list
                // already updated.
                merge(received);
                mSourceInfo.setWelcomeMessage(Message.optText(page, "welcome_message"));
                callback.onSuccess(received, after, received.isEmpty() ? before : received.get(0).date, hasMore);
            }

            @Override
            void onError(MitanixConnection.MitanixError error) {
                if (older) {
                    mLoadingOlderMessages = false;
                }
                callback.onError(error);
            }
        });
    }

    /**
     * Inserts the messages not held yet, in date order.
     */
    private void merge(List<Message> received) {
        for (Message message : received) {
            boolean held = false;
            for (Message other : mMessagesList) {
                // Each id is checked against the whole list. If a page holds an id twice, it is
                // inserted once, because the first copy is already in the list when the second is
                // checked.
                held |= message.id.equals(other.id);
            }
            if (held) {
                continue;
            }
            int position = mMessagesList.size();
            // The scan walks back past later dates, so equal dates go after the existing ones.
            // With dates [100, 200, 300] and a new 250: position 3, then 300 > 250 gives 2, then
            // 200 stops it, and the list becomes [100, 200, 250, 300].
            while (position > 0 && mMessagesList.get(position - 1).date > message.date) {
                position--;
            }
            mMessagesList.add(position, message);
            mMessages.notifyInserted(position);
        }
    }

    public void markMessagesAsRead() {
        // The count is zeroed locally before the request and is not restored if the request fails.
        mUserDatas.numberMessageUnread = 0;
        mExecutor.execute(new Task<JSONObject>() {
            @Override
            JSONObject doInBackground() throws MitanixConnection.MitanixError {
                // The form body is empty.
                return mConnection.post("/messages/read", FORM, new byte[0]);
            }

            @Override
            void onSuccess(JSONObject result) {
            }

            @Override
            void onError(MitanixConnection.MitanixError error) {
                DimeLog.d("Cannot mark the messages as read: " + error.getMessage());
            }
        });
    }

    /**
     * Stores the messages held, but the welcome message, and the unread count, for a new process.
     */
    public void forceSaveData() {
        JSONArray saved = new JSONArray();
        try {
            for (Message message : mMessagesList) {
                // The welcome message is compared by reference, so only that very object is left
                // out.
                if (message != mMessages.getWelcomeMessage()) {
                    saved.put(message.toJson());
                }
            }
        } catch (JSONException e) {
            DimeLog.w("Cannot save the messages: " + e);
            // Nothing is written, so the list saved earlier stays in place.
            return;
        }
        // apply writes the preferences asynchronously.
        mPreferences.edit().putString(SAVED_MESSAGES, saved.toString())
                .putInt(SAVED_UNREAD, mUserDatas.numberMessageUnread).apply();
    }

    private static String encode(String value) {
        try {
            // A null value sends an empty parameter, such as file_name=. UTF-8 is a charset every
            // Java platform must support, so the catch below is not expected to run.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
