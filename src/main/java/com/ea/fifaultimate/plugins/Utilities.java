/*
 * Exposes device and app helpers to the Cordova web layer. execute matches the action name sent
 * from JavaScript and passes the argument array and callback to one private handler. Each handler
 * answers through the callback with success or error and then returns true, so a failure still
 * counts as a handled action. Only an unmatched name returns false.
 */
package com.ea.fifaultimate.plugins;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;

import com.ea.nimble.pushtng.PushNotification;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class Utilities extends CordovaPlugin {
    private static final String GET_FREE_DISK_SPACE = "getFreeDiskSpace";
    private static final String GET_APP_VERSION = "getAppVersion";
    private static final String SHOW_STORE_APP_PAGE = "showStoreAppPage";
    private static final String REGISTER_NIMBLE = "registerNimble";
    private static final String GET_REGION = "getRegion";

    /**
     * Action names that match none of the handled constants fall through to false, which Cordova
     * treats as an invalid action for the caller.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        if (GET_FREE_DISK_SPACE.equals(action)){
            return getFreeDiskSpace(args,callbackContext);
        }
        else if (GET_APP_VERSION.equals(action)){
            return getAppVersion(args,callbackContext);
        }
        else if (SHOW_STORE_APP_PAGE.equals(action)) {
            return showStoreAppPage(args, callbackContext);
        }else if (REGISTER_NIMBLE.equals(action)) {
            return registerNimble(args, callbackContext);
        }

        return false;
    }

    @SuppressLint("NewApi")
    private boolean getFreeDiskSpace(JSONArray args, CallbackContext callbackContext) {

        StatFs statFs = new StatFs(cordova.getActivity().getCacheDir().getAbsolutePath());
        long availableMemory = 0;

        // Above API 18 the long getters are used. Below it, casting to long before multiplying
        // keeps large block counts from overflowing int arithmetic.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
            availableMemory += statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        else
            availableMemory += (long) statFs.getAvailableBlocks() * statFs.getBlockSize();

        // External cache space is added only when getExternalCacheDir returns a directory, since
        // it returns null when external storage is unavailable.
        if (cordova.getActivity().getExternalCacheDir() != null) {
            statFs = new StatFs(cordova.getActivity().getExternalCacheDir().getAbsolutePath());
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
                availableMemory += statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
            else
                availableMemory += (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        }

        //This returns it in KB
        callbackContext.success((int) (availableMemory / 1024));
        // Example: 2,000,000 free blocks of 4096 bytes give 8,192,000,000 bytes, which is sent as
        // 8,000,000 KB.
        return true;
    }

    private boolean getAppVersion(JSONArray args, CallbackContext callbackContext) {
        PackageInfo pInfo;
        // Any exception from the package lookup goes to the error callback with its message
        // instead of propagating.
        try {
            pInfo = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0);

        } catch (final Exception e) {
            callbackContext.error(e.getMessage());
            return true;
        }

        callbackContext.success(pInfo.versionName);
        return true;
    }

    private boolean showStoreAppPage(JSONArray args, CallbackContext callbackContext) {
        try {
            // The first argument is appended to the URI unencoded as the store id. A missing
            // argument, or no activity able to open the URI, lands in the catch.
            Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + args.getString(0)));
            cordova.getActivity().startActivity(newIntent);
        } catch (final Exception e) {
            callbackContext.error(e.getMessage());
            return true;
        }
        callbackContext.success();
        return true;
    }

    private boolean registerNimble(JSONArray args, CallbackContext callbackContext) {
        try {
            // The birthdate passed to push registration is fixed, parsed from a constant string
            // rather than taken from the arguments.
            Date myUserBirthdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").parse("1990-02-01 00:00:00.000000");
            PushNotification.getComponent().startWithDefaults(args.getString(0), myUserBirthdate, null);
        } catch (final Exception e) {
            callbackContext.error(e.getMessage());
            return true;
        }
        callbackContext.success();
        return true;
    }
}
