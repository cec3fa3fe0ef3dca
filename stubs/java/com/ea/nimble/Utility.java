// Stand-in for the EA Nimble SDK's Utility (outside code that can't be had).
package com.ea.nimble;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utility {

    private Utility() {
    }

    /**
     * Registers on the application's LocalBroadcastManager, where Nimble sends its notifications.
     */
    public static void registerReceiver(String action, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(ApplicationEnvironment.getComponent().getApplicationContext())
                .registerReceiver(receiver, new IntentFilter(action));
    }

    public static String safeString(String value) {
        return value == null ? "" : value;
    }

    public static String getUTCDateStringFormat(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
