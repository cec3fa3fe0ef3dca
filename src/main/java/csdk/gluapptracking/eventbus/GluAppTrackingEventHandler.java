/*
 * Connects an event bus to an IGluAppTracking instance in both directions. The static subscribe
 * method builds the handler and registers it on the SDK command channel and the lifecycle channel.
 * It stores the returned token, which every later publish and the final unsubscribe use, so
 * subscribe must finish before any callback method publishes. Incoming events go through
 * handleEvent, which reads the payload map by key and calls the matching tracking method. The
 * outgoing callbacks copy their arguments into a fresh map and publish it on an event channel.
 */
package csdk.gluapptracking.eventbus;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;

import java.util.Arrays;
import java.util.Map;

public class GluAppTrackingEventHandler implements GluEventBus.IEventHandler, IAppTrackingInternalCallback {


    /**
     * Passed to the bus as this handler's ID when subscribing.
     */
    private static final String ID_HANDLER =
            "@csdk.gluAppTracking";

    /**
     * Commands on this channel are turned into calls on the tracking object by handleEvent.
     */
    private static final String CHANNEL_SDK =
            "#csdk.gluAppTracking";

    /**
     * Outgoing channel for the callback publications; it is not one of the channels passed to
     * subscribe.
     */
    private static final String CHANNEL_SDK_EVT =
            "#csdk.gluAppTracking.evt";

    /**
     * handleEvent moves purchase-validation and ad-revenue events onto this channel and publishes
     * them again.
     */
    private static final String CHANNEL_SINGULAR_EVT =
            "#csdk.gluAppTracking.singular.evt";

    private static final String CHANNEL_LIFECYCLE_EVT =
            "#lifecycle.evt";

    private final GluEventBus mEventBus;
    private final IGluAppTracking mAppTracking;

    /**
     * Token returned by eventBus.subscribe; it is null until subscribe assigns it, and is then
     * used as the publisher identity and for unsubscribe.
     */
    private Object mToken;

    /**
     * Private, so instances come only from subscribe, which also sets the token.
     */
    private GluAppTrackingEventHandler(
            GluEventBus eventBus,
            IGluAppTracking appTracking) {
        mEventBus = eventBus;
        mAppTracking = appTracking;
    }

    public static GluAppTrackingEventHandler subscribe(
            GluEventBus eventBus,
            Object subscriberToken,
            IGluAppTracking appTracking
    ) {
        final GluAppTrackingEventHandler handler = new GluAppTrackingEventHandler(
                eventBus,
                appTracking);

        // The token can only be assigned after construction, because the bus needs the handler
        // instance to subscribe it.
        handler.mToken = eventBus.subscribe(
                subscriberToken,
                ID_HANDLER,
                Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE_EVT),
                handler);

