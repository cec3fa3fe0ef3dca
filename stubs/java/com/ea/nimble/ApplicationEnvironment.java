// Stand-in for the EA Nimble SDK's ApplicationEnvironment (outside code that can't be had): answers
// from what ApplicationLifecycle was told.
package com.ea.nimble;

import android.app.Activity;
import android.content.Context;

public class ApplicationEnvironment implements IApplicationEnvironment {

    private static final ApplicationEnvironment sComponent = new ApplicationEnvironment();
    static Context sApplicationContext;
    static Activity sCurrentActivity;
    static boolean sMainApplicationRunning;

    public static IApplicationEnvironment getComponent() {
        return sComponent;
    }

    public static boolean isMainApplicationRunning() {
        return sMainApplicationRunning;
    }

    public static Activity getCurrentActivity() {
        return sCurrentActivity;
    }

    @Override
    public Context getApplicationContext() {
        return sApplicationContext;
    }
}
