/*
 * Collects package, locale, carrier, OS, device and ABI facts into a key-value map for analytics,
 * and offers separate lookups for the Android ID, the advertising ID and an estimated boot time.
 * buildDefault fills a map under the public S_ keys and returns a copy from cleanEmpty without
 * null values, so callers never get a key mapped to null. The ID lookups log failures and return
 * null instead of throwing. Every method is static and the constructor is private, so the class is
 * never instantiated.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.YLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyticsData {

    /**
     * Map keys shared with the factory. buildDefault puts only some of them; S_USER_ID,
     * S_DEVICE_TIER, S_PRE_INIT_TIME and others are never put here, and the factory reads
     * S_PRE_INIT_TIME from the caller's runtime config.
     */
    public static final String S_APPLICATION_VERSION = "applicationVersion";
    public static final String S_APPLICATION_VERSION_CODE = "applicationVersionCode";

    public static final String S_LOCALE_COUNTRY_CODE = "localeCountryCode";
    public static final String S_LOCALE_LANGUAGE_CODE = "localeLanguageCode";

    public static final String S_CARRIER_NAME = "carrierName";
    public static final String S_OS_VERSION = "osVersion";
    public static final String S_DEVICE_MODEL = "deviceModel";
    public static final String S_DEVICE_MANUFACTURER = "deviceManufacturer";
    public static final String S_DEVICE_NAME = "deviceName";

    public static final String S_LONG_SDK_VERSION = "longSdkVersion";
    public static final String S_SDK_VERSION = "sdkVersion";
    public static final String S_SUPPORTED_ABIS = "supportedABIs";
    public static final String S_USER_ID = "userIdentifier";
    public static final String S_DEVICE_TIER = "deviceTier";
    public static final String S_DEVICE_TIER_FALLBACK = "deviceTierFallback";
    public static final String S_CPU_CORE_COUNT = "cpuCoreCount";
    public static final String S_GPU_VENDOR = "gpuDeviceVendor";
    public static final String S_GPU_RENDERER = "gpuDeviceName";
    public static final String S_UNITY_VERSION = "unityVer";
    public static final String S_PRE_INIT_TIME = "preInitTime";

    private static final YLogger sLog = YLogger.create(AnalyticsData.class);

    private AnalyticsData() {
    }

    /**
     * Fills a fresh map in a fixed order. Optional facts that fail are left out rather than
     * stopping the build, and the map is filtered through cleanEmpty before return.
     */
    public static Map<String, Object> buildDefault(Context context) {
        final Map<String, Object> ret = CollectionUtil.createMap();

        // If the package lookup throws NameNotFoundException, both version keys are missing from
        // the result and the remaining facts are still collected.
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ret.put(S_APPLICATION_VERSION, packageInfo.versionName);
            ret.put(S_APPLICATION_VERSION_CODE, Common.packageVersionCode(context));
        } catch (PackageManager.NameNotFoundException e) {
            sLog.e("BUILD_ANALYTICS_DATA.ERROR", "m", "no package version", "e", e);
        }

        ret.put(S_LOCALE_COUNTRY_CODE, Locale.getDefault().getCountry());
        ret.put(S_LOCALE_LANGUAGE_CODE, Locale.getDefault().getLanguage());

        // getSystemService can return null on devices without telephony, in which case the carrier
        // key is omitted entirely.
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            ret.put(S_CARRIER_NAME, telephonyManager.getNetworkOperatorName());
        }
        ret.put(S_OS_VERSION, Build.VERSION.RELEASE);
        ret.put(S_DEVICE_MODEL, Build.MODEL);
        ret.put(S_DEVICE_MANUFACTURER, Build.MANUFACTURER);
        ret.put(S_DEVICE_NAME, Build.PRODUCT);
        ret.put(S_LONG_SDK_VERSION, "7.2.0-847deed");

        // Keeps only the leading run of digits and dots, so "7.2.0-847deed" yields "7.2.0"; if
        // nothing matches, the sdkVersion key is simply absent.
        final Matcher matcher = Pattern.compile("^[\\d\\.]+").matcher("7.2.0-847deed");
        if (matcher.find()) {
            ret.put(S_SDK_VERSION, matcher.group());
        }

        ret.put(S_SUPPORTED_ABIS, abis21());

        return cleanEmpty(ret);
    }

    /**
     * Any exception from the settings lookup is logged and turned into null, so callers must
     * handle a null ID.
     */
    public static String getAndroidId(Context context) {
        String ret;
        try {
            ret = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            sLog.e("BUILD_ANALYTICS_DATA.ERROR", "m", "no Android ID", "e", e);
            ret = null;
        }
        return ret;
    }

    /**
     * Immutable pair of the advertising ID and the limit-ad-tracking flag, copied out of the Play
     * services result.
     */
    public static class AdvertisingIdInfo {
        public final String advertisingId;
        public final boolean adTrackingLimited;

        public AdvertisingIdInfo(String advertisingId, boolean adTrackingLimited) {
            this.advertisingId = advertisingId;
            this.adTrackingLimited = adTrackingLimited;
        }
    }

    /**
     * Returns null either when the gate fails or when the Play services call throws; that call
     * blocks and refuses to run on the main thread, and such failures land in the catch below.
     */
    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) {
        if (!hasGooglePlayServices()) {
            return null;
        }

        try {
            // The lookup duration is measured in nanoseconds and only logged; it does not affect
            // the result.
            long delta = System.nanoTime();
            final AdvertisingIdClient.Info gadInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            delta = System.nanoTime() - delta;
            sLog.i("getAdvertisingIdInfo.timer", "delta", delta);
            return new AdvertisingIdInfo(gadInfo.getId(), gadInfo.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            sLog.i("getAdvertisingIdInfo.exception", "e", e);
            return null;
        }
    }

    private static boolean hasGooglePlayServices() {
        return true;
    }

    /**
     * get best guess of seconds since epoch when device was booted.
     * Also writes the current time and the uptime, in seconds, into dbgOut[0] and dbgOut[1].
     */
    public static long getDeviceBootTimeSec(Long[] dbgOut) {
        // dbgOut must be non-null with length at least 2, or the writes throw. Both clocks are
        // truncated to whole seconds, e.g. now 5000 s and uptime 1200 s give 3800. elapsedRealtime
        // keeps counting in deep sleep, but a change to the wall clock shifts the estimate.
        long nowSec = System.currentTimeMillis() / 1000;
        long uptime = SystemClock.elapsedRealtime() / 1000L;

        dbgOut[0] = nowSec;
        dbgOut[1] = uptime;

        return nowSec - uptime;
    }

    /**
     * Copies into a new map, dropping only entries whose value is null; empty strings and empty
     * lists are kept.
     */
    private static Map<String, Object> cleanEmpty(Map<String, Object> ret) {
        final Map<String, Object> retCopy = CollectionUtil.createMap();
        for (Map.Entry<String, Object> e : ret.entrySet()) {
            if (e.getValue() != null) {
                retCopy.put(e.getKey(), e.getValue());
            }
        }
        return retCopy;
    }

    /**
     * Build.SUPPORTED_ABIS may be null, which becomes an empty list; otherwise the result is a
     * fixed-size list view backed by the array.
     */
    private static List<String> abis21() {
        final String[] abis = Build.SUPPORTED_ABIS;
        if (abis == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(abis);
    }

    private static List<String> abis4() {
        final List<String> ret = new ArrayList<String>();

        if (Build.CPU_ABI != null) {
            ret.add(Build.CPU_ABI);
        }

        if (Build.CPU_ABI2 != null) {
            ret.add(Build.CPU_ABI2);
        }

        return ret;
    }
}
