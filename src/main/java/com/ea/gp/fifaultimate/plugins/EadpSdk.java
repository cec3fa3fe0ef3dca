/*
 * Cordova plugin that forwards crash, hang, session and context-data reports from JavaScript to a
 * native library that is loaded when the class loads. initialize reads manifest metadata and the
 * package versionName into the properties map. The first successful enable hands those values to
 * initFromJNI, files a boot session and installs a chained uncaught-exception handler. execute
 * dispatches on the action string and refuses every action except the enable one while
 * is_error_reporting_enabled is false. The Java exception handler and onRenderProcessGone file
 * crash reports on their own, and only while is_error_reporting_initialized and
 * is_error_reporting_enabled are both true.
 */
package com.ea.gp.fifaultimate.plugins;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.ea.gp.fifaultimate.MainActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EadpSdk extends CordovaPlugin {

    /*
     *  PUBLIC FUNCTIONS
     */

    private static final String ENABLE_ERROR_REPORTING = "enableReportingAndExceptionHandler";
    private static final String START_REPORTING = "startReportingPersistedEvents";
    private static final String CONTEXT_DATA_GET = "getContextData";
    private static final String CONTEXT_DATA_SET = "setContextData";
    private static final String CONTEXT_DATA_ADD = "addToContextData";
    private static final String STABLE_SESSION = "getStableSessionId";
    private static final String FLUSH_PENDING = "flushAllPendingEvents";
    private static final String REPORT_BOOT = "reportBootSession";
    private static final String REPORT_SERVER = "reportServerSession";
    private static final String REPORT_CONNECTION_FAIL = "reportConnectionFailure";
    private static final String REPORT_HANG = "reportHang";
    private static final String REPORT_OUT_OF_MEMORY = "reportOutOfMemory";
    private static final String GET_OUT_OF_MEMORY_ID = "getOutOfMemoryRequestId";
    private static final String REPORT_CRASH = "reportCrash";
    private static final String REPORT_ASSERT = "reportAssert";
    private static final String UPLOAD_ATTACHMENT = "uploadAttachment";

    /**
     * Returns false for unknown actions and for actions refused because reporting is off. A
     * refused action also gets an error callback, but an unknown action gets no callback at all.
     * Handlers return true once they have called success or error, and false when reading their
     * arguments fails.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        if (ENABLE_ERROR_REPORTING.equals(action)) {
            return enableReportingAndExceptionHandler(action, args, callbackContext);
        }

        // The enable action is checked before this gate so that it can run while the flag is
        // false. Every other action needs the flag set, including the plain reads of context data
        // and the session id.
        if (!is_error_reporting_enabled) {
            callbackContext.error("Error reporting is not enabled.");
            return false;
        }

        if(CONTEXT_DATA_GET.equals(action)) {
            return getContextData(args, callbackContext);
        } else if(CONTEXT_DATA_SET.equals(action)) {
            return setContextData(args, callbackContext);
        } else if(CONTEXT_DATA_ADD.equals(action)) {
            return addToContextData(args, callbackContext);
        } else if(FLUSH_PENDING.equals(action)) {
            return flushAllPendingEvents(args, callbackContext);
        } else if(GET_OUT_OF_MEMORY_ID.equals(action)) {
            return getOutOfMemoryRequestId(args, callbackContext);
        } else if(REPORT_BOOT.equals(action)) {
            return reportBootSession(args, callbackContext);
        } else if(REPORT_SERVER.equals(action)) {
            return reportServerSession(args, callbackContext);
        } else if(REPORT_CONNECTION_FAIL.equals(action)) {
            return reportConnectionFailure(args, callbackContext);
        } else if(REPORT_HANG.equals(action)) {
            return reportHang(args, callbackContext);
        } else if(REPORT_OUT_OF_MEMORY.equals(action)) {
            return reportOutOfMemory(args, callbackContext);
        } else if(REPORT_CRASH.equals(action)) {
            return reportCrash(args, callbackContext);
        } else if(REPORT_ASSERT.equals(action)) {
            return reportAssert(args, callbackContext);
        } else if(STABLE_SESSION.equals(action)) {
            return getStableSessionId(args, callbackContext);
        } else if(START_REPORTING.equals(action)) {
            return startReportingPersistedEvents(args, callbackContext);
        }

        return false; // Unknown action, unsupported
    }

    /**
     * Turns reporting on or off from a single string argument. The first enable initializes the
     * native SDK, files a boot session and installs the crash handler, in that order, and sets both
     * flags only after all three steps succeed. An enable after a disable only sets the enabled
     * flag again.
     */
    private boolean enableReportingAndExceptionHandler(final String action, final JSONArray args, final CallbackContext callbackContext) {
        boolean enabled;
        try {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes", "1" or
            // "" all mean disable. A JSON true arrives as "true" through getString. A missing
            // argument makes getString throw and lands in the catch.
            enabled = Boolean.parseBoolean(args.getString(0));
        } catch (Exception e) {
            callbackContext.error("Expected one non-empty argument for enabled.");
            return false;
        }

        // Enabling twice fails, and so does disabling while already off. Once set, the
        // initialized flag stays, so the native SDK and the crash handler are set up only once.
        if (enabled) {
            if (is_error_reporting_enabled) {
                callbackContext.error("Error reporting is already enabled.");
                return false;
            }
            if (!is_error_reporting_initialized) {
                try {
                    // If initialize returned early, properties is empty. The (Integer) casts then
                    // yield null, and unboxing it for the int parameter throws a
                    // NullPointerException before the native call runs, so the catch reports the
                    // init error and neither flag is set. The stored revison Integer is passed as
                    // text, so 12345 becomes "12345".
                    initFromJNI((String)properties.get("sku"),
                            (String)properties.get("clientId"),
                            (String)properties.get("productId"),
                            (String)properties.get("uuid"),
                            "0", // platform
                            (String)properties.get("environmentIdentifier"),
                            (Integer)properties.get("build_timestamp"),
                            (String)properties.get("codeline"),
                            (String)properties.get("buildline"),
                            String.valueOf(((Integer)properties.get("revison")).intValue()),
                            (String)properties.get("bundleVersion"));

                    reportBootSessionJNI();

                    // The handler is installed last. A throw from initFromJNI or
                    // reportBootSessionJNI therefore leaves no handler and no initialized flag,
                    // and the next enable retries the whole sequence.
                    setupUncaughtExceptionHandler();
                } catch (Exception ex) {
                    callbackContext.error("Error initializing EADP SDK.");
                    return false;
                }
            }

            // Setting initialized outside the inner if is what makes a later enable skip the
            // native setup and the second boot report.
            is_error_reporting_initialized = true;
            is_error_reporting_enabled = true;
        } else {
            if (!is_error_reporting_enabled) {
                callbackContext.error("Error reporting is not enabled.");
                return false;
            }
            if (!is_error_reporting_initialized) {
                callbackContext.error("Error reporting is not initialized.");
                return false;
            }

            // Disabling only clears the enabled flag. The native SDK stays initialized and the
            // exception handler stays installed, but the handler forwards straight to the previous
            // one while the flag is false.
            is_error_reporting_enabled = false;
        }

        // Both branches share this single success call, and it is reached only after the flags
        // have changed.
        callbackContext.success();

        return true;
    }

    /**
     * Chains a reporting handler in front of whatever default handler was present. It runs once per
     * plugin instance, on its first enable.
     */
    private void setupUncaughtExceptionHandler() {
        // Save the older handler, if any
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Set the new custom uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Runs on whichever thread threw, and logs the throwable before checking anything. The
            // flags are read at crash time rather than at install time, which is why a later
            // disable takes effect without removing the handler.
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Log the exception
                Log.e("MainActivity", "Uncaught Exception", throwable);

                if (!is_error_reporting_initialized || !is_error_reporting_enabled) {
                    callOriginalHandler(thread, throwable);
                    return;
                }

                // Generate the stack frames
                StackTraceElement[] stackElements = throwable.getStackTrace();
                HashMap[] stackFrames = new HashMap[stackElements.length];

                for(int i = 0; i < stackElements.length; ++i) {
                    StackTraceElement stackElement = stackElements[i];
                    HashMap frame = new HashMap();

                    frame.put("functionName", stackElement.getClassName() + "." + stackElement.getMethodName());
                    frame.put("file", stackElement.getFileName());
                    frame.put("lineNumber", String.valueOf(stackElement.getLineNumber()));

                    stackFrames[i] = frame;
                }

                // Generate memory data
                Long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                // Used heap is total minus free memory of this runtime at crash time. For example,
                // a total of 64 MiB with 16 MiB free reports 48 MiB used and 16 MiB free.
                Long freeMemory = Runtime.getRuntime().freeMemory();

                String message = Objects.requireNonNullElse(throwable.getMessage(), "No message available");
                // false marks the report as not user initiated, unlike the JavaScript reportCrash
                // path, which passes true. The earlier handler still runs after the report, so the
                // usual uncaught-exception handling follows.
                reportCrashJNI(message, stackFrames, Build.MODEL, Build.MANUFACTURER, usedMemory, freeMemory, false);
                callOriginalHandler(thread, throwable);
            }

            // When there was no earlier default handler, the process exits with status 2 here
            // instead.
            private void callOriginalHandler(Thread thread, Throwable throwable) {
                if (oldHandler != null) {
                    oldHandler.uncaughtException(thread, throwable);
                } else {
                    System.exit(2);
                }
            }
        });
    }

    /**
     * Makes the same native flush call as flushAllPendingEvents. Neither handler reads args or
     * checks a result before calling success.
     */
    private boolean startReportingPersistedEvents(final JSONArray args, final CallbackContext callbackContext) {
        flushPersistedEventsJNI();
        callbackContext.success();

        return true;
    }

    private boolean flushAllPendingEvents(final JSONArray args, final CallbackContext callbackContext) {
        flushPersistedEventsJNI();
        callbackContext.success();

        return true;
    }

    /**
     * Null and "" both count as a missing id. Either branch returns true, so the caller learns of
     * a missing id only through the error callback.
     */
    private boolean getStableSessionId(final JSONArray args, final CallbackContext callbackContext) {
        String sessionId = getStableSessionIdJNI();

        if (sessionId != null && sessionId.length() > 0) {
            callbackContext.success(sessionId);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

        return true;
    }

    private boolean getContextData(final JSONArray args, final CallbackContext callbackContext) {
        HashMap contextData = getContextDataJNI();
        // Sends HashMap.toString text, such as {mode=online, level=3}, rather than JSON.
        callbackContext.success(contextData.toString());

        return true;
    }

    private boolean reportBootSession(final JSONArray args, final CallbackContext callbackContext) {
        reportBootSessionJNI();
        callbackContext.success();

        return true;
    }

    private boolean reportServerSession(final JSONArray args, final CallbackContext callbackContext) {
        reportServerSessionJNI();
        callbackContext.success();

        return true;
    }

    /**
     * Expects [serverName, serverType, errorCode], for example ["login", "http", 503]. Each
     * argument is read in turn, and the first missing or unreadable one ends the call with its own
     * error message before anything is reported.
     */
    private boolean reportConnectionFailure(final JSONArray args, final CallbackContext callbackContext) {
        String serverName;
        try {
            serverName = args.getString(0);
        } catch (Exception e) {
            callbackContext.error("Expected one non-empty argument for serverName.");
            return false;
        }

        String serverType;
        try {
            serverType = args.getString(1);
        } catch (Exception e) {
            callbackContext.error("Expected one non-empty argument for serverType.");
            return false;
        }

        int errorCode;
        try {
            // getInt also accepts a numeric string, so "503" gives 503.
            errorCode = args.getInt(2);
        } catch (Exception e) {
            callbackContext.error("Expected one non-empty argument for errorCode.");
            return false;
        }

        reportConnectionFailureJNI(serverName, serverType, errorCode);
        callbackContext.success();

        return true;
    }

    private boolean reportHang(final JSONArray args, final CallbackContext callbackContext) {
        reportHangJNI();
        callbackContext.success();

        return true;
    }

    private boolean reportOutOfMemory(final JSONArray args, final CallbackContext callbackContext) {
        reportOutOfMemoryJNI();
        callbackContext.success();

        return true;
    }

    /**
     * Gets the id from reportOutOfMemoryJNI, the same native call that reportOutOfMemory makes.
     * The id is forwarded only when it is non-empty, and the method returns true either way.
     */
    private boolean getOutOfMemoryRequestId(final JSONArray args, final CallbackContext callbackContext) {
        String requestId = reportOutOfMemoryJNI();

        if (requestId != null && requestId.length() > 0) {
            callbackContext.success(requestId);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

        return true;
    }

    /**
     * Takes one JSON object and flattens every value to its string form. For example, {"level": 3,
     * "tags": ["a"]} becomes level="3" and tags=["a"]. The whole map then goes to native code in
     * one call, whereas addToContextData sends a single pair.
     */
    private boolean setContextData(final JSONArray args, final CallbackContext callbackContext) {
        // Get a dictionary string
        JSONObject contextDataJson;
        try {
            contextDataJson = args.getJSONObject(0);
        } catch (Exception e) {
            callbackContext.error("Expected one non-empty argument.");
            return false;
        }

        // 1. convert JSONObject to Map
        HashMap contextData = new HashMap();
        Iterator<String> keys = contextDataJson.keys();
        while(keys.hasNext()){
            String key = keys.next();
            String value;
            try {
                value = contextDataJson.get(key).toString();
            } catch (Exception e) {
                callbackContext.error("Expected key in context data to be a string.");
                return false;
            }
            contextData.put(key, value);
        }

        setContextDataJNI(contextData);
        callbackContext.success();

        return true;
    }

    private boolean addToContextData(final JSONArray args, final CallbackContext callbackContext) {
        // Get the key and value arguments
        String key;
        try {
            // Both arguments go through getString, so a number such as 7 arrives as "7".
            key = args.getString(0);
        } catch (Exception e) {
            callbackContext.error("Expected one key argument.");
            return false;
        }

        String value;
        try {
            value = args.getString(1);
        } catch (Exception e) {
            callbackContext.error("Expected one value argument.");
            return false;
        }

        addContextDataJNI(key, value);
        callbackContext.success();

        return true;
    }

    /**
     * Expects [message, stack], where stack is an array of objects whose values are each turned
     * into a string. For example, {"functionName":"init","lineNumber":12} gives
     * functionName="init" and lineNumber="12". Keys pass through unchecked, so each frame carries
     * whatever keys the caller sent.
     */
    private boolean reportCrash(final JSONArray args, final CallbackContext callbackContext) {
        // Get message argument
        String message;
        try {
            message = args.getString(0);
        } catch (Exception e) {
            callbackContext.error("Expected one non-empty argument for message.");
            return false;
        }

        // Get stack argument
        JSONArray stack;
        try {
            stack = args.getJSONArray(1);
        } catch (Exception e) {
            callbackContext.error("Expected one non-empty argument for stack.");
            return false;
        }

        // Convert JSONArray to array of Maps
        HashMap[] stackMaps = new HashMap[stack.length()];
        for (int i = 0; i < stack.length(); ++i) {
            JSONObject frameData;
            try {
                frameData = stack.getJSONObject(i);
            } catch (Exception e) {
                callbackContext.error("Expected one non-empty argument in stack.");
                return false;
            }

            // Convert JSON object to map
            HashMap frame = new HashMap();
            Iterator<String> keys = frameData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value;
                try {
                    value = frameData.get(key).toString();
                } catch (Exception e) {
                    callbackContext.error("Expected key in context data to be a string.");
                    return false;
                }

                frame.put(key, value);
            }

            stackMaps[i] = frame;
        }

        // Generate memory data
        Long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        Long freeMemory = Runtime.getRuntime().freeMemory();

        // true flags this report as user initiated, unlike the reports from the uncaught-exception
        // handler and onRenderProcessGone.
        reportCrashJNI(message, stackMaps, Build.MODEL, Build.MANUFACTURER, usedMemory, freeMemory, true);
        callbackContext.success();

        return true;
    }

    /**
     * Expects [message, stack, file, function, line]. The stack frames are converted the same way
     * as in reportCrash.
     */
    private boolean reportAssert(final JSONArray args, final CallbackContext callbackContext) {
        // Get message argument
        String message;
        try {
            message = args.getString(0);
        } catch (Exception e) {
            callbackContext.error("Expected one non-empty argument for message.");
            return false;
        }

        // Get stack argument
        JSONArray stack;
        try {
            stack = args.getJSONArray(1);
        } catch (Exception e) {
            callbackContext.error("Expected one non-empty argument in stack.");
            return false;
        }

        // Get file argument
        String file;
        try {
            file = args.getString(2);
        } catch (Exception e) {
            callbackContext.error("Expected one non-empty argument for file.");
            return false;
        }

        // Get function argument
        String function;
        try {
            function = args.getString(3);
        } catch (Exception e) {
            callbackContext.error("Expected one non-empty argument for function.");
            return false;
        }

        // Get line argument
        int line = -1;
        try {
            // "42" or 42 gives 42. Text that is not an integer, such as "abc" or "", leaves line
            // at -1 and the call goes on. Only a missing fifth argument is an error.
            line = Integer.parseInt(args.getString(4));
        } catch (NumberFormatException e) {
            // Intentionally nothing
        } catch (JSONException e) {
            callbackContext.error("Expected one non-empty argument for line.");
            return false;
        }

        // Convert JSONArray to array of Maps
        HashMap[] stackMaps = new HashMap[stack.length()];
        for (int i = 0; i < stack.length(); ++i) {
            JSONObject frameData;
            try {
                frameData = stack.getJSONObject(i);
            } catch (Exception e) {
                callbackContext.error("Expected one non-empty argument in stack.");
                return false;
            }

            // Convert JSON object to map
            HashMap frame = new HashMap();
            Iterator<String> keys = frameData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value;
                try {
                    value = frameData.get(key).toString();
                } catch (Exception e) {
                    callbackContext.error("Expected key in context data to be a string.");
                    return false;
                }

                frame.put(key, value);
            }

            stackMaps[i] = frame;
        }

        // Unlike the crash paths, asserts carry no device model or memory figures.
        reportAssertJNI(message, stackMaps, file, function, line);
        callbackContext.success();

        return true;
    }


    // Lifecycle

    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Only the enabled flag is reset here. A plugin that has just been initialized therefore
        // refuses every action until the enable action is sent.
        is_error_reporting_enabled = false;

        try {
            // GET_META_DATA is what makes metaData hold the manifest's meta-data entries.
            ApplicationInfo applicationInfo = cordova.getActivity()
                .getPackageManager()
                .getApplicationInfo(cordova.getActivity().getPackageName(),
                        PackageManager.GET_META_DATA);

            String appName = cordova.getActivity().getPackageName();
            PackageInfo packageInfo = cordova.getActivity().getPackageManager().getPackageInfo(appName, 0);

            // 1. sku
            String sku = applicationInfo.metaData.getString("eadp_client_sku");
            Log.d("1. EadpSdk", "SKU: " + sku);
            // 2. clientId
            String clientId = applicationInfo.metaData.getString("eadp_client_id");
            Log.d("2. EadpSdk", "clientId: " + clientId);
            // 3. productId
            String productId = applicationInfo.metaData.getString("eadp_product_id");
            Log.d("3. EadpSdk", "productId: " + productId);
            // 4. environmentIdentifier
            String environmentIdentifier = applicationInfo.metaData.getString("eadp_environment_identifier");
            Log.d("4. EadpSdk", "environmentIdentifier: " + environmentIdentifier);
            // 5. buildTimeStamp
            int build_timestamp = applicationInfo.metaData.getInt("build_timestamp", -1);
            // The default of -1 marks an absent entry, so a manifest value of -1 is treated as
            // missing by the checks below.
            Log.d("5. EadpSdk", "build_timestamp: " + build_timestamp);
            // 6. codeline
            String codeline = applicationInfo.metaData.getString("eafc_companion_codeline");
            Log.d("6. EadpSdk", "codeline: " + codeline);
            // 7. buildline
            String buildline = applicationInfo.metaData.getString("eafc_companion_buildline");
            Log.d("7. EadpSdk", "buildline: " + buildline);
            // 8. revison
            int revison = applicationInfo.metaData.getInt("eafc_companion_changelist", -1);
            Log.d("8. EadpSdk", "revison: " + revison);
            // 9. bundleVersion
            String bundleVersion = packageInfo.versionName;
            Log.d("9. EadpSdk", "bundleVersion: " + bundleVersion);

            // check for null values
            if (sku == null || clientId == null || productId == null || environmentIdentifier == null || codeline == null || bundleVersion == null) {
                // Logs and returns without throwing. The plugin still loads, but properties stays
                // empty and the first enable fails in initFromJNI's argument unboxing.
                Log.e("EadpSdk", "Missing metadata in AndroidManifest.xml");
                return;
            }

            if (build_timestamp == -1 || revison == -1 || buildline == null) {
                Log.e("EadpSdk", "Missing metadata in AndroidManifest.xml");
                return;
            }

            // get unique device identifier
            String uuid = Settings.Secure.getString(cordova.getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // These keys must match the ones the enable path reads back. Values stay String except
            // build_timestamp and revison, which are boxed as Integer. uuid holds the device's
            // ANDROID_ID.
            properties.put("sku", sku);
            properties.put("clientId", clientId);
            properties.put("productId", productId);
            properties.put("environmentIdentifier", environmentIdentifier);
            properties.put("build_timestamp", build_timestamp);
            properties.put("codeline", codeline);
            properties.put("buildline", buildline);
            properties.put("revison", revison);
            properties.put("bundleVersion", bundleVersion);
            properties.put("uuid", uuid);

        } catch (PackageManager.NameNotFoundException e) {
            // Only an unknown package name is caught here; it is printed, and properties stays
            // empty.
            e.printStackTrace();
        }
    }

    /*
     *    JNI DEFINITIONS
     */

    public native String initFromJNI(String sku, String clientId, String productId, String uuid, String platform, String environmentIdentifier, int buildTimestamp, String codeline, String buildline, String revison, String bundleVersion);

    public native void destroyJNI();

    /**
     * Returns a String that none of the callers here use.
     */
    public native String reportCrashJNI(String message, HashMap[] stack, String hardwareModel, String hardwareManufacturer, Long usedMemoryInBytes, Long freeMemoryInBytes, boolean isUserInitiated);

    public native void setContextDataJNI(HashMap contextData);

    public native HashMap getContextDataJNI();

    public native String getStableSessionIdJNI();

    public native void reportAssertJNI(String message, HashMap[] stack, String file, String function, int line);

    public native void reportBootSessionJNI();

    public native void reportServerSessionJNI();

    public native void reportConnectionFailureJNI(String serverName, String serverType, int errorCode);

    public native void reportHangJNI();

    /**
     * Its returned text is the request id that getOutOfMemoryRequestId forwards.
     */
    public native String reportOutOfMemoryJNI();

    public native void addContextDataJNI(String key, String value);

    public native void flushPersistedEventsJNI();

    // Loads the native 'eadpsdklib' library when the class is loaded.
    static {
        System.loadLibrary("eadpsdklib");
    }

    @Override
    public void onDestroy() {
        // Called on each destroy, whether or not reporting was ever initialized.
        destroyJNI();
    }

    // CONFIG
    private boolean is_error_reporting_enabled = false;
    /**
     * Set to true only after initFromJNI, the boot report and the handler install all succeed, and
     * nothing here clears it. Native setup therefore happens at most once per instance.
     */
    private boolean is_error_reporting_initialized = false;

    /**
     * Written by initialize only when all metadata is present, and read only by the first enable.
     */
    private Map<String, Object> properties = new HashMap<>();

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returns false on every path. A report is filed only when both flags are set and, if the
        // activity is a MainActivity, only while isInForeground returns true. Activities of any
        // other type are always reported.
        super.onRenderProcessGone(view, detail);

        if (!is_error_reporting_initialized || !is_error_reporting_enabled) {
            return false;
        }


        boolean shouldIgnore = false;
        if (cordova.getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) cordova.getActivity();
            shouldIgnore = !mainActivity.isInForeground();

            if (shouldIgnore) {
                return false;
            }
        }

        String message = "onRenderProcessGone - didCrash: " + detail.didCrash();

        HashMap frames[] = new HashMap[1];
        // A single synthetic frame records didCrash in its functionName:
        // "onRenderProcessGoneWithCrash" when the renderer crashed,
        // "onRenderProcessGoneWithoutCrash" otherwise. Its file and lineNumber are fixed text.
        String functionName = "onRenderProcessGone" + (detail.didCrash() ? "WithCrash" : "WithoutCrash");
        frames[0] = new HashMap();
        frames[0].put("functionName", functionName);
        frames[0].put("file", "EadpSdk.java");
        frames[0].put("lineNumber", "1");

        // Generate memory data
        Long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        Long freeMemory = Runtime.getRuntime().freeMemory();

        // Passes false for isUserInitiated, as the uncaught-exception path does.
        reportCrashJNI(message, frames, Build.MODEL, Build.MANUFACTURER, usedMemory, freeMemory, false);

        return false;
    }
}
