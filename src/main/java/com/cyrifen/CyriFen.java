/*
 * Bridges five JavaScript plugin actions to native methods in the CyriFenLib library. execute
 * reads each action's arguments synchronously from the JSONArray, then hands a closure to
 * safelyExecuteInBackground, which runs the native call on the Cordova thread pool. The same
 * CallbackContext reports success or error back to JavaScript. The Activity captured in initialize
 * is held weakly and passed to the native calls that take one, and JSON object arguments are
 * flattened to string maps before they reach native code.
 */
package com.cyrifen;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that passes JavaScript commands to the native CyriFenLib library. Each
 * command's arguments are read on the calling thread and the native call runs on the Cordova
 * thread pool.
 */
public class CyriFen extends CordovaPlugin {

  private static final String LOG_TAG = "CyriFen";

  private static final String PLUGIN_COMMAND_INITIALIZE = "initialize";
  private static final String PLUGIN_COMMAND_SET_USER_ID = "setUserId";
  private static final String PLUGIN_COMMAND_LOG_EVENT = "logEvent";
  private static final String PLUGIN_COMMAND_TRACK_REVENUE = "trackRevenue";
  private static final String PLUGIN_COMMAND_SET_USAGE_SHARING_CONSENT = "setUsageSharingConsent";

  /**
   * Set in initialize and null until then; onDestroy clears its referent, after which get()
   * returns null.
   */
  private WeakReference<Activity> mActivity = null;

  @Override
  public boolean execute(final String action, JSONArray args, final CallbackContext context) {
    Log.d(LOG_TAG, "CyriFenPlugin java executing: " + action);
    try {
      switch (action) {
        case PLUGIN_COMMAND_INITIALIZE: {
          final String engineId = args.getString(0);
          final String appName = args.getString(1);
          final String token = args.getString(2);
          safelyExecuteInBackground(context, () -> {
            nativeInitialize(mActivity.get(), engineId, appName, token);
            context.success();
          });
          break;
        }
        case PLUGIN_COMMAND_SET_USER_ID: {
          final String userId = args.getString(0);
          safelyExecuteInBackground(context, () -> {
            nativeSetUserId(userId);
            context.success();
          });
          break;
        }
        case PLUGIN_COMMAND_LOG_EVENT: {
          final String eventName = args.getString(0);
          final JSONObject extraParams = args.getJSONObject(1);
          safelyExecuteInBackground(context, () -> {
            // The JSON-to-map conversion runs inside the closure, so it happens on the pool thread
            // rather than the calling thread.
            nativeLogEvent(mActivity.get(), eventName, convertJsonObjectToStringToStringHashMap(extraParams));
            context.success();
          });
          break;
        }
        case PLUGIN_COMMAND_TRACK_REVENUE: {
          final String productSku = args.getString(0);
          final double productCurPrice = args.getDouble(1);
          final JSONObject extraParams = args.getJSONObject(2);
          safelyExecuteInBackground(context, () -> {
            nativeTrackRevenue(mActivity.get(), productSku, productCurPrice, convertJsonObjectToStringToStringHashMap(extraParams));
            context.success();
          });
          break;
        }
        case PLUGIN_COMMAND_SET_USAGE_SHARING_CONSENT: {
          final boolean hasConsent = args.getBoolean(0);
          safelyExecuteInBackground(context, () -> {
            nativeSetUsageSharingConsent(hasConsent);
            context.success();
          });
          break;
        }
        default: {
          String message = "\"" + action + "\" is not a recognized action.";
          Log.e(LOG_TAG, message);
          context.error(message);
          return false;
        }
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "\"" + action + "\" execution failed", e);
      context.error("\"" + action + "\" execution failed: " + e.getMessage());
    }
    return true;
  }

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    mActivity = new WeakReference<>(cordova.getActivity());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mActivity.clear();
  }

  /**
   * Copies each key whose value getString accepts into a new map; a key that makes getString throw
   * is logged and left out instead of failing the command, and an empty object yields an empty
   * map.
   */
  HashMap<String, String> convertJsonObjectToStringToStringHashMap(JSONObject jsonObject) {
    HashMap<String, String> dict = new HashMap<>();
    Iterator<String> keys = jsonObject.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      String value;
      try {
        value = jsonObject.getString(key);
      } catch (JSONException e) {
        Log.e(LOG_TAG, "Only String value type is supported", e);
        continue;
      }
      dict.put(key, value);
    }
    return dict;
  }

  /**
   * Exceptions thrown by the runnable are caught on the pool thread and sent to JavaScript through
   * context.error with their message; success is reported by the runnable itself, so each command
   * answers exactly once unless the native call throws after calling success.
   */
  private void safelyExecuteInBackground(final CallbackContext context, final Runnable runnable) {
    cordova.getThreadPool().execute(() -> {
      try {
        runnable.run();
      } catch (Exception e) {
        Log.e(LOG_TAG, "CyriFen background command run failed", e);
        context.error(e.getMessage());
      }
    });
  }

  public native void nativeInitialize(Activity activity, String engineId, String appName, String token);
  public native void nativeSetUserId(String userId);
  public native void nativeLogEvent(Activity activity, String eventName, HashMap<String,String> extraParams);
  public native void nativeTrackRevenue(Activity activity, String productSku, double productCurPrice, HashMap<String,String> extraParams);
  public native void nativeSetUsageSharingConsent(boolean hasConsent);

  static {
    // Runs when the class is initialized, so the library is loaded before any native method can be
    // invoked; if it cannot be found, class loading fails here.
    System.loadLibrary("CyriFenLib");
  }
}
