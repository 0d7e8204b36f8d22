package com.solraren.rn.utils;

import android.app.Activity;
import android.view.View;

/**
 * Finds the native view of a React tag (React Native gives each view its tag as id) in an activity,
 * on the UI thread.
 */
public class ReactNativeViewFinder {
    public interface OnViewFound {
        /**
         * @param view the view, or null when the activity holds none of that tag
         */
        void onViewFound(View view);
    }

    private final ReactNativeUiThreadUtil mUiThreadUtil;

    public ReactNativeViewFinder(ReactNativeUiThreadUtil uiThreadUtil) {
        mUiThreadUtil = uiThreadUtil;
    }

    public void findView(final Activity activity, final int reactTag, final OnViewFound callback) {
        mUiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onViewFound(activity == null ? null : activity.findViewById(reactTag));
            }
        });
    }
}
