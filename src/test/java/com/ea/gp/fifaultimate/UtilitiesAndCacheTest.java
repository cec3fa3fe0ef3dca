/*
 * Checks the Utilities and PluginResourceCache plugins through WebAppDriver: app version, free
 * disk space, the store page, and downloading, finding and clearing cached resources. setUp starts
 * an HttpServer on the loopback address and records each requested path in requested. Paths
 * containing "missing" answer 404; all others answer 200 with the body "content of <path>". setUp
 * then builds the driver, and tearDown destroys the activity before stopping the server.
 */
package com.ea.gp.fifaultimate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.StatFs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Utilities and PluginResourceCache as the web app calls them; downloads come from a small HTTP
 * server on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesAndCacheTest {

    private WebAppDriver app;
    private HttpServer server;
    private String baseUrl;
    /**
     * Written on the server's handler thread and read by the test thread; the handler adds under
     * its lock.
     */
    private final List<String> requested = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (requested) {
                requested.add(path);
            }
            byte[] body = ("content of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // baseUrl has no trailing slash; the plugin joins it with the resource path.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/res";
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        app.destroy();
        server.stop(0);
    }

    private String resource(String resourcePath) {
        return "[{\"baseUrl\": \"" + baseUrl + "\", \"resourcePath\": \"" + resourcePath + "\"}]";
    }

    private static JSONObject okJson(List<String> results) throws Exception {
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("OK "));
        // substring(3) drops "OK ", leaving the JSON payload; the assertion message is the raw
        // result.
        return new JSONObject(results.get(0).substring(3));
    }

    @Test
    public void utilitiesAnswerVersionFreeSpaceAndStorePage() {
        assertEquals(List.of("OK 1.0.0"), app.exec("Utilities", "getAppVersion", "[]"));

        // Expected value: free bytes of the cache dir plus the external cache dir when there is
        // one. The plugin answers in whole kilobytes, so 10000 bytes gives 9.
        long freeBytes = new StatFs(app.activity.getCacheDir().getPath()).getAvailableBytes();
        if (app.activity.getExternalCacheDir() != null) {
            freeBytes += new StatFs(app.activity.getExternalCacheDir().getPath()).getAvailableBytes();
        }
        assertTrue(freeBytes > 0);
        assertEquals(List.of("OK " + freeBytes / 1024), app.exec("Utilities", "getFreeDiskSpace", "[]"));

        assertEquals(List.of("OK OK"), app.exec("Utilities", "showStoreAppPage", "[\"x.y\"]"));
        Intent store = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=x.y"), store.getData());
    }

    @Test
    public void utilitiesErrors() {
        assertTrue(app.exec("Utilities", "showStoreAppPage", "[]").get(0).startsWith("ERROR "));
        // An unknown action is answered with an error rather than being dropped.
        assertEquals(List.of("ERROR Invalid action"), app.exec("Utilities", "getRegion", "[]"));
    }

    @Test
    public void cacheResourceDownloadsIntoCache() throws Exception {
        // The %40 is decoded in both the answered name and the saved file, which lands under
        // cache/img.
        JSONObject result = okJson(app.exec("PluginResourceCache", "cacheResource", resource("img/a%40b.png")));

        assertEquals("a@b.png", result.getString("resource"));
        File file = new File(result.getString("path"));
        assertTrue(file.getPath(), file.getParentFile().getPath().endsWith("cache/img"));
        assertEquals("content of /res/img/a@b.png", Files.readString(file.toPath()));
        assertEquals(List.of("/res/img/a@b.png"), requested);
    }

    @Test
    public void cachedResourceIsAnsweredAtOnce() throws Exception {
        String path = okJson(app.exec("PluginResourceCache", "cacheResource", resource("logo.png"))).getString("path");

        // send, not exec: a resource already cached must be answered at once, with the same path
        // and no second request.
        JSONObject again = okJson(app.send("PluginResourceCache", "cacheResource", resource("logo.png")));

        assertEquals(path, again.getString("path"));
        assertEquals(1, requested.size());
    }

    @Test
    public void getCachedResourceAndClearCache() throws Exception {
        assertEquals(List.of("ERROR action: file is not cached"), app.exec("PluginResourceCache", "getCachedResource", resource("x.png")));
        String path = okJson(app.exec("PluginResourceCache", "cacheResource", resource("x.png"))).getString("path");
        assertEquals(path, okJson(app.exec("PluginResourceCache", "getCachedResource", resource("x.png"))).getString("path"));

        assertEquals(List.of("OK OK"), app.exec("PluginResourceCache", "clearCache", "[]"));

        // clearCache removes the directory that held the file, and lookups fail again.
        assertFalse(new File(path).getParentFile().exists());
        assertEquals(List.of("ERROR action: file is not cached"), app.exec("PluginResourceCache", "getCachedResource", resource("x.png")));
    }

    @Test
    public void pathLeavingCacheIsRefused() {
        // Paths whose .. segments climb out of the cache are refused before any download starts.
        assertEquals(List.of("ERROR Invalid resource path"), app.exec("PluginResourceCache", "cacheResource", resource("../../shared_prefs/x.xml")));
        assertEquals(List.of("ERROR Invalid resource path"), app.exec("PluginResourceCache", "getCachedResource", resource("a/../../x")));
        assertTrue(requested.isEmpty());
    }

    @Test
    public void failedDownloadAnswersErrorWithUrlAndName() throws Exception {
        List<String> results = app.exec("PluginResourceCache", "cacheResource", resource("img/missing%40x.png"));

        assertEquals(1, results.size());
        // The error payload is JSON: path holds baseUrl, resource keeps the name still encoded,
        // and error is true.
        JSONObject error = new JSONObject(results.get(0).substring("ERROR ".length()));
        assertEquals(baseUrl, error.getString("path"));
        assertEquals("missing%40x.png", error.getString("resource"));
        assertTrue(error.getBoolean("error"));
    }

    @Test
    public void queuedRequestsAreAllAnswered() throws Exception {
        // Neither call answers at once; after idle both results arrive through laterResults in
        // request order.
        assertTrue(app.send("PluginResourceCache", "cacheResource", resource("one.png")).isEmpty());
        assertTrue(app.send("PluginResourceCache", "cacheResource", resource("two.png")).isEmpty());
        app.idle();

        List<String> names = new ArrayList<>();
        for (String result : app.laterResults()) {
            names.add(okJson(List.of(result)).getString("resource"));
        }
        assertEquals(List.of("one.png", "two.png"), names);
        assertArrayEquals(new String[] {"/res//one.png", "/res//two.png"}, requested.toArray());
    }
}
