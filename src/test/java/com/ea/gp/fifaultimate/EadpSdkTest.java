/*
 * Robolectric tests for the EadpSdk plugin. Each call goes through WebAppDriver.exec, and the
 * outcome is read from the callback strings and from EadpSdkLib's static settings and its pending
 * and flushed event lists. setUp replaces the default uncaught-exception handler with one that
 * records into previousHandlerGot, so a handler the plugin installs later chains to that recorder.
 * tearDown flushes pending events, destroys the driver and restores the original handler. Most
 * tests call enable first, since the actions tested here answer NOT_ENABLED until reporting is on.
 */
package com.ea.gp.fifaultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.RenderProcessGoneDetail;

import com.ea.eadp.sdk.EadpSdkLib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Crash and telemetry reporting as the web app asks for it, read from the callbacks and from what
 * reached the native eadpsdklib.
 */
@RunWith(RobolectricTestRunner.class)
public class EadpSdkTest {

    private static final String NOT_ENABLED = "ERROR Error reporting is not enabled.";

    private WebAppDriver app;
    private Thread.UncaughtExceptionHandler originalHandler;
    /**
     * Filled by the recording handler; the exception test checks that the plugin hands each crash
     * on to it.
     */
    private final List<Throwable> previousHandlerGot = new ArrayList<>();

    @Before
    public void setUp() {
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the driver and before enable runs, so any handler enable installs sees
        // this recorder as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> previousHandlerGot.add(throwable));
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        // Flushed here so pending events from one test don't pile up for the next.
        app.exec("EadpSdk", "flushAllPendingEvents", "[]");
        app.destroy();
        // Restored after destroy so later tests see the handler that was there before setUp.
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
    }

    private List<String> eadp(String action, String args) {
        return app.exec("EadpSdk", action, args);
    }

    private void enable() {
        // The argument is a string; "true" turns reporting on and the call answers OK OK.
        assertEquals(List.of("OK OK"), eadp("enableReportingAndExceptionHandler", "[\"true\"]"));
    }

    /**
     * The newest pending event; throws an index error when the list is empty.
     */
    private static EadpSdkLib.Event lastPending() {
        List<EadpSdkLib.Event> pending = EadpSdkLib.getPendingEvents();
        return pending.get(pending.size() - 1);
    }

    @Test
    public void enableInitializesNativeSdkAndReportsBoot() {
        enable();

        Map<String, String> settings = EadpSdkLib.getSettings();
        assertEquals("FUT-ANDROID", settings.get("sku"));
        assertEquals("1765929600", settings.get("buildTimestamp"));
        assertEquals("1", settings.get("revision"));
        assertEquals("1.0.0", settings.get("bundleVersion"));
        // Turning reporting on also queues a bootSession event.
        assertEquals("bootSession", lastPending().type);
    }

    @Test
    public void contextDataIsSetAddedAndRead() {
        enable();

        assertEquals(List.of("OK OK"), eadp("setContextData", "[{\"a\":1,\"b\":{\"c\":2}}]"));
        // Nested objects are kept as their JSON text, so b reads back as {"c":2}, while the
        // top-level number a prints as a plain value.
        assertEquals(List.of("OK {a=1, b={\"c\":2}}"), eadp("getContextData", "[]"));
        // addToContextData adds one key to the existing map. The later setContextData replaces the
        // whole map, dropping a, b and k.
        assertEquals(List.of("OK OK"), eadp("addToContextData", "[\"k\", 5]"));
        assertEquals(List.of("OK {a=1, b={\"c\":2}, k=5}"), eadp("getContextData", "[]"));
        assertEquals(List.of("OK OK"), eadp("setContextData", "[{\"z\":\"y\"}]"));
        assertEquals(List.of("OK {z=y}"), eadp("getContextData", "[]"));
    }

