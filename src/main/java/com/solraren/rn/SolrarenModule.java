/*
 * Exposes two methods to JavaScript that add or remove the SDK's interface on the WebView with a
 * given React tag. Each passes the current activity and the tag to the injector, which finds the
 * view and does the work on the UI thread.
 */
package com.solraren.rn;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.solraren.rn.webview.WebViewInjector;

/**
 * The native module that JavaScript calls to inject the SDK into a WebView, by its React tag.
 */
public class SolrarenModule extends ReactContextBaseJavaModule {
    private final WebViewInjector mInjector;

    public SolrarenModule(ReactApplicationContext context, WebViewInjector injector) {
        super(context);
        mInjector = injector;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "SolrarenModule";
    }

    @ReactMethod
    public void injectSdkIntoWebView(int reactTag) {
        mInjector.injectSdk(getCurrentActivity(), reactTag);
    }

    @ReactMethod
    public void removeSdkFromWebView(int reactTag) {
        mInjector.removeSdk(getCurrentActivity(), reactTag);
    }
}
