// Stand-in for the EA Nimble SDK's push notification component (outside code that can't be had,
// no push server): keeps the registration it was given so it can be read back.
package com.ea.nimble.pushtng;

import java.util.Date;
import java.util.Map;

public class PushNotification {

    private static final PushNotification sComponent = new PushNotification();
    private boolean mEnabled;
    private String mUserId;
    private Date mDateOfBirth;
    private String mDisabledReason;

    public static PushNotification getComponent() {
        return sComponent;
    }

    public synchronized void startWithDefaults(String userId, Date dateOfBirth, Map<String, String> parameters) {
        start(true, userId, dateOfBirth, null);
    }

    public synchronized void startAsDisabled(String userId, Date dateOfBirth, String reason, Map<String, String> parameters) {
        start(false, userId, dateOfBirth, reason);
    }

    private void start(boolean enabled, String userId, Date dateOfBirth, String reason) {
        mEnabled = enabled;
        mUserId = userId;
        mDateOfBirth = dateOfBirth;
        mDisabledReason = reason;
    }

    public synchronized boolean isEnabled() {
        return mEnabled;
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    public synchronized Date getDateOfBirth() {
        return mDateOfBirth;
    }

    public synchronized String getDisabledReason() {
        return mDisabledReason;
    }
}
