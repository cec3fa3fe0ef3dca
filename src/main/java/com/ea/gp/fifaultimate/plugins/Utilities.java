/*
 * Cordova plugin that answers three JavaScript actions: free space near the app's cache
 * directories in KiB, the installed package's versionName, and opening a store page for a given
 * package id through a market: URI. Unknown actions return false without any callback. The three
 * handlers return true even when they report an error through the callback.
 */
package com.ea.gp.fifaultimate.plugins;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.StatFs;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class Utilities extends CordovaPlugin {

    /*
     *  PUBLIC FUNCTIONS
     */
    private static final String GET_FREE_DISK_SPACE = "getFreeDiskSpace";
    private static final String GET_APP_VERSION = "getAppVersion";
    private static final String SHOW_STORE_APP_PAGE = "showStoreAppPage";

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        if(GET_FREE_DISK_SPACE.equals(action)) {
            return getFreeDiskSpace(args, callbackContext);
        } else if(GET_APP_VERSION.equals(action)) {
            return getAppVersion(args, callbackContext);
        } else if(SHOW_STORE_APP_PAGE.equals(action)) {
            return showStoreAppPage(args, callbackContext);
        }

        return false; // Unknown action, unsupported
    }

    private boolean getFreeDiskSpace(final JSONArray args, final CallbackContext callbackContext) {
        // Free space of the internal and external cache dirs, reported in KiB
        long freeBytes = 0L;
        StatFs cacheDirStat = new StatFs(cordova.getActivity().getCacheDir().getAbsolutePath());
        // Available blocks times block size gives the free bytes. For example, 1,000,000 blocks of
        // 4096 bytes give 4,096,000,000 bytes, which become 4,000,000 KiB after the division
        // below.
        freeBytes += (cacheDirStat.getAvailableBlocksLong() * cacheDirStat.getBlockSizeLong());

        // getExternalCacheDir returns null when shared storage is unavailable, and that volume is
        // then left out of the sum.
        if(cordova.getActivity().getExternalCacheDir() != null) {
            StatFs externalCacheDirStat = new StatFs(cordova.getActivity().getExternalCacheDir().getAbsolutePath());
            freeBytes += (externalCacheDirStat.getAvailableBlocksLong() * externalCacheDirStat.getBlockSizeLong());
        }

        freeBytes = freeBytes / 1024;

        // The cast to int keeps totals up to Integer.MAX_VALUE KiB, about 2 TiB, unchanged.
        callbackContext.success((int)freeBytes);
        return true;
    }

    private boolean getAppVersion(final JSONArray args, final CallbackContext callbackContext) {
        PackageInfo pInfo;
        try {
            pInfo = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0);
        } catch (Exception e) {
            // Failures from the package lookup reach JavaScript as the exception message only.
            callbackContext.error(e.getMessage());
            return true;
        }

        callbackContext.success(pInfo.versionName);
        return true;
    }

    private boolean showStoreAppPage(final JSONArray args, final CallbackContext callbackContext) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + args.getString(0)));
            cordova.getActivity().startActivity(intent);
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
            return true;
        }

        callbackContext.success();
        return true;
    }
}
