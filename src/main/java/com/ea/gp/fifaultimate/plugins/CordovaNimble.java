/*
 * Bridges four JavaScript actions to native code: push registration and three purchase steps
 * forwarded to the host activity. execute matches the action name and hands the JSONArray args to
 * one private handler. Each handler answers through the callback, with success after the work or
 * error carrying the exception message, and returns true either way. The three purchase handlers
 * act only when the activity is MainActivity; otherwise they skip the call and still report
 * success.
 */
package com.ea.gp.fifaultimate.plugins;

import android.Manifest;
import android.annotation.SuppressLint;
import android.util.Log;

import com.ea.gp.fifaultimate.MainActivity;
import com.ea.nimble.pushtng.PushNotification;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class CordovaNimble extends CordovaPlugin {

    private static final String REGISTER_PUSH_NOTIFICATIONS = "registerPushNotifications";
    private static final String SETUP_MTX = "setupMTX";
    private static final String START_MTX_PURCHASE = "startMTXPurchase";
    private static final String FINALIZE_MTX_PURCHASE = "finalizeMTXPurchase";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (REGISTER_PUSH_NOTIFICATIONS.equals(action)) {
            return registerPushNotifications(args, callbackContext);
        } else if(SETUP_MTX.equals(action)){
            return setupMTX(args, callbackContext);
        } else if(START_MTX_PURCHASE.equals(action)){
            return startMTXPurchase(args, callbackContext);
        } else if(FINALIZE_MTX_PURCHASE.equals(action)){
            return finalizeMTXPurchase(args, callbackContext);
        }

        // False tells Cordova the action name is unknown, so the JavaScript side gets an
        // invalid-action error rather than a callback from here.
        return false;
    }


    private boolean registerPushNotifications(JSONArray args, CallbackContext callbackContext) {
        try {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            // The fixed date is parsed in the device's default time zone and passed as the default
            // date to whichever start call runs below.
            Date defaultDate = sdf.parse("1990-02-01 00:00:00.000000");

            // Args hold a string at index 0, given to both start calls, and a flag at index 1;
            // only the exact text "true" enables push, so "false" or "TRUE" takes the opt-out
            // path. A missing index throws and is reported as an error.
            if(args.getString(1).equals("true")) {
                Boolean hasPerm = cordova.hasPermission(Manifest.permission.POST_NOTIFICATIONS);
                Log.i("notification", ((hasPerm) ? "Has" : "Does not have")+" notification permission");

                // The permission request is asynchronous, so startWithDefaults runs before the
                // user answers.
                if(!hasPerm) {
                    // We do not have this permission. Request it.
                    cordova.requestPermission(this,0,Manifest.permission.POST_NOTIFICATIONS);
                }

                // initialize push notification service..
                PushNotification.getComponent().startWithDefaults(args.getString(0), defaultDate, null);
            } else {
                // initialize push notification service..
                PushNotification.getComponent().startAsDisabled(args.getString(0), defaultDate, "opt_out", null);
            }

        } catch (Exception e) {
            callbackContext.error(e.getMessage());
            return true;
        }

        callbackContext.success();
        return true;
    }

    private boolean setupMTX(JSONArray args, CallbackContext callbackContext){
        try{
            // Calls go through MainActivity, which holds the single static purchase helper that
            // the later purchase calls use.
            if(cordova.getActivity() instanceof MainActivity){
                ((MainActivity) cordova.getActivity()).setupMTX();
            }
        } catch (Exception e){
            callbackContext.error(e.getMessage());
            return true;
        }

        callbackContext.success();
        return true;
    }

    private boolean startMTXPurchase(JSONArray args, CallbackContext callbackContext){
        try{
            if(cordova.getActivity() instanceof MainActivity){
                ((MainActivity) cordova.getActivity()).startMTXPurchase(args.getString(0));
            }
        } catch (Exception e){
            callbackContext.error(e.getMessage());
            return true;
        }

        callbackContext.success();
        return true;
    }

    private boolean finalizeMTXPurchase(JSONArray args, CallbackContext callbackContext){
        try{
            if(cordova.getActivity() instanceof MainActivity){
                ((MainActivity) cordova.getActivity()).finalizeMTXPurchase(args.getBoolean(0), args.getString(1), args.getString(2));
            }
        } catch (Exception e){
            callbackContext.error(e.getMessage());
            return true;
        }

        callbackContext.success();
        return true;
    }
}
