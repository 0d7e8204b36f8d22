package com.solraren.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SolrarenModulePackageTest {
    @Test
    public void theModuleInjectsTheSdkIntoTheWebViewOfAReactTagAndTakesItOut() {
        // The host's part: a React Native screen with a WebView of React tag 42.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        webView.setId(42);
        activity.setContentView(webView);
        ReactApplicationContext context = new ReactApplicationContext(activity);
        context.onHostResume(activity);

        SolrarenModulePackage reactPackage = new SolrarenModulePackage();
        assertTrue(reactPackage.createViewManagers(context).isEmpty());
        List<NativeModule> modules = reactPackage.createNativeModules(context);
        assertEquals(1, modules.size());
        SolrarenModule module = (SolrarenModule) modules.get(0);
        assertFalse(module.getName().isEmpty());

        module.injectSdkIntoWebView(42);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(webView).getJavascriptInterface("SolrarenSDK"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        module.removeSdkFromWebView(42);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getJavascriptInterface("SolrarenSDK"));
    }
}
