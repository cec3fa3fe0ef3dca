// Stand-in for Google Analytics v3's EasyTracker (no longer served): keeps which activities are
// started.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Records started activities in a set and sends no analytics hits, unlike Google Analytics'
 * EasyTracker.
 */
public class EasyTracker {

    private static EasyTracker sInstance;
    private final Set<Activity> mStartedActivities = new LinkedHashSet<>();

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public synchronized void activityStart(Activity activity) {
        mStartedActivities.add(activity);
    }

    public synchronized void activityStop(Activity activity) {
        mStartedActivities.remove(activity);
    }

    public synchronized boolean isStarted(Activity activity) {
        return mStartedActivities.contains(activity);
    }
}
