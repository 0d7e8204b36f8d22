package com.mitanix.dimelosdk.utilities;

import android.graphics.Typeface;
import android.os.Binder;

/**
 * Carries a Typeface in a Bundle, to an activity of the same process.
 */
public class MitanixBinder extends Binder {
    private final Typeface mTypeface;

    public MitanixBinder(Typeface typeface) {
        mTypeface = typeface;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }
}
