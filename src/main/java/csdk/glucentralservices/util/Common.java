package csdk.glucentralservices.util;

import android.os.Handler;
import android.os.Looper;

public class Common {

    private Common() {
    }

    /**
     * Runs the runnable at once when called on the UI thread, else posts it there.
     */
    public static void runOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
