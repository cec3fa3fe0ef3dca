/*
 * When neither the main application nor a current activity is running, adds a "delay" of 5000 to a
 * new push notification's extras; in every case it then passes the extras to the Nimble
 * forwarder's default handling.
 */
package com.ea.gp.fifaultimate;

import android.content.Context;
import android.os.Bundle;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.pushtng.NimblePushTNGBroadcastForwarder;

public class FUTPushTNGBroadcastForwarder extends NimblePushTNGBroadcastForwarder {

    @Override
    protected void handleNewPushNotification(Context context, Bundle extras) {
        if (!ApplicationEnvironment.isMainApplicationRunning() && ApplicationEnvironment.getCurrentActivity() == null) {
            // Delay the processing of push notifications while the app is not running.
            extras.putInt("delay", 5000);
        }

        super.handleNewPushNotification(context, extras);
    }
}
