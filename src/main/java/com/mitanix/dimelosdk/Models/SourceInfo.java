/*
 * Holds the welcome message together with a list of observers.
 */
package com.mitanix.dimelosdk.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * What the server says of the chat source: its welcome message.
 */
public class SourceInfo {
    public interface SourceInfoObserver {
        void onWelcomeMessageChanged(String welcomeMessage);
    }

    private final List<SourceInfoObserver> mObservers = new ArrayList<>();
    private String mWelcomeMessage;

    public String getWelcomeMessage() {
        return mWelcomeMessage;
    }

    /**
     * Tells the observers when the welcome message changes.
     */
    public void setWelcomeMessage(String welcomeMessage) {
        // The check treats null safely, so setting the same text again, or null twice, notifies no
        // one.
        if (welcomeMessage == null ? mWelcomeMessage == null : welcomeMessage.equals(mWelcomeMessage)) {
            return;
        }
        mWelcomeMessage = welcomeMessage;
        // The loop walks a copy, so an observer may register or unregister during its callback.
        for (SourceInfoObserver observer : new ArrayList<>(mObservers)) {
            observer.onWelcomeMessageChanged(welcomeMessage);
        }
    }

    public void registerForDataChanges(SourceInfoObserver observer) {
        // Registering twice keeps one entry, so each observer is called once per change.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unregisterForDataChanges(SourceInfoObserver observer) {
        mObservers.remove(observer);
    }
}
