package com.ea.gp.fifaultimate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the web app's part, for the tests and the Launcher: starts MainActivity as Android does,
 * reports the start page as loaded (Robolectric's WebView loads nothing), makes cordova.exec calls
 * through the JS bridge as cordova.js does, and reads back the callback results and the
 * JavaScript the native side evaluated.
 */
public class WebAppDriver {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView appView;
    public final WebView webView;
    private final ThreadPoolExecutor cordovaPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    private final ExposedJsApi bridge;
    private final int bridgeSecret;
    private int callbackId;
    private int evaluatedRead;

    public WebAppDriver(Intent intent) {
        // Android grants the manifest's install-time permissions; the device is offline, so
        // Google Analytics keeps its hits on the device
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The plugins' own pool: Cordova's holds a 20 s page load timer that would keep it busy
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity, "cordovaInterface"), "threadPool", cordovaPool);
        // Android reports the volumes' real free space; Robolectric's StatFs knows none by itself
        for (File dir : new File[] {activity.getCacheDir(), activity.getExternalCacheDir()}) {
            if (dir != null) {
                ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                        (int) (dir.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
            }
        }
        appView = ReflectionHelpers.getField(activity, "appView");
        webView = (WebView) appView.getEngine().getView();
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        // cordova.js asks for the bridge secret through a prompt, then calls _cordovaNative
        CordovaBridge cordovaBridge = ReflectionHelpers.getField(appView.getEngine(), "bridge");
        bridgeSecret = Integer.parseInt(cordovaBridge.promptOnJsPrompt(url, "", "gap_init:0"));
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        idle();
    }

    /**
     * One cordova.exec(success, error, service, action, args) call; returns every result the
     * plugin sent back until the app is idle, as "OK <payload>" or "ERROR <payload>".
     */
    public List<String> exec(String service, String action, String jsonArgs) {
        List<String> results = send(service, action, jsonArgs);
        idle();
        results.addAll(laterResults());
        return results;
    }

    /** Makes the call and returns the results the plugin sent at once, without waiting. */
    public List<String> send(String service, String action, String jsonArgs) {
        try {
            String messages = bridge.exec(bridgeSecret, service, action, service + (++callbackId), jsonArgs);
            return decode(messages == null ? "" : messages);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The results sent since, as cordova.js polls them. */
    public List<String> laterResults() {
        try {
            String messages = bridge.retrieveJsMessages(bridgeSecret, false);
            return decode(messages == null ? "" : messages);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pauses, stops and destroys the activity, as Android does when the app is closed. */
    public void destroy() {
        controller.pause().stop().destroy();
        idle();
    }

    /** The JavaScript evaluated in the WebView since the last call. */
    public List<String> evaluatedJs() {
        List<String> all = ((ShadowRecordingWebView) Shadow.extract(webView)).evaluated;
        List<String> result = new ArrayList<>(all.subList(evaluatedRead, all.size()));
        evaluatedRead = all.size();
        return result;
    }

    /** Runs the main looper, its delayed tasks too, until it and the background pools are idle. */
    public void idle() {
        ThreadPoolExecutor asyncPool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 3; ) {
            boolean busy = busy(cordovaPool) || busy(asyncPool);
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean busy(ThreadPoolExecutor pool) {
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** Cordova's bridge encoding: "<length> <message>" each, a message "S|F<keep><status> <id> <payload>". */
    static List<String> decode(String encoded) {
        List<String> results = new ArrayList<>();
        for (int i = 0; i < encoded.length(); ) {
            int space = encoded.indexOf(' ', i);
            int end = space + 1 + Integer.parseInt(encoded.substring(i, space));
            String message = encoded.substring(space + 1, end);
            i = end;
            if (message.charAt(0) != 'S' && message.charAt(0) != 'F') {
                continue;
            }
            String payload = message.substring(message.indexOf(' ', message.indexOf(' ') + 1) + 1);
            switch (payload.isEmpty() ? ' ' : payload.charAt(0)) {
                case 's':
                case 'n':
                    payload = payload.substring(1);
                    break;
                case 't':
                    payload = "true";
                    break;
                case 'f':
                    payload = "false";
                    break;
                case 'N':
                    payload = "null";
                    break;
                default:
                    break;
            }
            results.add((message.charAt(0) == 'S' ? "OK " : "ERROR ") + payload);
        }
        return results;
    }
}
