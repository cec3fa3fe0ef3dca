/*
 * Connects native code to Android services: HTTP requests, file downloads, timers, preference
 * files, device and locale details, and consent and web-view UI. Each asynchronous call takes an
 * opaque nativeCallback handle and later hands it back through one of the native methods at the
 * end, from a new worker thread, the shared Timer thread, the Downloader's listener or the UI
 * thread. The CMP consent methods share static state: requestCMPConsentInfo caches whether a form
 * should show, and showCMPConsentForm reads that cache to skip a second info request. destroy
 * stops the timer, the downloader and lifecycle tracking.
 */
package csdk.glucentralservices.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import csdk.glucentralservices.consent.ConsentUI;
import csdk.glucentralservices.consent.IConsentListener;
import csdk.glucentralservices.devicetiers.DeviceTier;
import csdk.glucentralservices.devicetiers.DeviceTiers;
import csdk.glucentralservices.devicetiers.DeviceUtil;
import csdk.glucentralservices.kvstore.StringStore;
import csdk.glucentralservices.network.DownloadInfo;
import csdk.glucentralservices.network.Downloader;
import csdk.glucentralservices.network.NetworkResponse;
import csdk.glucentralservices.network.NetworkUtils;
import csdk.glucentralservices.webview.IWebViewListener;
import csdk.glucentralservices.webview.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/** The Android implementation for platformInfo. It acts as a bridge between
 * native code and Android OS specific calls. */
public class AndroidPlatform {

    /**
     * Application context, so the held reference is not tied to any one activity and can start
     * activities and toasts after an activity ends.
     */
    private final Context mContext;
    /**
     * Cleared by destroy; only the application-event callback checks it, so lifecycle events
     * arriving after destroy are not passed to native code.
     */
    private boolean mIsAvailable;
    /**
     * A single background thread runs every scheduleEvent task in turn; once cancelled by destroy,
     * further scheduling throws IllegalStateException.
     */
    private final Timer mTimer;
    /**
     * Created and initialised on the first download that asks for the download manager, then
     * reused.
     */
    private Downloader mDownloader;
    /**
     * Stays null until registerApplicationEvent is called.
     */
    private ActivityLifecycleCallbacks mActivityLifeCycleCallbacks;

    public AndroidPlatform(Context context) {
        mContext = context.getApplicationContext();
        mIsAvailable = true;
        mTimer = new Timer("GluCentralServices-AndroidPlatform");
        mDownloader = null;
    }

    /**
     * After this, pending timer events never fire and downloader callbacks depend on
     * Downloader.destroy; HTTP threads already running can still call back.
     */
    public void destroy() {
        // Set the flag to false so that callback can be aborted.
        mIsAvailable = false;

        if (mDownloader != null) {
            mDownloader.destroy();
        }
        mTimer.cancel();
        if (mActivityLifeCycleCallbacks != null) {
            mActivityLifeCycleCallbacks.destroy();
        }
    }

    public void registerApplicationEvent() {
        // Maps the lifecycle events to the plain strings "resume" and "pause" that native code
        // receives.
        mActivityLifeCycleCallbacks = new ActivityLifecycleCallbacks(mContext, new IAction2<String, Activity>() {
            @Override
            public void apply(String event, Activity activity) {
                if (!mIsAvailable) {
                    return;
                }

                if (ActivityLifecycleCallbacks.APPLICATION_RESUME.equals(event)) {
                    onApplicationEvent("resume");
                } else if (ActivityLifecycleCallbacks.APPLICATION_PAUSE.equals(event)) {
                    onApplicationEvent("pause");
                }
            }
        });
    }

