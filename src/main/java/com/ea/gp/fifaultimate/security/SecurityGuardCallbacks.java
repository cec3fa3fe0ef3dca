/*
 * Receives the results of a set of device and app integrity checks as static callbacks, one pair
 * per check: a NonTamper method for a passing result and a Tamper method for a detected problem.
 * Every method takes only an Android Context and has an empty body, so each call returns at once
 * without keeping state, logging or throwing. No call order is required, because no method reads
 * or writes shared state.
 */
package com.ea.gp.fifaultimate.security;

import android.content.Context;

public class SecurityGuardCallbacks {

    private static final String TAG = "SecurityGuard";

    /**
     * The Context is accepted by every callback but never read, so passing null causes no error
     * here.
     */
    public static void onRootDetectionNonTamper(Context context) { }

    /**
     * A Tamper callback behaves exactly like its NonTamper partner, since neither body has any
     * statements.
     */
    public static void onRootDetectionTamper(Context context) { }

    public static void onSignatureCheckNonTamper(Context context) { }

    public static void onSignatureCheckTamper(Context context) { }

    public static void onDebuggerDetectionNonTamper(Context context) { }

    public static void onDebuggerDetectionTamper(Context context) { }

    public static void onProtectionIntegrityNonTamper(Context context) { }

    public static void onProtectionIntegrityTamper(Context context) { }

    public static void onEmulatorDetectionNonTamper(Context context) { }

    public static void onEmulatorDetectionTamper(Context context) { }

    public static void onBootloaderIntegrityNonTamper(Context context) { }

    public static void onBootloaderIntegrityTamper(Context context) { }

    public static void onAccessibilityServiceDetectionNonTamper(Context context) { }

    public static void onAccessibilityServiceDetectionTamper(Context context) { }

    public static void onDynamicInstrumentationDetectionNonTamper(Context context) { }

    public static void onDynamicInstrumentationDetectionTamper(Context context) { }

    public static void onHookDetectionNonTamper(Context context) { }

    public static void onHookDetectionTamper(Context context) { }

    public static void onMaliciousPackageDetectionNonTamper(Context context) { }

    public static void onMaliciousPackageDetectionTamper(Context context) { }

    public static void onResourceVerificationNonTamper(Context context) { }

    public static void onResourceVerificationTamper(Context context) { }

    public static void onSideloadingDetectionNonTamper(Context context) { }

    public static void onSideloadingDetectionTamper(Context context) { }

    public static void onUsbDebuggingModeDetectionNonTamper(Context context) { }

    public static void onUsbDebuggingModeDetectionTamper(Context context) { }

    public static void onVirtualControlDetectionNonTamper(Context context) { }

    public static void onVirtualControlDetectionTamper(Context context) { }

    public static void onVirtualizationDetectionNonTamper(Context context) { }

    public static void onVirtualizationDetectionTamper(Context context) { }

    /**
     * The checksum pair follows the same pattern as the others, so a clean result and a tamper
     * result have the same outcome.
     */
    public static void onChecksumNonTamper(Context context) { }

    public static void onChecksumTamper(Context context) { }

}
