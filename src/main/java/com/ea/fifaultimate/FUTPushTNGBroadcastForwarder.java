package com.ea.fifaultimate;

import android.content.Context;
import android.os.Bundle;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.pushtng.NimblePushTNGBroadcastForwarder;

public class FUTPushTNGBroadcastForwarder extends NimblePushTNGBroadcastForwarder {

	@Override
	protected void handleNewPushNotification(Context context, Bundle notification){
		// This applies only when neither the main application nor any activity is running. The
		// value is stored under the "delay" key, the same key FUTMobileActivity.onPN reads.
		if (!ApplicationEnvironment.isMainApplicationRunning() && ApplicationEnvironment.getCurrentActivity() == null) {
			//if the app isn't running yet, delay handling of the notification by 5000 ms
			notification.putInt("delay", 5000);
		}
		super.handleNewPushNotification(context, notification);
	}
}
