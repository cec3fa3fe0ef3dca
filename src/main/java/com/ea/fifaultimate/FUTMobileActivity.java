package com.ea.fifaultimate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ea.nimble.ApplicationLifecycle;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.apache.cordova.CordovaActivity;
import org.xwalk.core.XWalkView;

public class FUTMobileActivity extends CordovaActivity {

    /**
     * Certificate subject that marks a build as signed with the Android debug key. isDebuggable
     * compares each signing certificate against it.
     */
    private static final X500Principal DEBUG_DN = new X500Principal( "CN=Android Debug,O=Android,C=US" );

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run before loadUrl so the web view exists when the start page loads.
        super.init();

        super.loadUrl(super.launchUrl);

        EasyTracker.getInstance(this).activityStart(this);
        ApplicationLifecycle.onActivityCreate(savedInstanceState, this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	// Remote WebView debugging is turned on only for debug-signed builds. This API exists
        	// from KitKat on, so older devices skip it.
        	WebView.setWebContentsDebuggingEnabled(isDebuggable(this));
        }

    }

    @Override
    public void onStart() {
    	super.onStart();
    	ApplicationLifecycle.onActivityStart(this);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled. A null value becomes the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @SuppressLint("NewApi")
	void onPN(final String msgId, final String URL)
    {
		Log.d("MainActivity", "onPN: msgId: " + msgId + ". URL : " + URL) ;
		// When the intent carries a "delay" extra, the call is repeated on a background thread
		// after sleeping that many milliseconds. The extra is read and removed before the thread
		// starts, so the retry takes the direct path and the thread never touches the intent.
		if (getIntent().hasExtra("delay")){
			// On the delayed path, nulls become empty strings, so JavaScript gets '' instead of
			// 'null'.
			final String messageId = (msgId == null?"":msgId) ;
			final String url=(URL == null?"":URL) ;
			final int delay = getIntent().getExtras().getInt("delay");
			getIntent().removeExtra("delay");
			new Thread(new Runnable() {
		        public void run() {
		        	try {
		        		Thread.sleep(delay);
		    		} catch (InterruptedException e) {
		    			// An interruption happened, restore the interrupted state
		    			Thread.currentThread().interrupt();
		    		}
		        	onPN(messageId, url) ;

		        }
		    }).start(); 
		}
		else {
		final XWalkView xWV = (XWalkView)this.appView.getEngine().getView();
		final String jsCode = "onPN('"+ escapeJs(msgId) + "', '"+escapeJs(URL)+"');" ;
		// The load is posted to the view's thread because the delayed path calls onPN from a
		// background thread.
		xWV.post(  new Runnable () {
			@Override
			public void run() {
				xWV.load("javascript:" + jsCode, null);
			}
		});
		}
		
    }


    @Override
    public Object onMessage(String id, Object data) {
    	String pushId = "";
		// A pushId is forwarded only when the current intent carries a non-empty one. This check
		// runs on every message; the extra is removed once forwarded, so it is forwarded once.
		if (getIntent().hasExtra("pushId")){
			Bundle bundle = getIntent().getExtras();
			pushId = bundle.getString("pushId");
		}
		if (!"".equals(pushId)){
			getIntent().removeExtra("pushId");
			onPN(pushId, getIntent().getDataString()) ;

		}
    	return super.onMessage(id, data);
    
    }

    /**
     * Forwards the hardware back button to JavaScript when a handler
     * is registered for it, otherwise uses the default handling.
     * @param keyCode
     * @param event
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(KeyEvent.KEYCODE_BACK == keyCode ) {
        	// The back key goes to JavaScript only when a page handler is registered for it.
        	// Otherwise the default handling applies.
        	if (appView.isButtonPlumbedToJs(KeyEvent.KEYCODE_BACK)) {
        		//user custom back button handler
                loadUrl("javascript:cordova.fireDocumentEvent('backbutton');");
                return true;
        	}
        	else {
        		return super.onKeyUp(keyCode, event);
        	}
        }
        return super.onKeyUp(keyCode, event);
    }
   
    
    @Override
    public void onDestroy() {
        super.onDestroy(); 
        
        EasyTracker.getInstance(this).activityStop(this);
        ApplicationLifecycle.onActivityDestroy(this);
        
        // Delete all session cookies
        CookieManager.getInstance().removeSessionCookies(null);
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
    	ApplicationLifecycle.onActivityRestart(this);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	ApplicationLifecycle.onActivityStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationLifecycle.onActivityPause(this);
    }

    @Override
    public void onResume(){
    	super.onResume();
    	ApplicationLifecycle.onActivityResume(this);   
    }
    
	@Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the intent lets onMessage and onPN see the extras of the newest launch, such
        // as "pushId" and "delay".
        setIntent(intent);
    }

    /**
     * Returns whether this application is signed with the Android debug certificate.
     */
    private boolean isDebuggable( Context ctx ) {
        // Returns true as soon as any signing certificate matches DEBUG_DN. A missing package or
        // an unparsable certificate leaves it false.
        boolean debuggable = false;
        Signature[] signatures;

        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo( ctx.getPackageName(), PackageManager.GET_SIGNATURES );
            signatures = pinfo.signatures;

            for ( int i = 0; i < signatures.length; i++ ) {

                CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
                ByteArrayInputStream stream = new ByteArrayInputStream( signatures[i].toByteArray() );
                X509Certificate cert = (X509Certificate)cf.generateCertificate( stream );
                debuggable = cert.getSubjectX500Principal().equals( DEBUG_DN );
                if ( debuggable ) {
                    break;
                }
            }

        } catch ( PackageManager.NameNotFoundException e ) {
            // debuggable variable will remain false
        } catch ( CertificateException e ) {
            // debuggable variable will remain false
        }

        return debuggable;
    }

}
