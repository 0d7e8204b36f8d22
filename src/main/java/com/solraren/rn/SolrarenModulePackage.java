/*
 * Builds the single native module exposed to React Native. One UI-thread helper is shared by the
 * view finder and the WebView injector, and the injector, holding the finder and a new
 * SDKWebViewManager, is handed to SolrarenModule together with the context.
 */
package com.solraren.rn;

import com.solraren.rn.utils.ReactNativeUiThreadUtil;
import com.solraren.rn.utils.ReactNativeViewFinder;
import com.solraren.rn.webview.WebViewInjector;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers SolrarenModule with React Native and adds no view managers.
 */
public class SolrarenModulePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        // A single instance is passed to both the finder and the injector below, so they work
        // through the same helper.
        ReactNativeUiThreadUtil reactNativeUiThreadUtil = new ReactNativeUiThreadUtil();
        ReactNativeViewFinder reactNativeViewFinder = new ReactNativeViewFinder(reactNativeUiThreadUtil);
        WebViewInjector injector = new WebViewInjector(reactNativeViewFinder, new WebViewInjector.SDKWebViewManager(), reactNativeUiThreadUtil);

        // Arrays.asList gives a fixed-size list with one module, so adding to it would throw
        // UnsupportedOperationException.
        return Arrays.asList(new NativeModule[]{
                new SolrarenModule(context, injector)
        });
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext context) {
        return Collections.emptyList();
    }
}