        return handler;
    }

    @Override
    public void onInit(String version) {
        final Map<String, Object> data =
                Common.createMap();

        data.put("name", "GluAppTracking");
        data.put("version", version);

        // The source ID is null, and the payload carries the SDK name and the given version.
        mEventBus.publish(
                mToken,
                new GluEventBus.Event(
                        "#sdk.evt",
                        "initialized",
                        null,
                        data));
    }

    @Override
    public void onDestroy() {
        final Map<String, Object> data =
                Common.createMap();

        data.put("name", "GluAppTracking");

        mEventBus.publish(
                mToken,
                new GluEventBus.Event(
                        "#sdk.evt",
                        "destroyed",
                        null,
                        data));

        // Unsubscribing comes after the publish, so the destroyed notice is still sent under a
        // registered token.
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(
            GluEventBus eventBus,
            Object subscriberToken,
            String sourceID,
            GluEventBus.Event evt
    ) {
        final Map<String, Object> data = evt.data;


        // Calling equals on the constant means a null channel falls through both branches instead
        // of throwing.
        if (CHANNEL_SDK.equals(evt.channel)) {
            // A switch on a String throws NullPointerException if evt.action is null.
            switch (evt.action) {
                case "setPushToken":
                    mAppTracking.setPushToken(
                            ConfigUtil.getString(data, "val"));
                    break;

                case "setRevID":
                    mAppTracking.internal_SetRevID(
                            ConfigUtil.getString(data, "revID"));
                    break;

                case "destroy":
                    mAppTracking.destroy();
                    break;

                case "trackRevenueInUSD":
                    mAppTracking.trackRevenueInUsd(
                            ConfigUtil.getString(data, "sku"),
                            ConfigUtil.getDouble(data, "price"),
                            ConfigUtil.getMap(data, "data"));
                    break;

                case "trackRevenue":
                    mAppTracking.internal_trackRevenue(
                            ConfigUtil.getString(data, "sku"),
                            ConfigUtil.getString(data, "localizedCurrencyCode"),
                            ConfigUtil.getDouble(data, "localizedPrice"),
                            ConfigUtil.getDouble(data, "price"),
                            ConfigUtil.getMap(data, "data"));
                    break;

                case "logEvent":
                    mAppTracking.logEvent(
                            ConfigUtil.getString(data, "name"));
                    break;
                // Listed only so that it is accepted silently instead of reaching the default
                // branch and throwing.
                case "getAppTrackingDeviceID":
                    break;
                case "updateGDPRConsentStatus":

                    // Each flag defaults to false. Unlike setCustomProperties in AppTrackingImpl,
                    // a status is built even when some keys are absent.
                    Boolean gdprApplies = ConfigUtil.getBoolean(data, "gdprApplies", false);
                    Boolean hasConsent = ConfigUtil.getBoolean(data, "hasConsent", false);
                    Boolean ccpaApplies = ConfigUtil.getBoolean(data, "ccpaApplies", false);
                    Boolean ccpaOptOut = ConfigUtil.getBoolean(data, "ccpaOptOut", false);
                    Boolean underAgeUser = ConfigUtil.getBoolean(data, "underAgeUser", false);
                    Boolean teen = ConfigUtil.getBoolean(data, "teen", false);
                    Boolean eaTargetedMarketing = ConfigUtil.getBoolean(data, "eaTargetedMarketing", false);
                    this.mAppTracking.internal_updatePrivacyStatus(new PrivacyStatus(gdprApplies, hasConsent, ccpaApplies, ccpaOptOut, underAgeUser, teen, eaTargetedMarketing));

                    break;
                case "setUserID":
                    mAppTracking.internal_SetUserID(
                            ConfigUtil.getString(data, "id"));
                    break;
                // The two actions fall through to the same branch. The received Event object
                // itself has its channel changed and is published again, not a copy.
                case "inAppPurchaseValidated":
                case "singularAdRevenueReport":
                    // Re-publish the same event on the Singular channel
                    evt.channel = CHANNEL_SINGULAR_EVT;
                    mEventBus.publish(mToken, evt);
                    break;
                case "logAdRevenueInUSD":
                    mAppTracking.internal_logAdRevenueInUSD(
                            ConfigUtil.getDouble(data, "rev"));
                    break;
                // An unknown action on the SDK channel throws back into the bus dispatch.
                default:
                    throw new UnsupportedOperationException();
            }
        } else if (CHANNEL_LIFECYCLE_EVT.equals(evt.channel)) {
            // Unknown lifecycle actions are ignored, unlike on the SDK channel.
            switch (evt.action) {
                case "resume":
                    mAppTracking.onResume();
                    break;

                case "pause":
                    mAppTracking.onPause();
                    break;

                // A destroy on either channel destroys the tracking object.
                case "destroy":
                    mAppTracking.destroy();
                    break;
            }
        }
    }

    @Override
    public void publishPushToken(String pushToken) {
        final Map<String, Object> payload =
                Common.createMap();

        payload.put(
                "pushToken",
                pushToken);

        mEventBus.publish(
                mToken,
                new GluEventBus.Event(
                        CHANNEL_SDK_EVT,
                        "publishPushToken",
                        null,
                        payload));
    }

    @Override
    public void publishFirebaseEvent(String eventName, Map<String, Object> params) {
        final Map<String, Object> payload =
                Common.createMap();

        payload.put(
                "eventName",
                eventName);

        // The params are merged after eventName, so a params key "eventName" overwrites the name.
        // For example, eventName "a" with params {eventName: "b"} publishes "b".
        if (params != null) {
            payload.putAll(params);
        }

        mEventBus.publish(
                mToken,
                new GluEventBus.Event(
                        CHANNEL_SDK_EVT,
                        "logFirebaseEvent",
                        null,
                        payload));
    }

    @Override
    public void publishValidateInAppPurchase(Map<String, Object> params) {
        final Map<String, Object> payload =
                Common.createMap();

        // The entries are copied into a new map, so the caller's map is not the object that gets
        // published.
        if (params != null) {
            payload.putAll(params);
        }


        mEventBus.publish(
                mToken,
                new GluEventBus.Event(
                        CHANNEL_SDK_EVT,
                        "validateInAppPurchase",
                        null,
                        payload));
    }

    @Override
    public void publishRevenueReportingStatusUpdated(Map<String, Object> params) {
        final Map<String, Object> payload =
                Common.createMap();

        // A null params publishes an empty payload.
        if (params != null) {
            payload.putAll(params);
        }

        mEventBus.publish(
                mToken,
                new GluEventBus.Event(
                        CHANNEL_SDK_EVT,
                        "revenueReportingStatusUpdated",
                        null,
                        payload));
    }
}
