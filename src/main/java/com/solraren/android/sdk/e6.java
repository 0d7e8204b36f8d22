package com.solraren.android.sdk;

import android.util.Log;

import java.util.Locale;

/**
 * The SDK's logger, by tag.
 */
public class e6 {
    private final String mTag;

    public e6(String tag) {
        mTag = tag;
    }

    /**
     * Logs a warning, formatted as String.format does.
     */
    public void c(String format, Object... args) {
        Log.w(mTag, String.format(Locale.US, format, args));
    }
}
