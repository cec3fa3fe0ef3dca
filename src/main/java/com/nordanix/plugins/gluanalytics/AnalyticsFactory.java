/*
 * Builds the Analytics facade from a JSON config string plus a runtime map. It parses the config
 * and, if analytics is disabled, returns a backend-less instance; otherwise it assembles a
 * GluAnalytics backend (Kinesis streams, Cognito credentials, performance sampler, optional cache
 * service) and, when configured, a SharedPreferences backend. The resulting Analytics gets an
 * event handler subscribed on the chosen GluEventBus, has init called, and then runs firebase
 * initialization either at once with the app config or later when a config request over the bus
 * answers. All GluAnalytics instances share two static Loopers, one for the main stream and one
 * for the player profile stream.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.eventbus.ConfigGetterEventHandler;
import com.nordanix.plugins.gluanalytics.eventbus.GluAnalyticsEventHandler;
import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.DummyEventBus;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.IAction2;
import com.nordanix.plugins.gluanalytics.util.JsonUtil;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;

public class AnalyticsFactory {

    /**
     * SharedPreferences key holding the launch counter that decides which release launches collect
     * performance data.
     */
    private static final String SPKEY_APP_LAUNCH_TICK = "AppLaunchSampleTick";

    private final YLogger mLog = YLogger.create(getClass());

    private final Context mApplicationContext;

    /**
     * All GluAnalytics instances created by this factory use the same Looper
     */
    private static final Looper sSharedLooper = Common.createLooper("glu-analytics-" + UUID.randomUUID());

    /**
     * Player Profile Service uses its own shared Looper.
     */
    private static final Looper sSharedLooperPps = Common.createLooper("glu-analytics-pps-" + UUID.randomUUID());

    /**
     * Fails fast on a null context and keeps only the application context, so the factory never
     * holds on to an Activity.
     */
    public AnalyticsFactory(Context context) {
        Common.require(context != null, "context == null");
        mApplicationContext = context.getApplicationContext();
        mLog.i("SDK.VERSION", "n", "GluAnalytics", "v", "7.2.0-847deed");
    }

    @SuppressWarnings("unused")
    public Analytics createAnalytics(String jsonConfig, Map<String, Object> runtimeConfig) {
        // A null config is rejected; malformed JSON is rethrown unchecked through
        // Common.propagate, so callers get a runtime exception rather than a checked one.
        Common.require(jsonConfig != null, "jsonConfig can't be null.");

        final Map<String, Object> config;
        final String configJson;
        try {
            config = CollectionUtil.parseJsonObject(jsonConfig);
            configJson = JsonUtil.toJson(config);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }

        // Disabled path: no backends, a params getter that returns nulls, a callback whose methods
        // all do nothing, and firebase initialization with null config and handler. None of the
        // stores, streams or event bus subscriptions below are created.
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAnalytics")) {

            Analytics analytics = new Analytics(Collections.<IAnalytics>emptyList(), new DummyAnalyticsParametersGetters(), null, null);
            analytics.init(new IAnalyticsCallback() {
                @Override
                public void recordAnalyticsRequest(String assoc, String name, String mapKey, String fullType, String val, String op, String reqId) {
                }

                @Override
                public void setPushToken(String pushNotificationsToken) {

                }

                @Override
                public void internalTargetedAdsChanged(boolean internalTargetedAds) {

                }

                @Override
                public void onInit(String s, String source, String revID, String gaid, String androidId, String appSetId) {

                }

                @Override
                public void onUserIdChanged(String uid, String revID) {

                }

                @Override
                public void onUpdateSessionId() {

                }

                @Override
                public void onDestroy() {

                }

            });

            analytics.internal_firebaseInitialize(null, null);
            return analytics;
        }

        // StringStore is initialised only on the enabled path, before any backend is built.
        StringStore.init();

        final GluEventBus gluEventBus;
        // A disconnected bus also forces the immediate firebase initialization further down, since
        // the config request needs a connected bus.
        if (ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.eventBus", false)) {
            gluEventBus = GluEventBus.DISCONNECTED;
        } else {
            gluEventBus = GluEventBus.SHARED;
        }

        //
        // Build runtime config.
        // The caller's runtime config overrides the built defaults.
        final Map<String, Object> gluRtConfig = AnalyticsData.buildDefault(mApplicationContext);
        // The defaults are built first so that entries from runtimeConfig replace them key by key.
        CollectionUtil.putAll(gluRtConfig, runtimeConfig);

        final List<IAnalytics> analyticsList = new ArrayList<IAnalytics>();
        // The GluAnalytics backend is always first in the list; the SharedPreferences backend,
        // when enabled, is appended after it.
        final IAnalytics gluAnalytics = createGluAnalyticsImpl(config, gluRtConfig, gluEventBus);
        analyticsList.add(gluAnalytics);

        if (ConfigUtil.getBoolean(config, "csdk.gluAnalytics.sharedPreferencesAnalytics.enabled")) {
            final SharedPreferences sp = mApplicationContext.getSharedPreferences("glushared", Context.MODE_PRIVATE);
            final SharedPreferencesAnalytics spAnalytics = new SharedPreferencesAnalytics(mApplicationContext, sp);
            analyticsList.add(spAnalytics);
        }

        final IAnalyticsParametersGetter analyticsParamsGetter;
        // The params getter comes from the GluAnalytics backend when it implements the interface;
        // otherwise every getter returns null.
        if (gluAnalytics instanceof IAnalyticsParametersGetter) {
            analyticsParamsGetter = (IAnalyticsParametersGetter) gluAnalytics;
        } else {
            analyticsParamsGetter = new DummyAnalyticsParametersGetters();
        }

        final EventBus localEventBus;
        if (LocalBroadcastManagerEventBus.isSupported()) {
            localEventBus = LocalBroadcastManagerEventBus.getInstance(mApplicationContext);
        } else {
            localEventBus = DummyEventBus.INSTANCE;
        }
        final Analytics ret = new Analytics(analyticsList, analyticsParamsGetter, localEventBus, mApplicationContext);

        // The handler is subscribed before init so it is ready when Analytics starts using it as
        // its callback.
        final GluAnalyticsEventHandler eventHandler = GluAnalyticsEventHandler.subscribe(gluEventBus, GluEventBus.GLOBAL_TOKEN, ret,
                getRevSDKVersion(mApplicationContext));
        ret.init(eventHandler);

        final boolean configUpdateDisabled = ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.configUpdate", false);
        // Seconds in the config become milliseconds, truncated to a long: the default 3.0 gives
        // 3000 ms and 0.25 gives 250 ms.
        final long timeout = (long) (ConfigUtil.getDouble(config, "csdk.gluAnalytics.configUpdate.timeoutInSec", 3.) * 1000);

        // Without a connected bus, or with config updates switched off, firebase is initialised
        // straight away with the parsed app config.
        if (!gluEventBus.isConnected() || configUpdateDisabled) {
            mLog.i("CONFIG.RECONFIGURE", "sdk", "GluAnalytics", "source", "APP-NO-EB");
            ret.internal_firebaseInitialize(config, eventHandler);
        } else {
            // Runs when the config request answers. The received JSON is parsed; a null parse
            // result falls back to the app config, and malformed JSON is rethrown unchecked. The
            // source label is upper-cased with Locale.US only for logging.
            final IAction2<String, String> reconfigure = new IAction2<String, String>() {
                @Override
                public void apply(final String jsonConfig, final String source) {
                    mLog.i("CONFIG.RECONFIGURE", "sdk", "GluAnalytics", "source", source != null ? source.toUpperCase(Locale.US) : null);

                    final Map<String, Object> config2;
                    try {
                        config2 = CollectionUtil.parseJsonObject(jsonConfig);
                    } catch (JSONException e) {
                        throw Common.propagate(e);
                    }

                    if (config2 != null) {
                        ret.internal_firebaseInitialize(config2, eventHandler);
                    } else {
                        // No config received; fall back to the app config.
                        ret.internal_firebaseInitialize(config, eventHandler);
                    }
                }
            };
            // The app config is sent along as configJson, and requestConfig waits up to the
            // computed timeout.
            ConfigGetterEventHandler.subscribe(gluEventBus, GluEventBus.GLOBAL_TOKEN, reconfigure, configJson)
                    .requestConfig(timeout);
        }

        return ret;
    }

    /**
     * Create instance of GluAnalytics.
     */
    private IAnalytics createGluAnalyticsImpl(Map<String, Object> config, Map<String, Object> runtimeConfig,
                                              GluEventBus eventBus) {

        // Reads the nested "csdk.gluAnalytics" section; most keys below come from it, while the
        // disabled.* switches and build.* flags are read from the top-level config.
        final Map<String, Object> gluConfig = ConfigUtil.getMap(config, "csdk.gluAnalytics");

        final String appName = ConfigUtil.getString(gluConfig, "gluAnalytics.applicationName");
        // An empty or missing application name aborts creation.
        Common.require(!TextUtils.isEmpty(appName), "GluAnalytics applicationName can't be empty.");

        final long maxSessionCloseCount = ConfigUtil.getLong(gluConfig, "gluAnalytics.sessionLimitOrphanEvent", 3);

        final List<Object> criticalEvents = ConfigUtil.getList(gluConfig, "gluAnalytics.criticalEvents", null);

        // Each Cognito value falls back to a default when absent; only the auth role may stay
        // null, and the check below rejects any other empty field.
        final AwsProperties aws = new AwsProperties(
                ConfigUtil.getString(gluConfig, "amazonAws.cognito.accountId",
                        "<AWS_ACCOUNT_ID>"),
                ConfigUtil.getString(gluConfig, "amazonAws.cognito.identityPoolId",
                        "<COGNITO_IDENTITY_POOL_ID>"),
                ConfigUtil.getString(gluConfig, "amazonAws.cognito.unauthRoleArn",
                        "<COGNITO_UNAUTH_ROLE_ARN>"),
                // AuthRole can be null.
                ConfigUtil.getString(gluConfig, "amazonAws.cognito.authRoleArn", null),
                ConfigUtil.getString(gluConfig, "amazonAws.cognito.region", "us-east-1")
        );

        Common.require(!(TextUtils.isEmpty(aws.accountId)
                || TextUtils.isEmpty(aws.identityPoolId)
                || TextUtils.isEmpty(aws.unauthenticatedRoleArn)
                || TextUtils.isEmpty(aws.region)), "Some AWS properties are missing");

        final boolean development = ConfigUtil.getBoolean(config, "build.development");

        // The environment defaults to QA for development builds and PROD otherwise; only these two
        // names are accepted, and each picks its own default Kinesis and PPS stream names.
        final String environment = ConfigUtil.getString(gluConfig, "gluAnalytics.environment", development ? "QA" : "PROD");

        String kinesisStreamNameDefault, ppsStreamNameDefault;
        if (TextUtils.equals(environment, "PROD")) {
            kinesisStreamNameDefault = "glu_mobile_kinesis_prod";
            ppsStreamNameDefault = "revtech_pps_update_prod";

        } else if (TextUtils.equals(environment, "QA")) {
            kinesisStreamNameDefault = "glu_mobile_kinesis_qa";
            ppsStreamNameDefault = "revtech_pps_update_qa";

        } else {
            throw new IllegalArgumentException("unsupported environment: " + environment);
        }

        final String geoEndpoint = ConfigUtil.getString(gluConfig, "endpoint.geoPublish", "https://geo.analytics.example/geoservice/v2/publishdetailed");
        final String kinesisStreamName = ConfigUtil.getString(gluConfig, "amazonAws.kinesis.streamName", kinesisStreamNameDefault);
        final String sharedPreferencesName = ConfigUtil.getString(gluConfig,
                "gluAnalytics.sharedPreferencesName", "glu-analytics");
        final String kinesisDirectory = ConfigUtil.getString(gluConfig, "amazonAws.kinesis.directory", "glukinesis");
        // Megabytes become bytes: the default 5 gives 5 * 1024 * 1024 = 5,242,880. In this method
        // only the PPS stream gets this limit.
        final long kinesisDatabaseMaxSize = ConfigUtil.getLong(gluConfig, "amazonAws.kinesis.maxStorageSizeInMB", 5) * 1024 * 1024;

        final String sessionIdEndpoint = ConfigUtil.getString(gluConfig, "endpoint.sessionID",
                "https://session.analytics.example");

        // Player profile properties.
        final String ppsKinesisStreamName = ConfigUtil.getString(gluConfig, "playerProfileService.kinesisStreamName", ppsStreamNameDefault);
        final String ppsApplicationId = ConfigUtil.getString(gluConfig, "playerProfileService.applicationId", null);
        final String ppsMarketplace = ConfigUtil.getString(gluConfig, "playerProfileService.marketplace", "GooglePlay");
        final String ppsDirectory = ConfigUtil.getString(gluConfig, "playerProfileService.kinesisDirectory", "glukinesis-pps");
        final String ppsEnvironment = ConfigUtil.getString(gluConfig, "playerProfileService.environment", "PROD");
        // Read from the top-level config, not the gluAnalytics section.
        final String ppsOriginationTag = ConfigUtil.getString(config, "build.buildTag");

        final URL geoEndpointUrl;
        try {
            // A malformed geo endpoint aborts creation with IllegalArgumentException wrapping the
            // parse error.
            geoEndpointUrl = new URL(geoEndpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Failed to parse geo url", e);
        }

        // One Cognito credential source is shared by both record streams.
        final KinesisSharedCognito cognito = new KinesisSharedCognito(mApplicationContext, aws);

        // Create recorder with separate database for each.
        Common.require(!TextUtils.equals(kinesisDirectory, ppsDirectory), "Kinesis directories must be different");
        // The main stream and the PPS stream each open their own database in their own directory
        // and run on separate shared Loopers; using the same directory for both is rejected just
        // above.
        final IRecordStream recordStream = KinesisRecorderStream.create(mApplicationContext, "analytics", sSharedLooper, cognito, kinesisDirectory);
        final IRecordStream ppsRecordStream = KinesisRecorderStream.create(mApplicationContext, "pps", sSharedLooperPps, cognito, ppsDirectory);
        ppsRecordStream.setMaxStorageSize(kinesisDatabaseMaxSize);

        final IRecordStream finalPpsRecordStream;
        // PPS recording becomes a dummy stream when disabled or when no PPS application id is
        // configured; the real PPS stream object has still been created above.
        if (ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.playerProfileService", false)
                || TextUtils.isEmpty(ppsApplicationId)) {
            finalPpsRecordStream = new DummyRecorderStream();
        } else {
            finalPpsRecordStream = ppsRecordStream;
        }

        final boolean sendPenguinMTU = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.sendPenguinMTU", false);

        final boolean revIdEnabled = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.revID", false);

        final SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        // The flag counts as a fresh install until "appinstalled" is true in these preferences;
        // this method reads that key but never writes it.
        final boolean isFreshAppInstall = !sharedPreferences.getBoolean("appinstalled", false);
        final String previousVersion = sharedPreferences.getString("previousVersion","");
        final String currentVersion = ConfigUtil.getString(runtimeConfig, AnalyticsData.S_APPLICATION_VERSION);
        // An update needs both versions non-empty and different: stored "1.0" with current "1.1"
        // is an update, while a first launch with no stored value is not.
        final boolean hasAppUpdated = !TextUtils.isEmpty(previousVersion) && !TextUtils.isEmpty(currentVersion) && !currentVersion.equals(previousVersion);
        // The current version is stored on every launch, so the next launch compares against it.
        sharedPreferences.edit().putString("previousVersion", currentVersion).apply();

        final double preInitTime = ConfigUtil.getDouble(runtimeConfig, AnalyticsData.S_PRE_INIT_TIME, 0);

        final boolean performanceDisabled = ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.performance", false);
        final IPerformance perf;
        if (performanceDisabled) {
            perf = new GluPerformanceDummy();
        } else {
            // Development builds sample every 1/30 s by default and release builds every second;
            // the config can override either.
            final double defaultInterval = development ? 1. / 30. : 1.;
            final double sampleInterval = ConfigUtil.getDouble(config, "csdk.gluAnalytics.performance.sampleInterval", defaultInterval);
            final double perfTargetFrameRate = ConfigUtil.getDouble(config, "csdk.gluAnalytics.performance.targetFrameRate", 30.0);

            // Intervals by app launch should only enable in release.
            final long intervalsByAppLaunch = ConfigUtil.getLong(config, "csdk.gluAnalytics.performance.intervalByAppLaunchProdOnly", 10);
            // Release builds sample only some launches. With the default interval 10: a stored
            // tick of 0 collects and stores 1; ticks 1 to 10 are incremented and use the dummy; a
            // stored 11 exceeds 10, collects and resets to 1. That is one collecting launch out of
            // every 11.
            if (!development) {
                int appLaunchTick = sharedPreferences.getInt(SPKEY_APP_LAUNCH_TICK, 0);
                // If appLaunchTick is 0(app installed) or surpass interval, start a new collection.
                if (appLaunchTick == 0 || appLaunchTick > intervalsByAppLaunch) {
                    appLaunchTick = 1;
                    perf = new GluPerformance(mApplicationContext, sampleInterval, perfTargetFrameRate, development, preInitTime, isFreshAppInstall, hasAppUpdated);
                } else {
                    ++appLaunchTick;
                    perf = new GluPerformanceDummy();
                }
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(SPKEY_APP_LAUNCH_TICK, appLaunchTick);
                editor.apply();
            } else {
                // Development builds collect on every launch and never touch the launch tick.
                perf = new GluPerformance(mApplicationContext, sampleInterval, perfTargetFrameRate, development, preInitTime, isFreshAppInstall, hasAppUpdated);
            }
        }

        // The flag is true only when the config explicitly sets
        // "csdk.gluAnalytics.disabled.setUIDFromRTConf" to false; by default it is false.
        boolean currentUidCheckDisabled = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.setUIDFromRTConf", true);

        final CacheService cacheService;
        // The cache service is off unless "disabled.cacheService" is explicitly false; when off,
        // GluAnalytics receives null. Its timeout defaults to 1500 seconds.
        if (!ConfigUtil.getBoolean(gluConfig, "disabled.cacheService", true)) {
            final String cacheServiceEndpoint = ConfigUtil.getString(gluConfig, "endpoint.cacheService",
                    "https://cache.analytics.example/api/v1/putData");
            final long cacheServiceTimeoutInSec = ConfigUtil.getLong(gluConfig, "cacheService.timeoutInSec", 1500);
            cacheService = new CacheService(mApplicationContext.getPackageName(), cacheServiceEndpoint, cacheServiceTimeoutInSec);
        } else {
            cacheService = null;
        }

        // Tomography collection likewise stays off unless its disabled flag is explicitly false.
        final boolean collectTomographyData = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.tomography", true);
        final GluAnalytics gluAnalytics = new GluAnalytics(mApplicationContext,
                sSharedLooper, appName, environment, ppsOriginationTag, runtimeConfig,
                geoEndpointUrl, sessionIdEndpoint, sharedPreferences,
                recordStream, kinesisStreamName,
                finalPpsRecordStream, ppsKinesisStreamName, ppsApplicationId, ppsMarketplace, ppsEnvironment,
                perf, maxSessionCloseCount, revIdEnabled,  currentUidCheckDisabled,
                collectTomographyData, sendPenguinMTU, criticalEvents, cacheService, false, true);

        // Pinpoint is enabled on the same bus chosen in createAnalytics, after construction.
        gluAnalytics.enablePinpoint(eventBus);

        return gluAnalytics;
    }

    /**
     * Reads revSDKVersion from the revsdk.properties asset. A missing asset or any read error
     * gives an empty string, while a file without the property gives null; the stream is closed by
     * try-with-resources.
     */
    private static String getRevSDKVersion(Context context) {

        String ret;
        try (InputStream input = context.getAssets().open("revsdk.properties")) {
            final Properties prop = new Properties();
            prop.load(input);
            ret = prop.getProperty("revSDKVersion");
        } catch (Exception e) {
            ret = "";
        }
        return ret;
    }

    /**
     * Used both for the disabled path and when the backend does not supply parameters; every
     * getter returns null, so callers must accept null identifiers and properties.
     */
    private static class DummyAnalyticsParametersGetters implements IAnalyticsParametersGetter {
        @Override
        public String getAnalyticsDeviceIdentifier() {
            return null;
        }

        @Override
        public String getRevenueIdentifier() {
            return null;
        }

        @Override
        public String getSessionIdentifier() {
            return null;
        }

        @Override
        public String getAnalyticsApplicationName() {
            return null;
        }

        @Override
        public String getAnalyticsEnvironment() {
            return null;
        }

        @Override
        public Map<String, Object> getCustomProperties() {
            return null;
        }
    }

}
