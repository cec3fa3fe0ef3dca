/*
 * Acts as a single tracker that passes each tracking call on to every back end held in a
 * string-keyed handler map. Privacy status updates are not sent to the handlers; they go to a
 * separate list of callbacks. init must run before destroy. It hands the internal callback to each
 * handler, stores it, and creates the lifecycle-callback object that destroy later tears down.
 * Application resume and pause events go to onResume and onPause, while activity resume and pause
 * events are acted on only for the activity given to the constructor.
 */
package csdk.gluapptracking.impl;

import android.app.Activity;
import android.text.TextUtils;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.GluActivityLifecycleCallbacks;
import csdk.gluapptracking.util.IAction1;
import csdk.gluapptracking.util.IAction2;

import java.util.List;
import java.util.Map;

public class AppTrackingImpl implements IGluAppTracking {
    /**
     * This is the object's own map, filled by putAll in the constructor, so clearing it in destroy
     * leaves the caller's map untouched.
     */
    private final Map<String, IGluAppTracking> mHandlers =
            Common.createMap();
    /**
     * Stored by reference, so later changes the caller makes to the list are seen by
     * internal_updatePrivacyStatus.
     */
    private final List<IAction1<PrivacyStatus>> mPrivacyStatusUpdateHandlers;
    private IAppTrackingInternalCallback mCallback;
    private GluActivityLifecycleCallbacks mActivityLifeCycleCallbacks;
    private Activity mActivity;

    /**
     * When true, setCustomProperties never derives a privacy status from the properties.
     */
    private final boolean mDisableCustomPrivacyFlags;

    public AppTrackingImpl(
            Activity activity,
            final Map<String, IGluAppTracking> handlers,
            final List<IAction1<PrivacyStatus>> privacyStatusUpdateHandlers,
            boolean disableCustomPrivacyFlags
    ) {
        mHandlers.putAll(handlers);
        mPrivacyStatusUpdateHandlers = privacyStatusUpdateHandlers;
        mActivity = activity;
        mDisableCustomPrivacyFlags = disableCustomPrivacyFlags;
    }

    public void init(
            final IAppTrackingInternalCallback callback) {
        // Every handler must also implement IGluAppTrackingInternal, or this cast throws
        // ClassCastException.
        for (final IGluAppTracking handler : mHandlers.values()) {
            ((IGluAppTrackingInternal) handler).init(callback);
        }
        mCallback = callback;
        mActivityLifeCycleCallbacks = new GluActivityLifecycleCallbacks(
                mActivity,
                new IAction2<String, Activity>() {

                    @Override
                    public void apply(String callbackName, Activity activity) {
                        // The callback names are strings delivered by
                        // GluActivityLifecycleCallbacks, and names not listed here are ignored.
                        if ("onApplicationResumed".equals(callbackName)) {
                            onResume();
                        } else if ("onApplicationPaused".equals(callbackName)) {
                            onPause();
                        } else if ("onActivityResumed".equals(callbackName)) {
                            // Activity events count only for the activity given at construction.
                            // Once destroy sets mActivity to null, late callbacks are ignored.
                            if (mActivity != null && mActivity.equals(activity)) {
                                onActivityResume();
                            }
                        } else if ("onActivityPaused".equals(callbackName)) {
                            if (mActivity != null && mActivity.equals(activity)) {
                                onActivityPause();
                            }
                        }
                    }
                }

        );
    }

    @Override
    public void destroy() {
        // Each handler is destroyed first. The map is then cleared, so calls made after destroy
        // loop over nothing.
        for (final IGluAppTracking handler : mHandlers.values()) {
            handler.destroy();
        }
        mHandlers.clear();
        // mCallback is still null if init never ran.
        if (mCallback != null) {
            mCallback.onDestroy();
        }
        // destroy must be called once and only after init, because this dereferences the object
        // that init creates and that destroy sets to null.
        mActivityLifeCycleCallbacks.destroy();
        mActivityLifeCycleCallbacks = null;
        mActivity = null;
    }

