/*
 * Robolectric tests of FUTMobileActivity, ActivityLifecycleCallbacks and AnalyticsData. signedWith
 * replaces the package's signing certificate in Robolectric's package manager before an activity
 * is built. That certificate decides whether WebView debugging is turned on, which is read through
 * ShadowRecordingWebView's flag. The lifecycle test starts two activities and watches the
 * callbacks report the application resumed and paused. The AnalyticsData test checks the device
 * and app facts, the Android id, the advertising id and the boot time.
 */
package com.ea.gp.fifaultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ea.fifaultimate.FUTMobileActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.nordanix.plugins.gluanalytics.AnalyticsData;

import csdk.glucentralservices.util.ActivityLifecycleCallbacks;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The older screen FUTMobileActivity and the SDK helpers ActivityLifecycleCallbacks and
 * AnalyticsData, under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreenAndHelpersTest {

    /** Installs the app as signed with the given certificate (test data), as Android knows it. */
    private static void signedWith(String certificate) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Reads the DER file from the test classpath under /certs, and its bytes become the only
        // signature of the installed package.
        try (InputStream in = OlderScreenAndHelpersTest.class.getResourceAsStream("/certs/" + certificate)) {
            shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                    .signatures = new Signature[] {new Signature(in.readAllBytes())};
        }
    }

    @Test
    public void futMobileActivityStartsForwardsBackKeyAndCleansUp() throws Exception {
        signedWith("release.der");
        ActivityController<FUTMobileActivity> controller = Robolectric.buildActivity(FUTMobileActivity.class).setup();
        FUTMobileActivity activity = controller.get();
        // appView is read by reflection to reach the engine's WebView.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        WebView webView = (WebView) appView.getEngine().getView();

        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        // Tracking has started by the time setup returns and is stopped once the activity is
        // stopped and destroyed.
        assertTrue(EasyTracker.getInstance(activity).isStarted(activity));
        // A release certificate leaves web contents debugging off.
        assertFalse(ShadowRecordingWebView.webContentsDebuggingEnabled);

        // Keys other than back are not consumed.
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        // With back plumbed to JavaScript, onKeyUp consumes it and loads a javascript URL that
        // fires backbutton in the page.
        appView.setButtonPlumbedToJs(KeyEvent.KEYCODE_BACK, true);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:cordova.fireDocumentEvent('backbutton');", shadowOf(webView).getLastLoadedUrl());

        CookieManager.getInstance().setCookie("https://localhost", "session=1");
        controller.pause().stop().destroy();
        assertFalse(EasyTracker.getInstance(activity).isStarted(activity));
        // Cookies for the local origin are cleared on destroy.
        assertNull(CookieManager.getInstance().getCookie("https://localhost"));
    }

    @Test
    public void futMobileActivityEnablesWebDebuggingForDebugSignedApp() throws Exception {
        signedWith("debug.der");

        ActivityController<FUTMobileActivity> controller = Robolectric.buildActivity(FUTMobileActivity.class).setup();

        // A debug certificate turns web contents debugging on.
        assertTrue(ShadowRecordingWebView.webContentsDebuggingEnabled);
        controller.pause().stop().destroy();
    }

    @Test
    public void lifecycleCallbacksReportApplicationResumedAndPaused() {
        List<String> events = new ArrayList<>();
        // The callback receives an event name and the activity it concerns.
        ActivityLifecycleCallbacks callbacks = new ActivityLifecycleCallbacks(RuntimeEnvironment.getApplication(),
                (name, activity) -> events.add(name + " " + activity.getClass().getSimpleName()));
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        ActivityController<FirstActivity> second = Robolectric.buildActivity(FirstActivity.class).create().start();

        first.stop();
        assertEquals(List.of("onApplicationResumed Activity"), events);
        second.stop();
        assertEquals(List.of("onApplicationResumed Activity", "onApplicationPaused FirstActivity"), events);

        // After destroy the callbacks stop running, and a further start reports nothing, so the
        // count stays at 2.
        callbacks.destroy();
        assertFalse(callbacks.isRunning());
        first.start();
        assertEquals(2, events.size());
    }

    /** A second activity class, so the two can be told apart. */
    public static class FirstActivity extends Activity {
    }

    @Test
    public void analyticsDataBuildsDeviceAndAppFacts() throws Exception {
        Application application = RuntimeEnvironment.getApplication();

        // buildDefault fills a map of device and app facts from the application context.
        Map<String, Object> data = AnalyticsData.buildDefault(application);

        assertEquals("1.0.0", data.get(AnalyticsData.S_APPLICATION_VERSION));
        assertEquals(1, data.get(AnalyticsData.S_APPLICATION_VERSION_CODE));
        assertEquals(Build.MODEL, data.get(AnalyticsData.S_DEVICE_MODEL));
        // 7.2.0 is the part of the long version before the hyphen.
        assertEquals("7.2.0-847deed", data.get(AnalyticsData.S_LONG_SDK_VERSION));
        assertEquals("7.2.0", data.get(AnalyticsData.S_SDK_VERSION));
        // Supported ABIs come back as a List, so the array is wrapped before comparing.
        assertEquals(List.of(Build.SUPPORTED_ABIS), data.get(AnalyticsData.S_SUPPORTED_ABIS));
        assertTrue(data.containsKey(AnalyticsData.S_CARRIER_NAME));
        assertTrue(data.containsKey(AnalyticsData.S_LOCALE_LANGUAGE_CODE));
        // Every key is present with a non-null value.
        assertFalse(data.containsValue(null));

        // The Android id is read from secure settings, so writing it first fixes the value.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", AnalyticsData.getAndroidId(application));

        // no Play services here: the id can't be read, on or off the main thread
        assertNull(AnalyticsData.getAdvertisingIdInfo(application));
        assertNull(CompletableFuture.supplyAsync(() -> AnalyticsData.getAdvertisingIdInfo(application)).get());

        // dbgOut receives the current wall-clock time at index 0 and the time since boot at index
        // 1, both in seconds, and the result is their difference. For example, a clock at 1000 s
        // with 40 s since boot gives 960.
        Long[] dbgOut = new Long[2];
        long bootTime = AnalyticsData.getDeviceBootTimeSec(dbgOut);
        assertEquals(dbgOut[0] - dbgOut[1], bootTime);
        assertEquals(SystemClock.elapsedRealtime() / 1000, (long) dbgOut[1]);
        // Wall-clock seconds are checked only to within 5, since time passes between the two
        // reads.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - dbgOut[0]) < 5);
    }
}
