/*
 * Tracks which activities of the app are started so it can report when the app as a whole comes to
 * the foreground or goes to the background. The constructor registers with the Application only
 * when the context's application context is one; otherwise every field stays null and the object
 * does nothing. Starts add to a set and stops remove from it, so the callback gets the resume
 * event when the set goes from empty to one and the pause event when it empties again. destroy
 * unregisters and clears the fields on the UI thread.
 */
package csdk.glucentralservices.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * ActivityLifecycleCallbacks is designed to triggered callback when Application activities changed.
 */
public class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Event names passed as the first argument of the callback.
     */
    public static final String APPLICATION_RESUME = "onApplicationResumed";
    public static final String APPLICATION_PAUSE = "onApplicationPaused";

    private Application mApplication;
    private IAction2<String, Activity> mOnActivityCallback;
    /**
     * Activities that are currently started; a set, so reporting the same activity twice does not
     * change the count.
     */
    private Set<Activity> mActivities;

    /**
     * If the application context is not an Application, nothing is registered and isRunning
     * returns false.
     */
    public ActivityLifecycleCallbacks(Context context, IAction2<String, Activity> activityCallback) {
        Context appContext = context.getApplicationContext();
        if (!(appContext instanceof Application)) {
            return;
        }

        mOnActivityCallback = activityCallback;
        mActivities = new HashSet<>();
        mApplication = (Application) appContext;
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    public boolean isRunning() {
        return mApplication != null;
    }

    /**
     * Runs on the UI thread, where lifecycle callbacks are delivered, so the fields are not
     * cleared while a callback is running; after this, the callbacks see a null callback and
     * return early.
     */
    public void destroy() {
        final ActivityLifecycleCallbacks callbacks = this;
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mApplication != null) {
                    mApplication.unregisterActivityLifecycleCallbacks(callbacks);
                }
                mApplication = null;
                mOnActivityCallback = null;
                mActivities = null;
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mOnActivityCallback == null) {
            return;
        }

        // Example: start A gives {A}, size 1, resume; start B gives size 2 and no event; stop A
        // leaves {B} and no event; stop B empties the set and fires pause.
        if (addActivity(activity) && mActivities.size() == 1) {
            mOnActivityCallback.apply(APPLICATION_RESUME, activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Records an activity first seen at pause without firing resume, so its later stop can
        // still be removed and trigger pause.
        addActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mOnActivityCallback == null) {
            return;
        }

        if (mActivities.remove(activity) && mActivities.size() == 0) {
            mOnActivityCallback.apply(APPLICATION_PAUSE, activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Returns false once destroy has cleared the set, which also keeps a late pause callback from
     * failing.
     */
    private boolean addActivity(Activity activity) {
        if (mActivities != null) {
            return mActivities.add(activity);
        }
        return false;
    }
}
