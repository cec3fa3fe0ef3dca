/*
 * Robolectric tests of MainActivity's lifecycle as seen through WebAppDriver. They cover the start
 * page, the screen orientation by screen size, the ApplicationEnvironment state while running and
 * after destroy, cookie clearing on destroy, and delivery of an activity result to the plugin that
 * asked for it. Each test creates its own driver, and tearDown destroys it only if the test has
 * not already done so.
 */
package com.ea.gp.fifaultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.CookieManager;

import com.ea.nimble.ApplicationEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private WebAppDriver app;

    @After
    public void tearDown() {
        // Skips a second destroy for the test that destroys the activity itself.
        if (!app.activity.isDestroyed()) {
            app.destroy();
        }
    }

    @Test
    public void startLoadsStartPageInPortraitOnPhone() {
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));

        assertEquals("https://localhost/index.html", shadowOf(app.webView).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
        assertSame(app.activity, ApplicationEnvironment.getCurrentActivity());
        assertTrue(ApplicationEnvironment.isMainApplicationRunning());
        assertTrue(app.activity.isInForeground());
    }

    @Test
    @Config(qualifiers = "large")
    public void startOnTabletIsLandscape() {
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
    }

    @Test
    public void destroyClearsSessionCookiesAndEndsTheApplication() {
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));
        CookieManager.getInstance().setCookie("https://localhost", "session=1");

        app.destroy();

        // Cookies set for the local origin are gone after destroy.
        assertNull(CookieManager.getInstance().getCookie("https://localhost"));
        assertNull(ApplicationEnvironment.getCurrentActivity());
        assertTrue(!ApplicationEnvironment.isMainApplicationRunning());
    }

    @Test
    public void activityResultReachesThePluginThatStartedTheActivity() {
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));
        List<Integer> results = new ArrayList<>();
        CordovaPlugin picker = new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                results.add(requestCode);
                results.add(resultCode);
            }
        };
        Intent pick = new Intent(Intent.ACTION_PICK);

        // Started through the Utilities plugin's cordova interface but on behalf of picker, so the
        // result must reach picker with request code 7.
        app.appView.getPluginManager().getPlugin("Utilities").cordova.startActivityForResult(picker, pick, 7);
        // Robolectric delivers a result for the started pick intent.
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent());

        assertEquals(List.of(7, Activity.RESULT_OK), results);
    }
}
