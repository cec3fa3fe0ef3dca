// Stand-in for the EAIO native file system library (outside code that can't be had): keeps the
// activity it was started with.
package com.ea.EAIO;

import android.app.Activity;

public class EAIO {

    private static Activity sActivity;

    private EAIO() {
    }

    public static void Startup(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }
}