    @Override
    public void trackRevenue(String sku, double revenue, Map<String, Object> data) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.trackRevenue(sku, revenue, data);
        }
    }

    @Override
    public void trackRevenueInUsd(String sku, double price, Map<String, Object> data) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.trackRevenueInUsd(sku, price, data);
        }
    }

    @Override
    public void trackRevenue(String sku, String localizedCurrencyCode, Map<String, Object> data) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.trackRevenue(sku, localizedCurrencyCode, data);
        }
    }

    @Override
    public void internal_trackRevenue(String sku, String localizedCurrencyCode, double localizedPrice, double price, Map<String, Object> data) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.internal_trackRevenue(sku, localizedCurrencyCode, localizedPrice, price, data);
        }
    }

    @Override
    public void logEvent(String eventName) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.logEvent(eventName);
        }
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> data) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.logEvent(eventName, data);
        }
    }

    @Override
    public void onPause() {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.onPause();
        }
    }

    @Override
    public void onResume() {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.onResume();
        }
    }

    @Override
    public void onActivityPause() {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.onActivityPause();
        }
    }

    @Override
    public void onActivityResume() {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.onActivityResume();
        }
    }

    @Override
    public void setPushToken(String token) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.setPushToken(token);
        }
    }

    @Override
    public void setGlobalProperty(String key, String value, boolean overrideExisting) {
        // TextUtils.isEmpty is true for both null and "", so such keys reach no handler.
        if (!TextUtils.isEmpty(key)) {
            for (IGluAppTracking handler : mHandlers.values()) {
                handler.setGlobalProperty(key, value, overrideExisting);
            }
        }
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {
        // The properties reach every handler before any privacy check, whether or not a status is
        // derived.
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.setCustomProperties(properties);
        }

        if (!mDisableCustomPrivacyFlags) {
            final String[] names = new String[]{
                    "gdprApplies",
                    "hasConsent",
                    "ccpaApplies",
                    "ccpaOptOut",
                    "underAgeUser",
                    "teen",
                    "eaTargetedMarketing"
            };

            // Privacy status is only updated when every flag is present
            for (String name : names) {
                // All seven keys must be present. For example, properties holding six of the flags
                // still reach the handlers, but no privacy update is made.
                if (!properties.containsKey(name)) {
                    return;
                }
            }

            final Boolean gdprApplies = ConfigUtil.getBoolean(properties, "gdprApplies", false);
            final Boolean hasConsent = ConfigUtil.getBoolean(properties, "hasConsent", false);
            final Boolean ccpaApplies = ConfigUtil.getBoolean(properties, "ccpaApplies", false);
            final Boolean ccpaOptOut = ConfigUtil.getBoolean(properties, "ccpaOptOut", false);
            final Boolean underAgeUser = ConfigUtil.getBoolean(properties, "underAgeUser", false);
            final Boolean teen = ConfigUtil.getBoolean(properties, "teen", false);
            final Boolean eaTargetedMarketing = ConfigUtil.getBoolean(properties, "eaTargetedMarketing", false);

            // This goes through this class's own method, so the status reaches the registered
            // callbacks and not the handlers.
            internal_updatePrivacyStatus(
                    new PrivacyStatus(
                            gdprApplies,
                            hasConsent,
                            ccpaApplies,
                            ccpaOptOut,
                            underAgeUser,
                            teen,
                            eaTargetedMarketing
                    )
            );
        }
    }


    @Override
    public void internal_SetRevID(String revID) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.internal_SetRevID(revID);
        }
    }

    @Override
    public void setAppTrackingListener(IAppTrackingListener listener) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.setAppTrackingListener(listener);
        }
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
        // Null entries in the list are skipped, and the tracking handlers never receive the
        // status.
        for (IAction1<PrivacyStatus> callback : mPrivacyStatusUpdateHandlers) {
            if (callback != null) {
                callback.apply(privacyStatus);
            }
        }
    }

    @Override
    public void internal_logAdRevenueInUSD(double rev) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.internal_logAdRevenueInUSD(rev);
        }
    }

    @Override
    public void internal_SetUserID(String id) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.internal_SetUserID(id);
        }
    }

    @Override
    public void setUserID(String id) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.setUserID(id);
        }
    }
}
