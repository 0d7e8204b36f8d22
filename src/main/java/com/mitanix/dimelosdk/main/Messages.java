/*
 * Holds the chat's message list, the welcome message with its index, and a set of RecyclerView
 * observers. Package code calls notifyInserted and notifyChanged after it edits the list, and each
 * call reaches every registered observer as a one-item change.
 */
package com.mitanix.dimelosdk.main;

import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.Models.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat's messages, observable: DataManager tells the registered observers of the messages that
 * it inserts, changes and removes. add and remove are plain list changes that tell no one.
 */
public class Messages {
    /**
     * The list passed to the constructor is kept as is, not copied, so add and remove edit the
     * caller's list too.
     */
    private final List<Message> mList;
    private final List<RecyclerView.AdapterDataObserver> mObservers = new ArrayList<>();
    private Message mWelcomeMessage;
    /**
     * Stays -1 until setWelcomeMessage gives an index.
     */
    private int mWelcomeMessageIdx = -1;

    Messages(List<Message> list) {
        mList = list;
    }

    public boolean isEmpty() {
        return mList.isEmpty();
    }

    public void add(Message message) {
        mList.add(message);
    }

    public void remove(Message message) {
        mList.remove(message);
    }

    public Message getWelcomeMessage() {
        return mWelcomeMessage;
    }

    public int getWelcomeMessageIdx() {
        return mWelcomeMessageIdx;
    }

    public void setWelcomeMessage(Message welcomeMessage, int welcomeMessageIdx) {
        mWelcomeMessage = welcomeMessage;
        mWelcomeMessageIdx = welcomeMessageIdx;
    }

    public void registerForDataChanges(RecyclerView.AdapterDataObserver observer) {
        // An observer registered twice keeps one entry, so it hears each change once.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unRegisterForDataChanges(RecyclerView.AdapterDataObserver observer) {
        mObservers.remove(observer);
    }

    void notifyInserted(int position) {
        // The loop runs over a copy, so an observer that unregisters during its callback causes no
        // ConcurrentModificationException.
        for (RecyclerView.AdapterDataObserver observer : new ArrayList<>(mObservers)) {
            observer.onItemRangeInserted(position, 1);
        }
    }

    void notifyChanged(int position) {
        for (RecyclerView.AdapterDataObserver observer : new ArrayList<>(mObservers)) {
            observer.onItemRangeChanged(position, 1);
        }
    }
}
