/*
 * Builds the app-tracking object from a JSON config and hands it back at once as a queuing
 * wrapper. The real implementation is built on a separate thread: straight from the given config
 * when the event bus is disconnected or config updates are disabled, or otherwise each time the
 * config event handler invokes the reconfigure callback with a newer config. Each build creates a
 * Singular-backed and a Firebase-backed tracker and combines them in an AppTrackingImpl. That
 * AppTrackingImpl shares a list of privacy-status handlers that createSingular fills, and the
 * queuing wrapper is then delegated to it.
 */
package csdk.gluapptracking;

import android.app.Activity;
import android.text.TextUtils;

import com.singular.sdk.Singular;

import csdk.gluapptracking.eventbus.GluAppTrackingConfigEventHandler;
import csdk.gluapptracking.eventbus.GluAppTrackingEventHandler;
import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.impl.AppTrackingImpl;
import csdk.gluapptracking.impl.DummyAppTracking;
import csdk.gluapptracking.impl.GluFirebase;
import csdk.gluapptracking.impl.GluSingular;
import csdk.gluapptracking.impl.QueuingAppTracking;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.IAction1;
import csdk.gluapptracking.util.IAction3;
import csdk.gluapptracking.util.JsonUtil;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class GluAppTrackingFactory {

  private final YLogger mLog = YLoggerFactory.getLogger(getClass());

  /**
   * Passed on to the Singular tracker and to AppTrackingImpl on every build.
   */
  private final Activity mActivity;

  public GluAppTrackingFactory(Activity activity) {

    Common.require(activity != null, "activity == null");

    mActivity = activity;

    YLoggers.sdkVersion(mLog, "GluAppTracking", "4.5.0-dfb6127");
  }

  /**
   * Create AppTracking instance.
   * <p>
   * Returns instantly with a queuing impl.
   * The actual impl is created on a background thread once the config is available
   * (either requested over the event bus or taken from the given jsonConfig),
   * and the queuing impl is then delegated to it.
   */
  public IGluAppTracking createAppTracking(
          final String jsonConfig,
          final Map<String, Object> runtimeConfig) {

    final QueuingAppTracking ret = new QueuingAppTracking();
    // Called by the config event handler with a config string that shadows the outer arguments;
    // each call parses it on a fresh thread and delegates the same ret to a newly built
    // implementation, so callers keep a single stable reference.
    final IAction3<String, String, Map<String, Object>> reconfigure = new IAction3<String, String, Map<String, Object>>() {

      @Override
      public void apply(
              final String jsonConfig,
              final String source,
              final Map<String, Object> runtimeConfig) {

        mLog.d("CONFIG.RECONFIGURE", "sdk", "gluAppTracking", "source",
                source != null ? source.toUpperCase(Locale.US) : null);

        new Thread() {
          @Override public void run() {
            Map<String, Object> map;
            try {
              // A parse failure is rethrown on this new thread, so it never reaches the caller of
              // createAppTracking.
              map = JsonUtil.parseJsonObject(jsonConfig);
            } catch (JSONException e) {
              throw Common.propagate(e);
            }

            doCreateQueuingAppTracking(ret, map, runtimeConfig);
          }
        }.start();
      }
    };

    // first, parse the given jsonConfig
    final Map<String, Object> config;
    final String configJson;
    try {
      // Unlike the reconfigure path, this parse runs on the caller's thread, so a malformed
      // initial config fails createAppTracking itself; configJson is the re-serialized form handed
      // to the subscription.
      config = JsonUtil.parseJsonObject(jsonConfig);
      configJson = JsonUtil.toJson(config);

    } catch (JSONException e) {
      throw Common.propagate(e);
    }

    final boolean configUpdateDisabled = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.configUpdate", false);
    // Seconds are converted to milliseconds, for example 2.5 gives 2500 and the default 5.0 gives
    // 5000.
    final long timeoutMillis = (long) (ConfigUtil.getDouble(config, "csdk.gluAppTracking.configUpdate.timeoutInSec", 5.0) * 1000.0);

    final GluEventBus eventBus = eventBus(config);

    // With a connected bus and updates allowed, no build starts here; the first build waits until
    // the handler delivers a config through reconfigure, within timeoutMillis as passed to
    // requestConfig.
    if (eventBus.isConnected() && !configUpdateDisabled) {
      // Subscribe to any possible next config
      GluAppTrackingConfigEventHandler
              .subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, reconfigure, configJson, runtimeConfig)
              .requestConfig(timeoutMillis);
    } else {
      mLog.d("CONFIG.RECONFIGURE", "sdk", "gluAppTracking", "source", "APP-NO-EB");

      new Thread() {
        @Override public void run() {
          doCreateQueuingAppTracking(ret, config, runtimeConfig);
        }
      }.start();
    }

    // always return "ret" instance, implementation instance will be created/replaced later
    return ret;
  }

  /**
   * If building throws a RuntimeException, the queuing wrapper is destroyed before the error is
   * rethrown on the building thread.
   */
  private void doCreateQueuingAppTracking(
          final QueuingAppTracking appTracking,             // notice, must be not nulled!
          final Map<String, Object> config,
          final Map<String, Object> runtimeConfig) {

    try {
      appTracking.delegateTo(doCreateAppTracking(config, runtimeConfig));
    }
    catch (RuntimeException e) {
      appTracking.destroy();
      throw Common.propagate(e);
    }
  }

  private IGluAppTracking doCreateAppTracking(
          final Map<String, Object> config,
          final Map<String, Object> runtimeConfig) {

    // A disabled SDK still yields a working no-op object, so the queuing wrapper always has
    // something to delegate to.
    if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAppTracking")) {
      YLoggers.sdkConfiguration(mLog, "gluAppTracking", "enabled", false);
      return new DummyAppTracking();
    }

    // debug.all falls back to build.development when absent, so a development build turns on debug
    // logging by default.
    final boolean debugAll = ConfigUtil.getBoolean(configSdk(config), "debug.all", ConfigUtil.getBoolean(config, "build.development"));
    final boolean disabledCustomPrivacyFlags = ConfigUtil.getBoolean(configSdk(config), "disabled.customPrivacyFlags", false);
    final boolean initialGdprApplies = ConfigUtil.getBoolean(configSdk(config), "debug.gdprApplies", false);
    final boolean initialGdprConsent = ConfigUtil.getBoolean(configSdk(config), "debug.hasConsent", false);
    // Filled by createSingular and given to AppTrackingImpl, which holds the same list instance so
    // the Singular privacy handler receives status updates.
    final List<IAction1<PrivacyStatus>> privacyStatusUpdateHandlers = new ArrayList<>();
    // Only GDPR applicability and consent come from debug flags; the other five fields start
    // false.
    final PrivacyStatus initialStatus = new PrivacyStatus(initialGdprApplies, initialGdprConsent, false, false, false, false, false);
    final GluEventBus eventbus = eventBus(config);
    final IGluAppTracking singularAppTracking = createSingular(mActivity, config, debugAll, initialStatus, privacyStatusUpdateHandlers, eventbus, runtimeConfig);
    final IGluAppTracking firebaseAppTracking = createFirebase(config);

    final Map<String, IGluAppTracking> appTrackingMap = Common.createMap();

    putIfNotNull(appTrackingMap, "singular", singularAppTracking);
    putIfNotNull(appTrackingMap, "firebase", firebaseAppTracking);

    final AppTrackingImpl ret = new AppTrackingImpl(mActivity, appTrackingMap, privacyStatusUpdateHandlers, disabledCustomPrivacyFlags);
    // init receives the event-bus subscription made for this same instance, so it runs only after
    // construction.
    ret.init(GluAppTrackingEventHandler.subscribe(eventbus, GluEventBus.GLOBAL_TOKEN, ret));

    return ret;
  }

  /**
   * The shared bus is used unless the disabled.eventBus flag is true; with the disconnected bus,
   * isConnected() gates off config updates and revenue event handling.
   */
  private static GluEventBus eventBus(final Map<String, Object> config) {
    return !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.eventBus", false)
            ? GluEventBus.SHARED
            : GluEventBus.DISCONNECTED;
  }

  /**
   * Nested lookup under "csdk.gluAppTracking"; other settings are read as flat dotted keys on the
   * top-level config.
   */
  private static Map<String, Object> configSdk(final Map<String, Object> config) {
    return ConfigUtil.getMap(config, "csdk.gluAppTracking");
  }

  private static Map<String, Object> configDisabled(final Map<String, Object> config) {
    return ConfigUtil.getMap(configSdk(config), "disabled");
  }

  private static void putIfNotNull(
          final Map<String, IGluAppTracking> target,
          final String sdkName,
          final IGluAppTracking sdkInstance) {

    if (sdkInstance != null) {
      target.put(sdkName, sdkInstance);
    }
  }

  private IGluAppTracking createFirebase(final Map<String, Object> config) {

    final List<Object> firebaseEventExclusionList = ConfigUtil.getList(config, "csdk.gluAppTracking.firebase.eventExclusionList");

    return new GluFirebase(firebaseEventExclusionList);
  }

  private IGluAppTracking createSingular(
          final Activity activity,
          final Map<String, Object> config,
          final boolean debug,
          final PrivacyStatus initialPrivacyStatus,
          final List<IAction1<PrivacyStatus>> privacyStatusUpdateHandlers,
          final GluEventBus eventbus,
          final Map<String, Object> runtimeConfig) {

    final Map<String, Object> disabledMap = configDisabled(config);
    final boolean sendRevID = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.singular.sendRevID", false);
    final String singularApiKey = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.apiKey");
    final String singularApiSecret = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.apiSecret");
    final String notificationService = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.notificationService");
    final List<Object> eventExclusionList = ConfigUtil.getList(config, "csdk.gluAppTracking.singular.eventExclusionList");
    // These "disabled" flags default to true, so ad, zero, IAP, web-store, offer-wall and USD
    // revenue tracking stay off unless the config sets the flag to false.
    final boolean disabledTrackAdRevenue = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackAdRevenue", true);
    final boolean trackAdRevenue = !disabledTrackAdRevenue;
    final boolean trackZeroRevenue = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackZeroRevenue", true);
    final boolean disabledPreventUserId = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.sendUserID", false);
    final boolean sendUserId = !disabledPreventUserId;
    final boolean disabledSetUIDFromRTConf = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.setUIDFromRTConf", false);

    final String singularIapReceiptEnv = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.iapValidation.receiptEnvironment", "PROD");
    final String singularIapValidationEndpoint = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.iapValidation.endpoint", "https://iap-validation.example/gvs");
    final boolean disabledTrackIapRevenue = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackIapRevenue", true);
    final boolean trackIapRevenue = !disabledTrackIapRevenue;
    final boolean trackWebStoreRevenue = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackWebStoreRevenue", true);
    final boolean trackOfferWallRevenue = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackOfferWallRevenue", true);
    final boolean reportRevenueInUsd = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.reportRevenueInUSD", true);
    final boolean useLimitedDataSharing = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.useLimitedDataSharing", false);

    // Passed on as the raw value of a "disabled" key, defaulting to true, without inversion.
    final boolean appIdForFbAflt = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.shouldPassFBAppId", true);

    // Stays empty when setUIDFromRTConf is disabled; otherwise it comes from runtimeConfig, and an
    // empty value only logs a warning.
    String userIdentifier = "";
    if (!disabledSetUIDFromRTConf) {
      userIdentifier = ConfigUtil.getString(runtimeConfig, "userIdentifier", "");
      if (TextUtils.isEmpty(userIdentifier)) {
        mLog.w("SINGULAR.INIT", null, null, "Missing 'userIdentifier' in runtime config. Singular will be initialized with empty userID", true);
      }
    }
    // True only when sendUserID is disabled and sendRevID is true, for example disabled=true with
    // sendRevID=false gives false.
    boolean shouldPreventUserId = disabledPreventUserId ? sendRevID : false;
    // Targeted Marketing Stops Tracking
    final boolean enableTargetedMarketingStopsTracking = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.eaTargetedMarketingStopsTracking", false);

    // Checked before the key validation below, so a disabled Singular never throws over missing
    // keys.
    if (ConfigUtil.getBoolean(disabledMap, "singular")) {
      YLoggers.sdkConfiguration(mLog, "singular", "l", "gluAppTracking", "enabled", false);
      return new DummyAppTracking();
    }
    // These exceptions reach doCreateQueuingAppTracking, which destroys the queuing wrapper.
    if (TextUtils.isEmpty(singularApiKey)) {
      throw new IllegalArgumentException("Singular API key is null or empty.");
    }
    if (TextUtils.isEmpty(singularApiSecret)) {
      throw new IllegalArgumentException("Singular API secret is null or empty.");
    }
    if (TextUtils.isEmpty(notificationService)) {
      throw new IllegalArgumentException("Notification service is null or empty.");
    }
    GluSingular ret = new GluSingular(activity, singularApiKey, singularApiSecret, debug,
            shouldPreventUserId, notificationService, eventExclusionList, trackAdRevenue, trackZeroRevenue, sendUserId, userIdentifier,
            singularIapReceiptEnv, singularIapValidationEndpoint, trackIapRevenue, trackWebStoreRevenue, trackOfferWallRevenue, reportRevenueInUsd, useLimitedDataSharing, appIdForFbAflt);
    YLoggers.sdkConfiguration(mLog, "singular", "l", "gluAppTracking", "enabled", true);
    // Later limitDataSharing calls override earlier ones: an under-age user with limited sharing
    // first sets it true, then GDPR with consent sets it false, then CCPA with optOut true sets it
    // true again, so the last rule that applies wins.
    privacyStatusUpdateHandlers.add(new IAction1<PrivacyStatus>() {
      @Override
      public void apply(PrivacyStatus status) {
        boolean isTargetedMarketingEnabled = true;

        // When the feature is turned off, targeted marketing counts as enabled and only age flags
        // can restrict tracking.
        if (enableTargetedMarketingStopsTracking) {
          isTargetedMarketingEnabled = status.eaTargetedMarketing;
        }

        if (status.underAgeUser || status.teen || !isTargetedMarketingEnabled) {
          // With limited sharing enabled, tracking is resumed but limited instead of stopped
          // entirely.
          if (useLimitedDataSharing) {
            if (Singular.isAllTrackingStopped()) Singular.resumeAllTracking();
            Singular.limitDataSharing(true);
          } else {
            Singular.stopAllTracking();
          }
        } else {
          if (Singular.isAllTrackingStopped()) Singular.resumeAllTracking();
          if (useLimitedDataSharing) {
            Singular.limitDataSharing(false);
          }
        }
        if (status.gdprApplies) {
          Singular.limitDataSharing(!status.hasConsent);
          if (status.hasConsent) {
            Singular.trackingOptIn();
          }
        }
        if (debug) {
          mLog.d("SINGULAR.PRIVACY.GDPR", null, null, "gdprApplies", status.gdprApplies);
          mLog.d("SINGULAR.PRIVACY.GDPR", null, null, "limitDataSharing", Singular.getLimitDataSharing());
        }

        if(status.ccpaApplies) {
          Singular.limitDataSharing(status.ccpaOptOut);
        }

        if (debug) {
          mLog.d("SINGULAR.PRIVACY.CCPA", null, null, "ccpaApplies", status.ccpaApplies);
          mLog.d("SINGULAR.PRIVACY.CCPA", null, null, "limitDataSharing", Singular.getLimitDataSharing());
        }

      }
    });

    // Revenue listeners are attached only when that tracking is enabled and the bus is connected.
    if (!disabledTrackAdRevenue && eventbus.isConnected()) {
      ret.handleAdRevenueEvents(eventbus);
    }

    if (!disabledTrackIapRevenue && eventbus.isConnected()) {
      ret.handleIAPEvents(eventbus);
    }


    return ret;

  }
}
