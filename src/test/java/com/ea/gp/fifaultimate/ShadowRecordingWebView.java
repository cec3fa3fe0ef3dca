/*
 * Replaces two WebView methods under Robolectric: every evaluated script goes into evaluated, in
 * order, for WebAppDriver.evaluatedJs, and the debugging switch goes into a static field.
 */
package com.ea.gp.fifaultimate;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView keeps only the last script evaluated and not the debugging switch: this
 * one keeps them.
 */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {

    /**
     * Static because the platform setter is static; it holds the last value passed.
     */
    public static boolean webContentsDebuggingEnabled;
    public final List<String> evaluated = new ArrayList<>();

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        webContentsDebuggingEnabled = enabled;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluated.add(script);
        // Delegating after recording keeps the parent shadow's own bookkeeping of the last script.
        super.evaluateJavascript(script, callback);
    }
}