    /** Sends an HTTP request. */
    public void sendHTTPRequest(
        String url,
        final String method,
        String[] flatHeaders,
        final String body,
        final long timeoutMS,
        final long nativeCallback) throws MalformedURLException {
        // The URL is parsed on the caller's thread, so a malformed URL throws to the caller before
        // any thread starts.
        final URL parsedUrl = new URL(url);
        final Map<String, String> headers = new HashMap<>();
        if (flatHeaders != null) {
            // flatHeaders alternates name and value and must hold an even count:
            // {"Accept","text/plain","X-Id","7"} gives two headers, and a repeated name keeps its
            // last value.
            for (int i = 0; i < flatHeaders.length; i += 2) {
                headers.put(flatHeaders[i], flatHeaders[i + 1]);
            }
        }

        // Each request gets its own thread, and onHTTPResponse is called from that thread.
        runAsync(new Runnable() {
            @Override
            public void run() {
                NetworkResponse response = NetworkUtils.sendRequest(
                    method, parsedUrl, headers, body, timeoutMS);
                onHTTPResponse(
                    nativeCallback, response.code, response.body,
                    response.responseHeaders);
            }
        });
    }

    /** Downloads a file directly to the target. */
    public void downloadFile(
        final String source,
        final String dest,
        final long timeoutMS,
        final long nativeCallback,
        boolean useDownloadManager) throws MalformedURLException {
        // Parsed up front so a bad source throws to the caller in both paths; only the
        // direct-download path uses the parsed value.
        final URL url = new URL(source);

        if (useDownloadManager) {
            if (mDownloader == null) {
                 mDownloader = new Downloader(mContext);
                 mDownloader.init();
            }

            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                @Override
                public void onDownloadComplete(boolean success, DownloadInfo downloadInfo) {
                    // The download-manager path reports only 200 or 0, not the server's status,
                    // and an empty path on failure.
                    int statusCode = success ? 200 : 0;
                    String localPath = success ? downloadInfo.destinationPath : "";
                    onDownloadResponse(nativeCallback, statusCode, localPath);
                }
            };

            mDownloader.download(source, dest, listener);
        } else {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    // The parent directory is created here; if it cannot be created, the call
                    // reports code 0 and an empty path without any network access.
                    File destFile = new File(dest);

                    // Ensure parent directories exist since this call is expected to handle
                    // creating them.
                    if (!destFile.getParentFile().exists() &&
                            !destFile.getParentFile().mkdirs()) {
                        onDownloadResponse(nativeCallback, 0, "");
                        return;
                    }

                    NetworkResponse response = NetworkUtils.downloadIntoFile(
                            url, new File(dest), timeoutMS);
                    // Only 2xx counts as success: 204 reports dest, while 404 reports the code
                    // with an empty path.
                    onDownloadResponse(
                        nativeCallback, response.code, response.code >= 200 && response.code < 300 ? dest : "");
                }
            });
        }
    }

    /** Schedules a native callback for the specified time in the future.
     * The callback may be delayed, but it will not be early. It is not appropriate
     * to use this method for time-sensitive events. */
    public void scheduleEvent(
        long nMilliSeconds,
        final long nativeCallback) {
        // Runs on the mTimer thread after the delay, so a delay of 0 fires as soon as that thread
        // is free.
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                onTimerEvent(nativeCallback);
            }
        };

        mTimer.schedule(t, nMilliSeconds);
    }

    /**
     * Get a @NonNull file path for the application private directory.
     * In most phones, the directory is not accessible to the user. Any
     * new file added to this directory can be removed when the
     * application is removed.
     */
    public String privateFilePath() {
        // Files directory of the application context, the same base that isNewInstall checks.
        return mContext.getFilesDir().toString();
    }

    /**
     * Check the private directory under the specified path provided by the sdk hosting the application exists.
     */
    public boolean checkPrivateDirectoryExists(String privateDataPath, boolean autoCreate) {
        // Returns the result of mkdirs when it creates the path, otherwise whether the path
        // exists; an existing regular file also gives true.
        File file = new File(privateDataPath);
        if (!file.exists()) {
            if (autoCreate) {
                return file.mkdirs();
            }
        }
        return file.exists();
    }

    public boolean removePrivateData(String privateDataPath) {
        File file = new File(privateDataPath);
        String[] myFiles;
        if(file.isDirectory()){
            myFiles = file.list();
            if (myFiles.length > 0) {
                for (String currentFile : myFiles) {

                }
            }
        }
        return false;
    }

    /**
     * Returns the application version, or "" if one can't be found.
     */
    public String getApplicationVersion() {
        try {
            // Looks up this app's own package with no extra flags; a missing package gives "".
            PackageInfo packageInfo = mContext.getPackageManager().
                getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getApplicationID() {
        return mContext.getPackageName();
    }

    /**
     * Result is flattened as name, value pairs for stored keys only: asking for {"a","b"} when
     * only "a" is stored returns {"a", value of a}.
     */
    public String[] readProperties(String fileName, String[] propertyNames) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                fileName,
                Context.MODE_PRIVATE);
        List<String> result = new ArrayList<>(propertyNames.length * 2);
        for (String property : propertyNames) {
            String value = prefs.getString(property, null);
            if (value != null) {
                result.add(property);
                result.add(value);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    public String readSharedProperty(String key) {
        // The file is always "glu-analytics". A missing key or a non-boolean value gives "".
        SharedPreferences prefs = mContext.getSharedPreferences("glu-analytics", Context.MODE_PRIVATE);
        if (!prefs.contains(key))
        {
            return "";
        }
        try {
            Boolean value = prefs.getBoolean(key, false);
            return value ? "true" : "false" ;
        }
        catch (ClassCastException ex) {
            return "";
        }
    }


    /**
     * kvs uses the same flattened name, value layout that readProperties returns and must hold an
     * even count.
     */
    public void writeProperties(String fileName, String[] kvs) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(
                fileName,
                Context.MODE_PRIVATE).edit();

        try {
            for (int i = 0; i < kvs.length; i += 2) {
                editor.putString(kvs[i], kvs[i + 1]);
            }
        } finally {
            // apply runs in finally, so pairs put before an exception are still saved; apply
            // writes to disk asynchronously.
            editor.apply();
        }
    }

    /**
     * Consumes src from its position to its limit in 1024-byte chunks, leaving src fully read,
     * then writes the 16-byte digest at dest's position; dest needs at least 16 bytes remaining.
     */
    public void md5(ByteBuffer src, ByteBuffer dest) throws NoSuchAlgorithmException {
        byte[] data = new byte[1024];
        MessageDigest md = MessageDigest.getInstance("MD5");
        while (src.remaining() > 0) {
            int toRead = Math.min(data.length, src.remaining());
            src.get(data, 0, toRead);
            md.update(data, 0, toRead);
        }
        dest.put(md.digest());
    }

    public int getDeviceTier() {
        DeviceTier t = DeviceTiers.getDeviceTier(mContext);
        // The tier sits in the low bits and bit 8 marks a fallback tier: tier 3 with fallback
        // returns 0x103, which is 259.
        return t.tier | (t.fallback ? 0x100 : 0);
    }

    public int getCpuCoreCount() {
        return DeviceUtil.getCpuCount();
    }

    public String getGpuDeviceVendor() {
        DeviceUtil.GlesData data = DeviceUtil.getGlesData();
        // "Unknown" when no GLES data is available; getGpuDeviceName does the same.
        return data != null ? data.gpuVendor : "Unknown";
    }

    public String getGpuDeviceName() {
        DeviceUtil.GlesData data = DeviceUtil.getGlesData();
        return data != null ? data.gpuRenderer : "Unknown";
    }

    /**
     * totalMem is in bytes and is returned in MiB: 4294967296 bytes gives 4096.0; any failure
     * gives 0.
     */
    public double getRamAmount() {
        long ram;
        try {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            manager.getMemoryInfo(memInfo);
            ram = memInfo.totalMem;
        }
        catch (Exception e) {
            return 0;
        }
        return ram / 1024.0 / 1024.0;
    }

    public String getCpuName() {
        // The first entry of SUPPORTED_ABIS is the device's preferred ABI, so this returns an ABI
        // string such as a processor architecture name.
        return Build.SUPPORTED_ABIS[0];
    }

    public String getScreenSize() {
        Point resolution = DeviceUtil.getScreenSize(mContext);
        // Smaller side first, so the result does not depend on orientation: 1920x1080 and
        // 1080x1920 both give "1080x1920".
        return Math.min(resolution.x, resolution.y) + "x" + Math.max(resolution.x, resolution.y);
    }

    public String getETC2IfSupported() {
        DeviceUtil.GlesData data = DeviceUtil.getGlesData();
        return data != null ? data.supportedTextureFormat : "";
    }

    public String getLocale() {
        return "";
    }

    public String getLanguage() {
        Locale currentLocale = Locale.getDefault();
        // The country is checked first, so zh_TW gives "zh-hant" and en_HK gives "en-hant".
        if (currentLocale.getCountry().equalsIgnoreCase("tw")
                || currentLocale.getCountry().equalsIgnoreCase("hk")) {
            return currentLocale.getLanguage() + "-hant";
        }

        // Spanish and Portuguese keep their country: pt_BR gives "pt-BR"; other languages give
        // only the language code, so en_US gives "en".
        if (currentLocale.getLanguage().equalsIgnoreCase("es") || currentLocale.getLanguage().equalsIgnoreCase("pt")) {
            return currentLocale.getLanguage() + "-" + currentLocale.getCountry();
        }
        return currentLocale.getLanguage();
    }

    /**
     * The null check throws on the caller's thread; everything else runs on the UI thread and
     * reports back through callbacks.
     */
    public void showConsent(final long nativeCallback, final long nativeEventCallback,final Activity activity, final String config) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConsentUI ui = new ConsentUI(activity);
                    ui.showConsent(config, new IConsentListener() {
                        @Override
                        public void onConsentStatusReceived(String status, Throwable error) {
                            // An error's message takes the place of the status in the completion
                            // callback.
                            if (error != null) {
                                onShowConsentComplete(nativeCallback, error.getMessage());
                            } else {
                                onShowConsentComplete(nativeCallback, status);
                            }
                            // The native handles are released once, after completion; event
                            // callbacks before it leave them alive.
                            deleteConsentCallbacks(nativeCallback, nativeEventCallback);
                        }

                        @Override
                        public void onConsentEventReceived(String event) {
                            onConsentEvent(nativeEventCallback, event);
                        }
                    });
                } catch (Exception e) {
                    // Failure to build or show the UI also completes and releases the handles, so
                    // native code always gets a completion.
                    onShowConsentComplete(nativeCallback, e.getMessage());
                    deleteConsentCallbacks(nativeCallback, nativeEventCallback);
                }
            }
        });
    }

    /**
     * Unlike showConsent, completion passes status and error message separately and no native
     * handles are released here.
     */
    public void showWebView(final long nativeCallback, final Activity activity, final String url, final String config) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView webView = new WebView(activity);
                    webView.show(url, config, new IWebViewListener() {
                        @Override
                        public void onStatusReceived(String status, Throwable error) {
                            onShowWebViewComplete(nativeCallback, status, error != null ? error.getMessage() : null);
                        }
                    });
                } catch (Exception e) {
                    onShowWebViewComplete(nativeCallback, null, e.getMessage());
                }
            }
        });
    }

    // Reports the IAB TCF consent strings stored by the UMP SDK.
    private void processCMPConsentResult(long nativeCallback, FormError error) {
        // The privacy-options requirement is read in both the error and success paths, so native
        // code gets it either way.
        ConsentInformation info = UserMessagingPlatform.getConsentInformation(mContext);
        boolean privacyOptionsRequired = info.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;

        if (error != null) {
            // On error the four consent strings are null and the message is "code: message".
            onShowCMPConsentFormComplete(nativeCallback,
                    privacyOptionsRequired,
                    null, null, null, null,
                    String.format("%s: %s", error.getErrorCode(), error.getMessage()));
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // These IAB TCF keys in the default shared preferences are filled by the UMP SDK; a
        // missing key gives "".
        String purposeConsents = sp.getString("IABTCF_PurposeConsents", "");
        String purposeLegitimateInterests = sp.getString("IABTCF_PurposeLegitimateInterests", "");
        String vendorConsents = sp.getString("IABTCF_VendorConsents", "");
        String addtlConsent = sp.getString("IABTCF_AddtlConsent", "");
        onShowCMPConsentFormComplete(nativeCallback,
                privacyOptionsRequired,
                purposeConsents,
                purposeLegitimateInterests,
                vendorConsents,
                addtlConsent,
                null);
    }

    /**
     * Static, so they are shared by every instance for the life of the process;
     * requestCMPConsentInfo sets them and showCMPConsentForm reads mCMPShouldShow.
     */
    static boolean mCMPShouldShow = false;
    static boolean mCMPRegionDetected = false;

    /**
     * Three paths: the privacy-options form alone, the consent form using cached info, or a fresh
     * consent info request followed by the form.
     */
    public void showCMPConsentForm(final long nativeCallback, final Activity activity, final boolean withoutUDAA, final boolean tagForUnderAgeOfConsent) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }
        Common.runOnUIThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (withoutUDAA) {
                        // Shows the privacy-options form directly, with no consent info request
                        // first.
                        UserMessagingPlatform.showPrivacyOptionsForm(activity, new ConsentForm.OnConsentFormDismissedListener() {
                            public void onConsentFormDismissed(FormError error) {
                                processCMPConsentResult(nativeCallback, error);
                            }
                        });
                        return;
                    }
                    // Consent info was already requested by requestCMPConsentInfo.
                    if (mCMPShouldShow && !tagForUnderAgeOfConsent) {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new ConsentForm.OnConsentFormDismissedListener() {
                            public void onConsentFormDismissed(FormError error) {
                                processCMPConsentResult(nativeCallback, error);
                            }
                        });
                        return;
                    }

                    // Reached when the region check said no form, was never run, or an under-age
                    // tag is needed, since the cached info was requested without that tag.
                    ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                            .setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
                            .build();

                    ConsentInformation info = UserMessagingPlatform.getConsentInformation(mContext);
                    info.requestConsentInfoUpdate(activity, params,
                            new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                                @Override
                                public void onConsentInfoUpdateSuccess() {
                                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new ConsentForm.OnConsentFormDismissedListener() {
                                        public void onConsentFormDismissed(FormError error) {
                                            processCMPConsentResult(nativeCallback, error);
                                        }
                                    });
                                }
                            },
                            new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                                public void onConsentInfoUpdateFailure(FormError error) {
                                    processCMPConsentResult(nativeCallback, error);
                                }
                            }
                    );

                } catch (Exception e) {
                    // Privacy options are reported as not required here because no consent
                    // information was read.
                    onShowCMPConsentFormComplete(nativeCallback,
                            false,
                            null, null, null, null,
                            e.getMessage());
                }
            }
        });
    }

    /**
     * Caches the answer for later requestCMPConsentInfo calls and for showCMPConsentForm; a
     * failure caches false, so later calls get false without retrying.
     */
    private void onCMPRegionDetected(long nativeCallback, boolean shouldShow) {
        mCMPShouldShow = shouldShow;
        mCMPRegionDetected = true;
        onRequestCMPConsentInfoComplete(nativeCallback, shouldShow);
    }

    public void requestCMPConsentInfo(final long nativeCallback, final Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }

        // A cached answer is returned on the caller's thread right away, with no UMP request.
        if (mCMPRegionDetected) {
            onRequestCMPConsentInfoComplete(nativeCallback,  mCMPShouldShow);
            return;
        }

        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                            .setTagForUnderAgeOfConsent(false)
                            .build();
                    final ConsentInformation info = UserMessagingPlatform.getConsentInformation(mContext);
                    info.requestConsentInfoUpdate(activity, params,
                            new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                                @Override
                                public void onConsentInfoUpdateSuccess() {
                                    int consent = info.getConsentStatus();
                                    // Any status other than NOT_REQUIRED, including UNKNOWN and
                                    // OBTAINED, counts as should show.
                                    boolean shouldShow = consent != ConsentInformation.ConsentStatus.NOT_REQUIRED;
                                    onCMPRegionDetected(nativeCallback, shouldShow);
                                }
                            },
                            new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                                public void onConsentInfoUpdateFailure(FormError error) {
                                    onCMPRegionDetected(nativeCallback, false);
                                }
                            }
                    );

                } catch (Exception e) {
                    onCMPRegionDetected(nativeCallback, false);
                }
            }
        });
    }

    public void openURL(final String url) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Intent acIntent = new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse(url));

                // NEW_TASK is needed because the activity is started from the application context,
                // not from an activity.
                acIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(acIntent);
            }
        });
    }

    public void presentToast(final String text) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Uses the application context, so the toast can show even when no activity is
                // passed in.
                Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns true if there is no "tags" file in the application private directory.
     */
    public boolean isNewInstall() {
        return !new File(privateFilePath() + "/tags").exists();
    }

    /**
     * Returns null when the asset cannot be opened, and throws IOException only for read failures.
     */
    public String readAssetAsString(String assetName) throws IOException {
        AssetManager am = mContext.getAssets();
        InputStream is;
        try {
            is = am.open(assetName);
        } catch (Exception e) {
            return null;
        }
        // Decodes with the platform default charset.
        Reader reader = new BufferedReader(new InputStreamReader(is));

        try {
            // available() only sizes the builder; the loop reads until end of stream.
            StringBuilder sb = new StringBuilder(is.available());
            char[] buffer = new char[16 * 1024];
            int nRead;

            while ((nRead = reader.read(buffer)) >= 0) {
                sb.append(buffer, 0, nRead);
            }
            return sb.toString();
        } finally {
            // Closing the reader also closes the asset stream.
            reader.close();
        }
    }

    public String getFromStringStore(String key) {
        return StringStore.get(key);
    }

    public void setToStringStore(String key, String value) {
        StringStore.set(key, value);
    }

    public String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Starts a new unpooled thread for each call.
     */
    private void runAsync(Runnable fn)
    {
        Thread t = new Thread(fn);
        t.start();
    }

    /** Callbacks into native code. */
    private native void onApplicationEvent(String event);
    /**
     * Called on the worker thread with the response code, raw body bytes and headers.
     */
    private native void onHTTPResponse(
        long nativeCallback,
        int code,
        byte[] body,
        Map<String, String> responseHeaders);
    private native void onDownloadResponse(
        long nativeCallback,
        int code,
        String localPath);
    private native void onTimerEvent(long nativeCallback);
    private native void onShowConsentComplete(long nativeCallback, String status);
    private native void onConsentEvent(long nativeCallback, String event);
    private native void onShowWebViewComplete(long nativeCallback, String status, String exception);
    private native void onRequestCMPConsentInfoComplete(long nativeCallback, boolean shouldShow);
    private native void onShowCMPConsentFormComplete(long nativeCallback, boolean privacyOptionsRequired, String purposeConsents, String purposeLegitimateInterests, String vendorConsents, String addtlConsent, String errorMessage);
    /**
     * Frees both native handles created for a showConsent call; after it, neither handle may be
     * passed to native code again.
     */
    private native void deleteConsentCallbacks(long nativeCallback, long nativeEventCallback);
}
