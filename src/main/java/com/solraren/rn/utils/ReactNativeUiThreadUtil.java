package com.solraren.rn.utils;

import com.facebook.react.bridge.UiThreadUtil;

/**
 * Runs work on the UI thread, through React Native's UiThreadUtil.
 */
public class ReactNativeUiThreadUtil {
    public void runOnUiThread(Runnable runnable) {
        UiThreadUtil.runOnUiThread(runnable);
    }
}
