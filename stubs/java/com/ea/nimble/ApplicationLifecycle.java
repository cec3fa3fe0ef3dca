// Stand-in for the EA Nimble SDK's ApplicationLifecycle (outside code that can't be had): keeps the
// current activity and whether the main application runs, which ApplicationEnvironment answers.
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ea.nimble.mtx.NimbleMTX;

public class ApplicationLifecycle {

    private ApplicationLifecycle() {
    }

    public static void onActivityCreate(Bundle savedInstanceState, Activity activity) {
        ApplicationEnvironment.sApplicationContext = activity.getApplicationContext();
        ApplicationEnvironment.sCurrentActivity = activity;
        if (!ApplicationEnvironment.sMainApplicationRunning) {
            ApplicationEnvironment.sMainApplicationRunning = true;
            NimbleMTX.onApplicationStart();
        }
    }

    public static void onActivityStart(Activity activity) {
        ApplicationEnvironment.sCurrentActivity = activity;
    }

    public static void onActivityRestart(Activity activity) {
        ApplicationEnvironment.sCurrentActivity = activity;
    }

    public static void onActivityResume(Activity activity) {
        ApplicationEnvironment.sCurrentActivity = activity;
    }

    public static void onActivityPause(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onActivityDestroy(Activity activity) {
        if (ApplicationEnvironment.sCurrentActivity == activity) {
            ApplicationEnvironment.sCurrentActivity = null;
            ApplicationEnvironment.sMainApplicationRunning = false;
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
    }

    public static void onNewIntent(Intent intent, Activity activity) {
        ApplicationEnvironment.sCurrentActivity = activity;
    }
}
