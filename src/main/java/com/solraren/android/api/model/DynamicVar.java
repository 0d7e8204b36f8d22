package com.solraren.android.api.model;

import com.solraren.android.sdk.e6;
import com.solraren.android.sdk.qc;

/**
 * Key plus either a long or a String value. Each constructor sets only one, leaving the other at 0
 * or null. Bad inputs are clamped or truncated and logged, never rejected.
 */
public class DynamicVar {
    private static final int DYNAMIC_VAR_KEY_MAX_LENGTH = 50;
    private static final int DYNAMIC_VAR_VALUE_MAX_LENGTH = 255;
    private static final long DYNAMIC_VAR_DEFAULT_MIN_VALUE = 0L;
    /**
     * Largest unsigned 32-bit value, 2^32 - 1.
     */
    private static final long DYNAMIC_VAR_DEFAULT_MAX_VALUE = 4294967295L;
    /**
     * Substituted for a key or String value when the qc.d branch is taken.
     */
    private static final String DYNAMIC_VAR_DEFAULT_EMPTY_STRING = "cs-empty";

    private final e6 mLogger = new e6("DynamicVar");

    private long mLongValue;
    private String mKey, mStringValue;

    public DynamicVar(String key, long value) {
        mKey = initKey(key);
        mLongValue = initLongValue(value);
    }

    public DynamicVar(String key, String value) {
        mKey = initKey(key);
        mStringValue = initStringValue(value);
    }

    /**
     * Checks whether key is valid, trims it in case it's too long
     */
    private String initKey(String key) {
        if (qc.d(key)) {
            mLogger.c("Dynamic Variable key is empty. Dynamic Variable is sent but the key " +
                    "is set to \"%s\"", DYNAMIC_VAR_DEFAULT_EMPTY_STRING);
            return DYNAMIC_VAR_DEFAULT_EMPTY_STRING;
        } else if (key.length() > DYNAMIC_VAR_KEY_MAX_LENGTH) {
            mLogger.c("Dynamic Variable key is too long: the current input has a length of %d while the limit is %d. Dynamic Variable is sent but the key truncated", key.length(), DYNAMIC_VAR_KEY_MAX_LENGTH);
            // Keeps the first 50 chars, so a 60-char key loses its last 10.
            return key.substring(0, DYNAMIC_VAR_KEY_MAX_LENGTH);
        }

        return key;
    }

    /**
     * Checks whether value is valid (in case, it's negative returns the default minimum one and
     * it maxed to the default maximum if too big)
     */
    private long initLongValue(long value) {
        // Clamps into [0, 4294967295]: -5 becomes 0, and 5000000000 becomes 4294967295.
        if (value < DYNAMIC_VAR_DEFAULT_MIN_VALUE) {
            mLogger.c("Dynamic Variable value is negative. Dynamic Variable is sent but " +
                    "the value is set to %d", DYNAMIC_VAR_DEFAULT_MIN_VALUE);
            return DYNAMIC_VAR_DEFAULT_MIN_VALUE;
        } else if (value > DYNAMIC_VAR_DEFAULT_MAX_VALUE) {
            mLogger.c("Dynamic Variable value is too big: the current input has a size of %d while the limit is %d. Dynamic Variable is sent but the value truncated", value, DYNAMIC_VAR_DEFAULT_MAX_VALUE);
            return DYNAMIC_VAR_DEFAULT_MAX_VALUE;
        }

        return value;
    }

    /**
     * Pre-processes user inputted value before returning it
     */
    private String initStringValue(String value) {
        if (qc.d(value)) {
            mLogger.c("Dynamic Variable value is empty. Dynamic Variable is sent but the value " +
                    "is set to \"%s\"", DYNAMIC_VAR_DEFAULT_EMPTY_STRING);
            return DYNAMIC_VAR_DEFAULT_EMPTY_STRING;
        } else if (value.length() > DYNAMIC_VAR_VALUE_MAX_LENGTH) {
            mLogger.c("Dynamic Variable value is too long: the current input has a length of %d while the limit is %d. Dynamic Variable is sent but the value truncated", value.length(), DYNAMIC_VAR_VALUE_MAX_LENGTH);
            // A 300-char value keeps only its first 255.
            return value.substring(0, DYNAMIC_VAR_VALUE_MAX_LENGTH);
        }

        return value;
    }

    /**
     * Returns the key of the dynamic variable
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Returns the long value of the dynamic variable in case it has one
     */
    public long getLongValue() {
        // Returns 0 for a String variable, the same as a clamped negative input.
        return mLongValue;
    }

    /**
     * Returns the String value of the dynamic variable in case it has one
     */
    public String getStringValue() {
        return mStringValue;
    }
}
