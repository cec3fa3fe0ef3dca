/*
 * Turns tracking calls into Firebase event publications through the internal callback. The revenue
 * methods build a parameter map and pass it to logEvent. logEvent drops any event name found in
 * the exclusion list and otherwise calls publishFirebaseEvent on the callback. init must run
 * before any logging call, because mCallback stays null until then. Lifecycle, identity, property
 * and privacy methods do nothing.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.List;
import java.util.Map;

public class GluFirebase implements IGluAppTracking, IGluAppTrackingInternal {
    private final YLogger mLog =
            YLoggerFactory.getLogger(getClass());

    /**
     * The list holds Objects that excludeEvent casts to String, so a non-String element would
     * throw ClassCastException. A null list excludes nothing.
     */
    private final List<Object> mEventExclusionList;

    /**
     * Set by init, and logEvent depends on it being set.
     */
    private IAppTrackingInternalCallback mCallback;

    public GluFirebase(final List<Object> eventExclusionList) {
        mEventExclusionList = eventExclusionList;
    }

    @Override
    public void init(
            IAppTrackingInternalCallback callback
    ) {
        mCallback = callback;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void trackRevenue(String currency, double price, final Map<String, Object> data) {
        YLoggers.method(mLog, currency, price, data);

        final Map<String, Object> parameters =
                Common.createMap();

        // The fixed keys are written first and existing keys are skipped, so data cannot override
        // them. For example, data {value: 5, item: "x"} adds only item.
        parameters.put("currency", currency);
        parameters.put("value", price);

        if (data != null) {
            for (String key : data.keySet()) {
                if (!parameters.containsKey(key)) {
                    parameters.put(key, data.get(key));
                }
            }
        }
        // The event goes through logEvent, so the exclusion list applies to "purchase" as well.
        logEvent("purchase", parameters);
    }

    @Override
    public void trackRevenueInUsd(String sku, double price, final Map<String, Object> data) {
        YLoggers.method(mLog, sku, price, data);

        final Map<String, Object> parameters =
                Common.createMap();

        parameters.put("price", price);
        // A null sku is recorded as "anonymous".
        parameters.put("sku", sku == null ? "anonymous" : sku);

        if (data != null) {
            for (String key : data.keySet()) {
                if (!parameters.containsKey(key)) {
                    parameters.put(key, data.get(key));
                }
            }
        }
        // This is published as an event named "trackRevenue" and is subject to the exclusion list.
        logEvent("trackRevenue", parameters);
    }

    /**
     * This overload publishes nothing.
     */
    @Override
    public void trackRevenue(String sku, String localizedCurrencyCode, final Map<String, Object> data) {

    }

    @Override
    public void internal_trackRevenue(String sku, String localizedCurrencyCode, double localizedPrice, double price, final Map<String, Object> data) {
        // Only the USD price is forwarded, and the localized currency and price are dropped.
        trackRevenueInUsd(sku, price, data);
    }

    @Override
    public void logEvent(String eventName) {
        // The check runs before logging, so excluded events are neither logged nor published.
        if (excludeEvent(eventName)) return;
        YLoggers.method(mLog, eventName);
        // A null params map is passed for events that carry no parameters.
        mCallback.publishFirebaseEvent(eventName, null);
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> data) {
        if (excludeEvent(eventName)) return;
        YLoggers.method(mLog, eventName, data);
        mCallback.publishFirebaseEvent(eventName, data);
    }

    // Returns true if the event name is in the exclusion list and must not be forwarded
    private boolean excludeEvent(String eventName) {
        if (mEventExclusionList != null) {
            int size = mEventExclusionList.size();
            for (int i = 0; i < size; i++) {
                // equals is called on the list element, so a null eventName matches no element.
                if (((String) mEventExclusionList.get(i)).equals(eventName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void internal_SetRevID(String revID) {
    }

    @Override
    public void setUserID(String id) {

    }

    @Override
    public void setPushToken(String token) {

    }

    @Override
    public void setGlobalProperty(String key, String value, boolean overrideExisting) {

    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {

    }

    @Override
    public void setAppTrackingListener(IAppTrackingListener listener) {

    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {

    }

    @Override
    public void internal_logAdRevenueInUSD(double rev) {

    }

    @Override
    public void internal_SetUserID(String id) {
    }
}
