// Stand-in for the EA Nimble SDK's push broadcast forwarder (outside code that can't be had): hands
// a received push (extras "pushId" and "url") to the launcher activity as an intent with the
// "pushId" extra, the URL as data and any "delay" extra.
package com.ea.nimble.pushtng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class NimblePushTNGBroadcastForwarder extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        handleNewPushNotification(context, intent.getExtras() == null ? new Bundle() : intent.getExtras());
    }

    protected void handleNewPushNotification(Context context, Bundle extras) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launch.putExtra("pushId", extras.getString("pushId"));
        if (extras.getString("url") != null) {
            launch.setData(Uri.parse(extras.getString("url")));
        }
        if (extras.containsKey("delay")) {
            launch.putExtra("delay", extras.getInt("delay"));
        }
        context.startActivity(launch);
    }
}
