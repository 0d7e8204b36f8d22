package com.solraren.android.sdk;

/**
 * String checks.
 */
public class qc {
    /**
     * @return true for a null or empty string
     */
    public static boolean d(String value) {
        return value == null || value.isEmpty();
    }
}
