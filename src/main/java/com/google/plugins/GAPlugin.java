/*
 * Forwards Cordova JavaScript calls to Google Analytics: pluginInitialize sets up the shared
 * analytics instance and this plugin's tracker, and execute turns "trackEvent" and "trackPage"
 * actions into event and screen-view hits. Each handled action sends a summary of its arguments to
 * the success callback, and any failure goes to the error callback.
 */
package com.google.plugins;

import android.util.Log;

import com.ea.gp.fifaultimate.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class GAPlugin extends CordovaPlugin {
	
	private static final String TAG = "GoogleAnalyticsPlugin";
	private static GoogleAnalytics sAnalytics;
	private Tracker mTracker = null;
	
	@Override
	protected void pluginInitialize() {
		Log.d(TAG, "Starting Google Analytics plugin");
		sAnalytics = GoogleAnalytics.getInstance(this.cordova.getActivity());
		// Hits are queued on the device and sent every 120 seconds.
		sAnalytics.setLocalDispatchPeriod(120);
		sAnalytics.reportActivityStart(this.cordova.getActivity());
		
		if (mTracker == null) {
			mTracker = sAnalytics.newTracker(R.xml.global_tracker);
		}
	} 		

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext){
		// Stays false for unknown actions and when an exception is caught.
		boolean result = false;
		try
		{
			if (mTracker != null)
			{
				if (action.equals("trackEvent")) {
					// Expects args as [category, action, label, value]; a missing entry or
					// non-numeric value throws and reaches the catch block.
					mTracker.send(new HitBuilders.EventBuilder().setCategory(args.getString(0)).setAction(args.getString(1)).setLabel(args.getString(2)).setValue(args.getLong(3)).build());
					String retv = "trackEvent - category = " + args.getString(0) + 
							"; action = " + args.getString(1) +
							"; label = " + args.getString(2) + 
							"; value = " + args.getLong(3);
					Log.i(TAG, retv);
					callbackContext.success(retv);
					result = true;
				}
				else if (action.equals("trackPage"))
				{
					// The screen name is set on the tracker, so the screen-view hit built next
					// carries it.
					mTracker.setScreenName(args.getString(0));
					mTracker.send(new HitBuilders.ScreenViewBuilder().build());	
			        
			        // Set screen name to null so that it will not be batched into next hits... 
			        mTracker.setScreenName(null); 

					String retv = "trackPage - url = " + args.getString(0);
					Log.i(TAG, retv);
					callbackContext.success(retv);
					result = true;
				}
			}
			else
			{
				Log.i(TAG, "GAPlugin wasn't initialized correctly.");
				callbackContext.error("GAPlugin wasn't initialized correctly.");
			}
		}
		catch (Exception e)
		{
			callbackContext.error(e.getMessage());
		}

		return result;
	}
}
