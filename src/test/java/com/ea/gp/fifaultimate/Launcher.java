package com.ea.gp.fifaultimate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (see README): starts MainActivity under Robolectric, with the launch intent
 * given by -Dlaunch.action, -Dlaunch.data and -Dlaunch.extras (k=v,k=v), then makes each call of
 * -Dcalls ("Service action [json args]", separated by ";;") as the web app does and prints the
 * results, the activities it started, the JavaScript the native side evaluated and the log.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private static int logsRead;

    @Test
    public void run() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setAction(System.getProperty("launch.action", Intent.ACTION_MAIN));
        if (System.getProperty("launch.data") != null) {
            intent.setData(Uri.parse(System.getProperty("launch.data")));
        }
        for (String extra : System.getProperty("launch.extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        WebAppDriver app = new WebAppDriver(intent);
        System.out.println("Loaded: " + shadowOf(app.webView).getLastLoadedUrl());
        StringBuilder services = new StringBuilder();
        for (PluginEntry entry : app.appView.getPluginManager().getPluginEntries()) {
            services.append(' ').append(entry.service);
        }
        System.out.println("Plugin services:" + services);
        printJs(app);
        for (String call : System.getProperty("calls", "").split(";;")) {
            String[] parts = call.trim().split(" ", 3);
            if (parts.length < 2) {
                continue;
            }
            System.out.println("> " + call.trim());
            for (String result : app.exec(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]")) {
                System.out.println("  callback: " + result);
            }
            printJs(app);
        }
    }

    private static void printJs(WebAppDriver app) {
        for (Intent started; (started = shadowOf(app.activity).getNextStartedActivity()) != null; ) {
            System.out.println("  started: " + started.getAction() + " " + started.getDataString());
        }
        for (String js : app.evaluatedJs()) {
            // JSONObject.quote writes "/" as "\/", the same character in a JS string
            System.out.println("  js: " + js.replace("\\/", "/"));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : logs.subList(logsRead, logs.size())) {
            System.out.println("  log: " + item.tag + ": " + item.msg);
        }
        logsRead = logs.size();
    }
}