    @Test
    public void stableSessionIdLastsUntilDestroy() {
        enable();
        // The callback is "OK " followed by the id, and a second call in the same run gives the
        // same id.
        String sessionId = eadp("getStableSessionId", "[]").get(0);
        assertTrue(sessionId.startsWith("OK "));
        assertEquals(sessionId, eadp("getStableSessionId", "[]").get(0));

        // A fresh activity after destroy gets a new id, so the id lasts only as long as one
        // driver.
        app.destroy();
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));
        enable();

        assertNotEquals(sessionId, eadp("getStableSessionId", "[]").get(0));
    }

    @Test
    public void reportsReachNativeAndFlushHandsThemOn() {
        // Start index taken before enable, so the slice read below also holds the bootSession that
        // enable queues.
        int start = EadpSdkLib.getPendingEvents().size();
        enable();

        eadp("reportBootSession", "[]");
        eadp("reportServerSession", "[]");
        eadp("reportConnectionFailure", "[\"auth\", \"https\", \"503\"]");
        eadp("reportHang", "[]");
        eadp("reportOutOfMemory", "[]");
        // substring(3) strips the "OK " prefix, leaving the request id.
        String requestId = eadp("getOutOfMemoryRequestId", "[]").get(0).substring(3);
        assertEquals(requestId, lastPending().data.get("requestId"));
        eadp("reportCrash", "[\"boom\", [{\"functionName\":\"f\",\"line\":3}]]");
        EadpSdkLib.Event crash = lastPending();
        assertEquals("boom", crash.data.get("message"));
        assertEquals(List.of(Map.of("functionName", "f", "line", "3")), crash.data.get("stack"));
        assertEquals(true, crash.data.get("isUserInitiated"));
        eadp("reportAssert", "[\"bad\", [], \"app.js\", \"go\", \"12\"]");
        // The line arrives as the string "12" and is stored as the integer 12.
        assertEquals(12, lastPending().data.get("line"));
        // start + 3 is the connectionFailure, after enable's bootSession and the explicit
        // bootSession and serverSession.
        EadpSdkLib.Event failure = EadpSdkLib.getPendingEvents().get(start + 3);
        // The errorCode "503" is stored as the integer 503, while the first two arguments stay
        // strings.
        assertEquals(List.of("auth", "https", 503), List.copyOf(failure.data.values()));

        List<String> types = new ArrayList<>();
        List<EadpSdkLib.Event> pending = EadpSdkLib.getPendingEvents();
        for (EadpSdkLib.Event event : pending.subList(start, pending.size())) {
            types.add(event.type);
        }
        // The list shows two outOfMemory entries, one after reportOutOfMemory and one after
        // getOutOfMemoryRequestId.
        assertEquals(List.of("bootSession", "bootSession", "serverSession", "connectionFailure", "hang",
                "outOfMemory", "outOfMemory", "crash", "assert"), types);

        int flushed = EadpSdkLib.getFlushedEvents().size();
        assertEquals(List.of("OK OK"), eadp("flushAllPendingEvents", "[]"));
        assertTrue(EadpSdkLib.getPendingEvents().isEmpty());
        assertEquals(flushed + pending.size(), EadpSdkLib.getFlushedEvents().size());
        eadp("reportHang", "[]");
        // startReportingPersistedEvents also leaves the pending list empty, here clearing the hang
        // queued after the flush.
        assertEquals(List.of("OK OK"), eadp("startReportingPersistedEvents", "[]"));
        assertTrue(EadpSdkLib.getPendingEvents().isEmpty());
    }

    @Test
    public void enableAndDisableRules() {
        // Before enable, even a request to disable answers not enabled. An empty argument list
        // gets its own message.
        assertEquals(List.of(NOT_ENABLED), eadp("getStableSessionId", "[]"));
        assertEquals(List.of(NOT_ENABLED), eadp("reportHang", "[]"));
        assertEquals(List.of(NOT_ENABLED), eadp("enableReportingAndExceptionHandler", "[\"false\"]"));
        assertEquals(List.of("ERROR Expected one non-empty argument for enabled."), eadp("enableReportingAndExceptionHandler", "[]"));

        enable();
        // A second enable is refused. "no" then turns reporting off, after which actions answer
        // not enabled again.
        assertEquals(List.of("ERROR Error reporting is already enabled."), eadp("enableReportingAndExceptionHandler", "[\"TRUE\"]"));
        assertEquals(List.of("OK OK"), eadp("enableReportingAndExceptionHandler", "[\"no\"]"));
        assertEquals(List.of(NOT_ENABLED), eadp("getContextData", "[]"));
    }

    @Test
    public void argumentErrors() {
        enable();

        assertEquals(List.of("ERROR Expected one non-empty argument for serverName."), eadp("reportConnectionFailure", "[]"));
        // A non-numeric errorCode "x" is rejected with the errorCode message.
        assertEquals(List.of("ERROR Expected one non-empty argument for errorCode."), eadp("reportConnectionFailure", "[\"a\", \"b\", \"x\"]"));
        // Stack entries must be objects, so the number 1 is refused.
        assertEquals(List.of("ERROR Expected one non-empty argument in stack."), eadp("reportCrash", "[\"m\", [1]]"));
        assertEquals(List.of("ERROR Expected one non-empty argument for stack."), eadp("reportCrash", "[\"m\"]"));
        assertEquals(List.of("ERROR Expected one non-empty argument."), eadp("setContextData", "[\"text\"]"));
        assertEquals(List.of("ERROR Expected one value argument."), eadp("addToContextData", "[\"k\"]"));
        assertEquals(List.of("ERROR Expected one non-empty argument for line."), eadp("reportAssert", "[\"m\", [], \"f\", \"g\"]"));
        // An unparsable line is accepted and stored as -1.
        assertEquals(List.of("OK OK"), eadp("reportAssert", "[\"m\", [], \"f\", \"g\", \"abc\"]"));
        assertEquals(-1, lastPending().data.get("line"));
    }

    @Test
    public void uncaughtExceptionIsReportedThenHandedToPreviousHandler() {
        enable();
        RuntimeException crash = new IllegalStateException("native boom");

        // Calls the installed default handler directly, as the runtime would for an uncaught
        // exception.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals("crash", lastPending().type);
        assertEquals("native boom", lastPending().data.get("message"));
        // Crashes that come through the handler are marked not user-initiated, unlike reportCrash
        // from JS.
        assertEquals(false, lastPending().data.get("isUserInitiated"));
        // After reporting, the handler passes the throwable on to the recorder installed in setUp.
        assertEquals(List.of(crash), previousHandlerGot);

        eadp("enableReportingAndExceptionHandler", "[\"false\"]");
        int pending = EadpSdkLib.getPendingEvents().size();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // With reporting off, the handler still forwards the crash but queues nothing.
        assertEquals(pending, EadpSdkLib.getPendingEvents().size());
        assertSame(crash, previousHandlerGot.get(1));

        // enabled again: no second boot session or handler, so the crash is reported once
        enable();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(pending + 1, EadpSdkLib.getPendingEvents().size());
        assertEquals("crash", lastPending().type);
        // The recorder now holds the same crash three times, once per handler call.
        assertEquals(3, previousHandlerGot.size());
    }

    @Test
    public void renderProcessGoneIsReportedOnlyInForeground() {
        enable();
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        };

        // Returning false tells the WebView that the client did not handle the gone renderer.
        assertFalse(shadowOf(app.webView).getWebViewClient().onRenderProcessGone(app.webView, detail));
        assertEquals("onRenderProcessGone - didCrash: true", lastPending().data.get("message"));
        // The report carries a fixed single-frame stack that names the handler method.
        assertEquals(List.of(Map.of("functionName", "onRenderProcessGoneWithCrash", "file", "EadpSdk.java", "lineNumber", "1")),
                lastPending().data.get("stack"));

        // Paused and stopped, the activity is in the background, so the report is skipped. It is
        // started and resumed again before tearDown.
        app.controller.pause().stop();
        int pending = EadpSdkLib.getPendingEvents().size();
        shadowOf(app.webView).getWebViewClient().onRenderProcessGone(app.webView, detail);
        assertEquals(pending, EadpSdkLib.getPendingEvents().size());
        app.controller.start().resume();
    }
}
