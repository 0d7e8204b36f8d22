/*
 * Turns a React tag into a WebView and adds or removes the SDK's JavaScript interface on it. Both
 * public calls share one path: the view finder looks the tag up on the UI thread, and anything
 * that is not a WebView (a null activity, or a missing or different view) is logged as a warning
 * and dropped. The change itself is then posted to the UI thread.
 */
package com.solraren.rn.webview;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.solraren.android.sdk.e6;
import com.solraren.rn.utils.ReactNativeUiThreadUtil;
import com.solraren.rn.utils.ReactNativeViewFinder;

/**
 * Injects the SDK into the WebView of a React tag, and takes it out again.
 */
public class WebViewInjector {
    /**
     * Adds and removes the SDK's JavaScript interface on a WebView.
     */
    public static class SDKWebViewManager {
        /**
         * Pages loaded in the WebView reach the manager under this global name, and removal uses
         * the same name.
         */
        public static final String JAVASCRIPT_INTERFACE = "SolrarenSDK";

        public void inject(WebView webView) {
            // JavaScript is switched on first, since a page that cannot run scripts cannot call
            // the interface.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(this, JAVASCRIPT_INTERFACE);
        }

        public void remove(WebView webView) {
            webView.removeJavascriptInterface(JAVASCRIPT_INTERFACE);
        }
    }

    private final e6 mLogger = new e6("WebViewInjector");
    private final ReactNativeViewFinder mViewFinder;
    private final SDKWebViewManager mWebViewManager;
    private final ReactNativeUiThreadUtil mUiThreadUtil;

    public WebViewInjector(ReactNativeViewFinder viewFinder, SDKWebViewManager webViewManager, ReactNativeUiThreadUtil uiThreadUtil) {
        mViewFinder = viewFinder;
        mWebViewManager = webViewManager;
        mUiThreadUtil = uiThreadUtil;
    }

    public void injectSdk(Activity activity, int reactTag) {
        onWebView(activity, reactTag, true);
    }

    public void removeSdk(Activity activity, int reactTag) {
        onWebView(activity, reactTag, false);
    }

    private void onWebView(Activity activity, final int reactTag, final boolean inject) {
        mViewFinder.findView(activity, reactTag, new ReactNativeViewFinder.OnViewFound() {
            @Override
            public void onViewFound(final View view) {
                // instanceof is false for null as well, so a missing view also takes this branch.
                if (!(view instanceof WebView)) {
                    mLogger.c("No WebView has the React tag %d", reactTag);
                    return;
                }
                // WebView calls belong on the UI thread.
                mUiThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (inject) {
                            mWebViewManager.inject((WebView) view);
                        } else {
                            mWebViewManager.remove((WebView) view);
                        }
                    }
                });
            }
        });
    }
}
