// Stand-in for the EADP foundation SDK's ApplicationLifecycle (outside code that can't be had):
// keeps what it was handed.
package com.ea.eadp.foundation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ApplicationLifecycle {

    private static final ApplicationLifecycle sInstance = new ApplicationLifecycle();
    private Activity mActivity;
    private Bundle mSavedInstanceState;
    private Intent mLastIntent;
    private int[] mLastActivityResult;

    public static ApplicationLifecycle getInstance() {
        return sInstance;
    }

    public void initialize(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
        mSavedInstanceState = savedInstanceState;
    }

    public void notifyActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mActivity = activity;
        mLastActivityResult = new int[] {requestCode, resultCode};
        mLastIntent = data;
    }

    public void notifyActivityOnNewIntent(Activity activity, Intent intent) {
        mActivity = activity;
        mLastIntent = intent;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
