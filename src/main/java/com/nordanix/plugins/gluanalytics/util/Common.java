/*
 * Static helper that reads the running package's versionCode from the package manager, throwing
 * NameNotFoundException if the package isn't found.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class Common {

    private Common() {
    }

    /**
     * The versionCode of this app's package.
     */
    public static int packageVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
}
