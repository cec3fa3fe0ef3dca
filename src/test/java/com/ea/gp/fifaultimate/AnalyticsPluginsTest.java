/*
 * Robolectric tests that drive the GAPlugin and CyriFen plugins through WebAppDriver.exec, which
 * answers with callback strings such as "OK ..." or "ERROR ...". Each test gets a fresh driver in
 * setUp and destroys it in tearDown. GAPlugin results are checked against the hit strings Google
 * Analytics writes to its local SQLite store, polled by gaHitsUntil. CyriFen results are checked
 * against CyriFenLib's static getters, read as the last entry or against a count taken before the
 * calls, so entries left by other tests don't matter.
 */
package com.ea.gp.fifaultimate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.cyrifen.lib.CyriFenLib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * GAPlugin and CyriFen as the web app calls them, read from the callbacks, the hits Google
 * Analytics kept on the (offline) device and what reached the native CyriFenLib.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsPluginsTest {

    private WebAppDriver app;

    @Before
    public void setUp() {
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        app.destroy();
    }

    /** The hits Google Analytics stored, waiting for its worker thread to store the given one. */
    private List<String> gaHitsUntil(String part) throws Exception {
        List<String> hits = new ArrayList<>();
        File db = app.activity.getDatabasePath("google_analytics_v4.db");
        // Polls every 50 ms, at most 100 times (about 5 seconds), until some hit contains part.
        // The empty list makes the first check pass, so at least one read happens. On timeout it
        // returns whatever was last read, so callers' assertions fail instead of hanging.
        for (int i = 0; i < 100 && hits.stream().noneMatch(hit -> hit.contains(part)); i++) {
            Thread.sleep(50);
            // Each round rereads the whole table, so rows from an earlier round are never counted
            // twice.
            hits.clear();
            // Opened read-only and closed again each round by try-with-resources.
            try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor cursor = database.rawQuery("SELECT hit_string FROM hits2", null)) {
                while (cursor.moveToNext()) {
                    hits.add(cursor.getString(0));
                }
            } catch (SQLiteException notYetCreated) {
                // the worker has not made its store yet
            }
        }
        return hits;
    }

    /**
     * One test for all of GAPlugin: Google Analytics keeps one instance, and its store, for the
     * first app that asks for it.
     */
    @Test
    public void gaPluginSendsEventsAndScreenViews() throws Exception {
        // The plugin echoes its parsed arguments, with the JSON number 3 shown as value = 3.
        assertEquals(List.of("OK trackEvent - category = c; action = a; label = l; value = 3"),
                app.exec("GAPlugin", "trackEvent", "[\"c\", \"a\", \"l\", 3]"));
        // Only the first stored hit is checked; it is this trackEvent, the first hit sent in this
        // test.
        String hit = gaHitsUntil("t=event").get(0);
        assertTrue(hit, hit.contains("tid=UA-00000000-1"));
        assertTrue(hit, hit.contains("ec=c") && hit.contains("ea=a") && hit.contains("el=l") && hit.contains("ev=3"));

        assertEquals(List.of("OK trackPage - url = /home"), app.exec("GAPlugin", "trackPage", "[\"/home\"]"));
        // Hit strings are URL-encoded, so the path /home appears as cd=%2Fhome.
        assertTrue(gaHitsUntil("t=screenview").stream().anyMatch(h -> h.contains("t=screenview") && h.contains("cd=%2Fhome")));

        // A missing fourth argument and a non-numeric one both answer with an error. Only the
        // prefix is checked, since the rest of the message comes from the plugin.
        assertTrue(app.exec("GAPlugin", "trackEvent", "[\"c\", \"a\", \"l\"]").get(0).startsWith("ERROR "));
        assertTrue(app.exec("GAPlugin", "trackEvent", "[\"c\", \"a\", \"l\", \"many\"]").get(0).startsWith("ERROR "));
        // An unknown action gets the fixed Invalid action error.
        assertEquals(List.of("ERROR Invalid action"), app.exec("GAPlugin", "trackTiming", "[]"));
    }

    @Test
    public void cyriFenActionsReachNativeLibrary() {
        assertEquals(List.of("OK OK"), app.exec("CyriFen", "initialize", "[\"engine\", \"app\", \"token\"]"));
        // initialize's three strings reach the native library in the order given.
        assertArrayEquals(new String[] {"engine", "app", "token"}, CyriFenLib.getInitialization());

        assertEquals(List.of("OK OK"), app.exec("CyriFen", "setUserId", "[\"u-1\"]"));
        assertEquals("u-1", CyriFenLib.getUserId());

        assertEquals(List.of("OK OK"), app.exec("CyriFen", "logEvent", "[\"match\", {\"mode\": \"rivals\", \"goals\": 3}]"));
        CyriFenLib.Entry event = CyriFenLib.getEvents().get(CyriFenLib.getEvents().size() - 1);
        assertEquals("match", event.name);
        // Event parameter values arrive as strings, so the JSON number 3 becomes "3".
        assertEquals(Map.of("mode", "rivals", "goals", "3"), event.params);

        assertEquals(List.of("OK OK"), app.exec("CyriFen", "trackRevenue", "[\"pack\", 4.99, {\"store\": \"play\"}]"));
        CyriFenLib.Entry revenue = CyriFenLib.getRevenue().get(CyriFenLib.getRevenue().size() - 1);
        assertEquals("pack", revenue.name);
        // Compared with zero delta: 4.99 must pass through as the same double.
        assertEquals(4.99, revenue.price, 0);
        assertEquals(Map.of("store", "play"), revenue.params);

        assertEquals(List.of("OK OK"), app.exec("CyriFen", "setUsageSharingConsent", "[false]"));
        assertEquals(false, CyriFenLib.getUsageSharingConsent());
    }

    @Test
    public void cyriFenErrors() {
        // Count taken before the failing calls and checked at the end, proving no failed call
        // added an event.
        int events = CyriFenLib.getEvents().size();

        // Two arguments where three are read: JSON index 2 is out of range, and the message is
        // wrapped as initialize's execution failure.
        assertEquals(List.of("ERROR \"initialize\" execution failed: Index 2 out of range [0..2)"),
                app.exec("CyriFen", "initialize", "[\"engine\", \"app\"]"));
        assertTrue(app.exec("CyriFen", "logEvent", "[\"match\", \"not an object\"]").get(0).startsWith("ERROR \"logEvent\" execution failed"));
        assertTrue(app.exec("CyriFen", "trackRevenue", "[\"pack\", \"free\", {}]").get(0).startsWith("ERROR \"trackRevenue\" execution failed"));
        assertTrue(app.exec("CyriFen", "setUsageSharingConsent", "[\"maybe\"]").get(0).startsWith("ERROR"));
        // Unknown actions get a different message than GAPlugin's.
        assertEquals(List.of("ERROR \"track\" is not a recognized action."), app.exec("CyriFen", "track", "[]"));
        assertEquals(events, CyriFenLib.getEvents().size());
    }
}
