/*
 * Checks MainActivity, driven through WebAppDriver, for push registration, push delivery, deep
 * links and the back key. Push registration goes through the CordovaNimble and Utilities plugins
 * and is read back from PushNotification. Pushes arrive at a running app and at a stopped one.
 * Deep links arrive on a cold start, a warm start and a bare resume. Each test builds its own
 * driver in app, and tearDown destroys it unless the test already has. evaluatedJs returns only
 * the scripts evaluated since its last call, so a test calls it once to throw away the startup
 * scripts before it acts.
 */
package com.ea.gp.fifaultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import com.ea.nimble.pushtng.PushNotification;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Push registration and delivery, deep links and the back key, sent to MainActivity as Android
 * sends them and read from the JavaScript its WebView evaluated.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndLinksTest {

    private WebAppDriver app;

    @After
    public void tearDown() {
        // app stays null when a test fails before building its driver, and a test may already have
        // destroyed the activity itself.
        if (app != null && !app.activity.isDestroyed()) {
            app.destroy();
        }
    }

    /** The JS call the app makes, its arguments quoted as JSON strings. */
    private static String js(String function, String... args) {
        StringBuilder quoted = new StringBuilder();
        for (String arg : args) {
            // JSONObject.quote adds the double quotes and escaping, and the separator is skipped
            // while the builder is still empty, so js("onPN", "42", "u") gives onPN("42", "u");
            quoted.append(quoted.length() == 0 ? "" : ", ").append(JSONObject.quote(arg));
        }
        return function + "(" + quoted + ");";
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** The WebView reports a page load, as it does after a navigation. */
    private void pageLoaded() {
        // Sends both callbacks for the start page URL, as a real reload would, so tests can check
        // that a handled link or push is not evaluated again.
        WebViewClient client = shadowOf(app.webView).getWebViewClient();
        client.onPageStarted(app.webView, "https://localhost/index.html", null);
        client.onPageFinished(app.webView, "https://localhost/index.html");
        app.idle();
    }

    /** A push as it reaches the app: the broadcast, then the launch intent the forwarder started. */
    private static Intent push(String pushId, String url) {
        Application application = RuntimeEnvironment.getApplication();
        // setPackage keeps the broadcast inside the app; the looper is then idled so the receiver
        // runs before the started activity intent is read back.
        application.sendBroadcast(new Intent("com.ea.nimble.pushtng.PUSH_RECEIVED")
                .setPackage(application.getPackageName()).putExtra("pushId", pushId).putExtra("url", url));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Null when nothing was started; otherwise the tests read its delay extra to tell a
        // running app from a stopped one.
        return shadowOf(application).getNextStartedActivity();
    }

    @Test
    public void registerPushNotificationsStartsPushWithDefaults() throws Exception {
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));

        // Arguments are the user id and the opt-in flag as the string "true". Registration should
        // also set a default date of birth of 1990-02-01 and request POST_NOTIFICATIONS.
        assertEquals(List.of("OK OK"), app.exec("CordovaNimble", "registerPushNotifications", "[\"user-1\", \"true\"]"));

        PushNotification push = PushNotification.getComponent();
        assertTrue(push.isEnabled());
        assertEquals("user-1", push.getUserId());
        assertEquals("1990-02-01", new SimpleDateFormat("yyyy-MM-dd").format(push.getDateOfBirth()));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void registrationRules() {
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));

        // Only the exact lowercase "true" opts in: "TRUE" leaves push disabled with reason
        // opt_out, but the user id is still stored.
        app.exec("CordovaNimble", "registerPushNotifications", "[\"user-2\", \"TRUE\"]");
        assertFalse(PushNotification.getComponent().isEnabled());
        assertEquals("opt_out", PushNotification.getComponent().getDisabledReason());
        assertEquals("user-2", PushNotification.getComponent().getUserId());

        // Without the flag the call fails, and the earlier user id stays.
        assertTrue(app.exec("CordovaNimble", "registerPushNotifications", "[\"user-3\"]").get(0).startsWith("ERROR"));
        assertEquals("user-2", PushNotification.getComponent().getUserId());

        // registerNimble takes only a user id and enables push.
        assertEquals(List.of("OK OK"), app.exec("Utilities", "registerNimble", "[\"user-4\"]"));
        assertTrue(PushNotification.getComponent().isEnabled());
        assertEquals("user-4", PushNotification.getComponent().getUserId());
    }

    @Test
    public void pushToRunningAppReachesJsAtOnce() {
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));
        app.evaluatedJs();

        Intent launch = push("42", "https://example.com/promo");
        // A running app gets the launch intent with no delay extra.
        assertFalse(launch.hasExtra("delay"));
        app.controller.newIntent(launch);
        pageLoaded();

        // frequency must be exactly 1: the page load after newIntent must not evaluate onPN a
        // second time.
        assertEquals(1, Collections.frequency(app.evaluatedJs(), js("onPN", "42", "https://example.com/promo")));
    }

    @Test
    public void pushToStoppedAppIsReplayedAfterDelay() throws Exception {
        Intent launch = push("43", "https://example.com/sbc");
        // When no activity is running, the forwarder asks for a 5000 ms delay.
        assertEquals(5000, launch.getIntExtra("delay", 0));

        app = new WebAppDriver(launch);
        assertFalse(app.evaluatedJs().contains(js("onPN", "43", "https://example.com/sbc")));

        // Real sleep: 500 ms past the 5000 ms delay, then idle runs the replay.
        Thread.sleep(5500);
        app.idle();
        assertEquals(1, Collections.frequency(app.evaluatedJs(), js("onPN", "43", "https://example.com/sbc")));
        // The extra must be gone from the activity's intent after the replay.
        assertFalse(app.activity.getIntent().hasExtra("delay"));
    }

    @Test
    public void coldStartDeepLinkWaitsForPageThenIsHandledOnce() {
        app = new WebAppDriver(view("easfc://store/pack?id=3"));

        // The cold start's link is evaluated once during setup; the pause, resume and page load
        // that follow must add nothing.
        assertEquals(List.of(js("handleOpenURL", "easfc://store/pack?id=3")), app.evaluatedJs());
        app.controller.pause().resume();
        pageLoaded();
        assertTrue(app.evaluatedJs().isEmpty());
    }

    @Test
    public void warmStartDeepLinkIsHandledOnce() {
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));
        app.evaluatedJs();

        app.controller.pause();
        // Percent escapes such as %20 and %26 must reach JavaScript as sent, not decoded.
        app.controller.newIntent(view("easfc://club/squad/5?tab=a%20b&q=x%26y"));
        app.controller.resume();
        app.idle();

        assertEquals(List.of(js("handleOpenURL", "easfc://club/squad/5?tab=a%20b&q=x%26y")), app.evaluatedJs());
    }

    @Test
    public void resumeHandlesUnhandledIntentWithOtherSchemeWhole() {
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));
        app.evaluatedJs();

        // setIntent gives no onNewIntent. Two resumes must still yield a single call with the
        // https URL whole.
        app.activity.setIntent(view("https://example.com/link?a=%20"));
        app.controller.pause().resume();
        app.controller.pause().resume();
        app.idle();

        assertEquals(List.of(js("handleOpenURL", "https://example.com/link?a=%20")), app.evaluatedJs());
    }

    @Test
    public void backKeyGoesToJsWhenPlumbed() {
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));
        // Only after overrideBackbutton(true) does the back key go to JavaScript.
        app.exec("CoreAndroid", "overrideBackbutton", "[true]");

        app.activity.getOnBackPressedDispatcher().onBackPressed();

        // The event is fired by loading a javascript: URL, and the activity keeps running.
        assertEquals("javascript:cordova.fireDocumentEvent('backbutton');", shadowOf(app.webView).getLastLoadedUrl());
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void backKeyTakesDefaultWhenNotPlumbed() {
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));

        app.activity.getOnBackPressedDispatcher().onBackPressed();

        // The last loaded URL is still the start page, so no event was fired, and the activity
        // finishes.
        assertEquals("https://localhost/index.html", shadowOf(app.webView).getLastLoadedUrl());
        assertTrue(app.activity.isFinishing());
    }
}
