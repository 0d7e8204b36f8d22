package com.solraren.android.sdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Developer mode. The host app declares its password in its manifest, as the meta-data
 * {@value #PASSWORD_META_DATA}; with none declared, no password passes.
 */
public class r2 {
    static final String PASSWORD_META_DATA = "com.solraren.android.developer_password";
    static final String PREFERENCES = "solraren_sdk";
    static final String DEVELOPER_MODE = "developer_mode";

    private final Application mApplication;

    public r2(Application application) {
        mApplication = application;
    }

    /**
     * @return whether password is the one that the host app declares
     */
    public boolean a(String password) {
        try {
            Bundle metaData = mApplication.getPackageManager()
                    .getApplicationInfo(mApplication.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // aapt stores a value of digits only as an integer: the password is its text either way.
            Object value = metaData == null ? null : metaData.get(PASSWORD_META_DATA);
            String declared = value == null ? null : String.valueOf(value);
            return !qc.d(declared) && declared.equals(password);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Switches developer mode on, for this and later runs.
     */
    public void a() {
        mApplication.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(DEVELOPER_MODE, true).apply();
    }
}
