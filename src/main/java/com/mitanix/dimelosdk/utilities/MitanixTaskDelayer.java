package com.mitanix.dimelosdk.utilities;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task once after a delay, on the main thread: the chat's polling.
 */
public class MitanixTaskDelayer {
    static final long DELAY_MILLIS = 5000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTask;
    private boolean mFutureTaskAllowed = true;

    public MitanixTaskDelayer(Runnable task) {
        mTask = task;
    }

    /**
     * Schedules the task, replacing the one waiting, unless future tasks are prevented.
     */
    public void startDelayedTask() {
        stopDelayedTask();
        if (mFutureTaskAllowed) {
            mHandler.postDelayed(mTask, DELAY_MILLIS);
        }
    }

    public void stopDelayedTask() {
        mHandler.removeCallbacks(mTask);
    }

    public void preventFutureTasks() {
        mFutureTaskAllowed = false;
        stopDelayedTask();
    }

    public void allowFutureTasks() {
        mFutureTaskAllowed = true;
    }

    public boolean isFutureTaskAllowed() {
        return mFutureTaskAllowed;
    }
}
