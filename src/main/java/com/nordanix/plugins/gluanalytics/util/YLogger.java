/*
 * Builds tagged logcat lines from an event name and alternating key/value arguments. create takes
 * the tag from the class's simple name, and e and i send the formatted text at error or info
 * level.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.util.Log;

/**
 * Logs an event name followed by key/value pairs, e.g. e("EVENT", "m", "message", "e", exception).
 */
public class YLogger {

    private final String mTag;

    private YLogger(String tag) {
        mTag = tag;
    }

    public static YLogger create(Class<?> cls) {
        return new YLogger(cls.getSimpleName());
    }

    public void e(String event, Object... keysAndValues) {
        Log.e(mTag, format(event, keysAndValues));
    }

    public void i(String event, Object... keysAndValues) {
        Log.i(mTag, format(event, keysAndValues));
    }

    private static String format(String event, Object... keysAndValues) {
        StringBuilder sb = new StringBuilder(event);
        // Pairs are read two at a time. With an odd count the last key has no value and is
        // dropped, so e("E", "k") logs just E.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            sb.append(' ').append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]);
        }
        return sb.toString();
    }
}
