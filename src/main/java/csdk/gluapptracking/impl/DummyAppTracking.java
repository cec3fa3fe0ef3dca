/*
 * No-op tracker that implements both the public and the internal interface. Every method returns
 * without doing anything and keeps no state. It therefore satisfies the cast that
 * AppTrackingImpl.init applies to each handler and can fill a handler slot where nothing should be
 * tracked.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

import java.util.Map;

public class DummyAppTracking implements IGluAppTracking, IGluAppTrackingInternal {


    /**
     * The callback is discarded, so this class never publishes anything on the bus.
     */
    @Override
    public void init(IAppTrackingInternalCallback callback) {

    }

    /**
     * There is no state to release.
     */
    @Override
    public void destroy() {

    }

    @Override
    public void trackRevenue(String sku, double revenue, Map<String, Object> data) {

    }

    @Override
    public void trackRevenueInUsd(String sku, double price, Map<String, Object> data) {

    }

    @Override
    public void trackRevenue(String sku, String localizedCurrencyCode, Map<String, Object> data) {

    }

    /**
     * Every argument, including both prices, is ignored.
     */
    @Override
    public void internal_trackRevenue(String sku, String localizedCurrencyCode, double localizedPrice, double price, Map<String, Object> data) {

    }

    @Override
    public void logEvent(String eventName) {

    }

    @Override
    public void logEvent(String eventName, Map<String, Object> data) {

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

    /**
     * Privacy status changes have no effect here.
     */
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
