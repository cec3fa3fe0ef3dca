package com.ea.gp.fifaultimate;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.ea.EAIO.EAIO;
import com.ea.nimble.ApplicationLifecycle;

import java.util.Objects;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {
    /**
     * Static, so one instance is shared by every MainActivity. createReceiver runs in setupMTX and
     * destroyReceiver in onDestroy for each activity.
     */
    private static final FUTMTX mtx = new FUTMTX();
    private String pendingDeepLinkUrl = null;

    static {
        // Runs when the class loads, before onCreate. If the library is missing, loading
        // MainActivity fails.
        System.loadLibrary("eadpsdklib");
    }

    private OnBackPressedCallback onBackPressedCallback;
    private boolean isInForeground = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // init() creates appView, so it must run before loadUrl and before the inset and back
        // handlers that use appView.
        super.init();

        if(getResources().getInteger(R.integer.is_tablet) == 1) //if tablet
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Check for cold start deep link
        Intent intent = getIntent();
        // Only an ACTION_VIEW launch intent with non-empty data counts as a cold start deep link.
        // The URL is held until the page reports onPageFinished, because the JS handler does not
        // exist before the page loads.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            String data = intent.getDataString();
            if (data != null && !data.isEmpty()) {
                Log.d("MainActivity", "Cold start deep link detected: " + data);
                pendingDeepLinkUrl = data;
                // Mark intent as processed to prevent duplicate processing in onResume
                intent.setAction(null);
            }
        }

        // Load the main web application URL
        // Note: If cold start deep link exists, it will be processed in onMessage("onPageFinished")
        loadUrl(launchUrl);

        // Initialize EA SDKs
        ApplicationLifecycle.onActivityCreate(savedInstanceState, this);
        com.ea.eadp.foundation.ApplicationLifecycle.getInstance().initialize(this, savedInstanceState);
        EAIO.Startup(this);

        //disable WebView Debugging
        WebView.setWebContentsDebuggingEnabled(false);

        // Modern inset handling
        applyWindowInsetProperties();

        // Modern back navigation for Android U+ (API 34+)
        setupModernBackHandling();
    }

    private void applyWindowInsetProperties() {
        ViewCompat.setOnApplyWindowInsetsListener(appView.getView(), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Assumes the web view's layout params are MarginLayoutParams; any other type throws
            // ClassCastException.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBars.top;
            mlp.bottomMargin = systemBars.bottom;
            mlp.leftMargin = systemBars.left;
            mlp.rightMargin = systemBars.right;
            v.setLayoutParams(mlp);
            // Consuming the insets stops child views from applying the same system bar padding a
            // second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Black background behind the inset web view
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    }

    private void setupModernBackHandling() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            onBackPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // When JS has registered for the back button, the press goes only to JS and
                    // the system default does not run.
                    if (appView.isButtonPlumbedToJs(KeyEvent.KEYCODE_BACK)) {
                        loadUrl("javascript:cordova.fireDocumentEvent('backbutton');");
                    } else {
                        // Disabling this callback first lets the dispatcher fall through to the
                        // next handler. Without it, the call would re-enter this method endlessly.
                        // Re-enabling keeps later presses coming here.
                        this.setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                        this.setEnabled(true);
                    }
                }
            };
            getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        ApplicationLifecycle.onActivityStart(this);
        isInForeground = true;
    }

    /**
     * Send a custom javascript event to be handled within the JavascriptInterface
     * @param jsonData data passed as a quoted string argument
     * @param callback name of the JS function to call
     */
    public void toJS(String jsonData, String callback){
        //set default callback function to toJS if not set
        if (callback == null || callback.isEmpty())
            callback = "toJS";

        // The callback name is inserted raw, so it must be a valid JS function name. The data is
        // quoted and escaped so it stays a single string literal.
        String jsCode = callback + "(" + JSONObject.quote(jsonData) + ");";

        //pass to the web engine thread via utility function
        this.runJsCode(jsCode);
    }

    private void runJsCode(String jsCode){
        // Use the main app WebView for all JS calls
        WebView activeWebView = (WebView) appView.getEngine().getView();
        
        Log.d("MainActivity", "Running jsCode: " + jsCode);
        
        // Execute the JavaScript in the active WebView
        activeWebView.post(() -> {
            activeWebView.evaluateJavascript(jsCode, null);
        });
    }

    void onPN(String pushId, String pushData)
    {
        Log.d("MainActivity", "onPN: msgId: " + pushId + ". URL : " + pushData);

        // With a "delay" extra, the push is replayed after that many milliseconds on a worker
        // thread. The extra is read and removed here, before the thread starts, so the replay and
        // any call during the sleep take the direct path and the worker never touches the intent.
        // Null ids become "" for the replay.
        if(getIntent().hasExtra("delay")) {
            String finalPushId = pushId == null ? "" : pushId;
            String finalPushData = pushData == null ? "" : pushData;
            int delay = getIntent().getExtras().getInt("delay");
            getIntent().removeExtra("delay");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        // Restore interrupted state...
                        Thread.currentThread().interrupt();
                    }
                    onPN(finalPushId, finalPushData);
                }
            }).start();
        } else {
            String jsCode = "onPN(" + JSONObject.quote(pushId) + ", " + JSONObject.quote(pushData) + ");";
            runJsCode(jsCode);
        }
    }

    /**
     * Override the onMessage function to receive custom messages
     */
    @Override
    public Object onMessage(String id, Object data)
    {
        // This runs on every Cordova message. A missing pushId extra yields "", and then no push
        // is forwarded. The extra is removed once forwarded, so later messages don't repeat it.
        String pushId = getIntent().hasExtra("pushId") ? getIntent().getExtras().getString("pushId") : "";

        if(!Objects.equals(pushId, "")){
            getIntent().removeExtra("pushId");
            onPN(pushId, getIntent().getDataString());
        }

        // Handle pending cold start deep link when page finishes loading
        if ("onPageFinished".equals(id) && pendingDeepLinkUrl != null) {
            Log.d("MainActivity", "Processing pending deep link: " + pendingDeepLinkUrl);

            String deepLinkUrl = pendingDeepLinkUrl;
            // Cleared before posting so a later onPageFinished, for example after a reload, does
            // not send the link again.
            pendingDeepLinkUrl = null; // Clear to prevent duplicate processing

            // Hand the link to JS after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                String jsCode = "handleOpenURL(" + JSONObject.quote(deepLinkUrl) + ");";
                runJsCode(jsCode);
            }, 500);
        }

        return super.onMessage(id, data);
    }

    /**
     * Handle key up to detect back button presses in older Android versions
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // From API 34 the back key is handled by the OnBackPressedCallback, so this path applies
        // only to older versions. Returning true consumes the key.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            if(KeyEvent.KEYCODE_BACK == keyCode) {
                if(appView.isButtonPlumbedToJs(KeyEvent.KEYCODE_BACK)) {
                    // Forward to JS the back button press
                    loadUrl("javascript:cordova.fireDocumentEvent('backbutton');");
                    return true;
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        mtx.destroyReceiver();

        ApplicationLifecycle.onActivityDestroy(this);

        // Clean up modern back navigation callback
        if (onBackPressedCallback != null) {
            onBackPressedCallback.remove();
            onBackPressedCallback = null;
        }

        // Clear session cookies on destroy
        CookieManager cookieManager = CookieManager.getInstance();
        // Only session cookies are removed; persistent cookies survive the activity.
        cookieManager.removeSessionCookies(null);
    }

    @Override
    protected void onRestart() 
    {
        super.onRestart();
        ApplicationLifecycle.onActivityRestart(this);
    }
    
    @Override
    protected void onStop() 
    {
        super.onStop();
        ApplicationLifecycle.onActivityStop(this);
        isInForeground = false;
    }
    

    @Override
    protected void onPause()
    {
        super.onPause();
        ApplicationLifecycle.onActivityPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ApplicationLifecycle.onActivityResume(this);
        // Handle deep link intent when activity is in foreground (warm start)
        Intent intent = getIntent();
        // getIntent() returns the same intent on every resume. The processed extra keeps one deep
        // link from being handled on each resume.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // Check if this intent has already been processed to prevent duplicate handling
            if (!isDeepLinkProcessed(intent)) {
                markDeepLinkProcessed(intent);
                handleDeepLinkIntent(intent);
            }
        }
    }

    /**
     * Check if a deep link intent has already been processed to prevent duplicate handling
     * @param intent The intent to check
     * @return true if already processed, false otherwise
     */
    private boolean isDeepLinkProcessed(Intent intent) {
        return intent.getBooleanExtra("deep_link_processed", false);
    }

    /**
     * Mark a deep link intent as processed to prevent duplicate handling
     * @param intent The intent to mark as processed
     */
    private void markDeepLinkProcessed(Intent intent) {
        intent.putExtra("deep_link_processed", true);
    }

    /**
     * Handle deep link intent by processing the URL and calling the appropriate JavaScript function
     * @param intent The intent containing the deep link data
     */
    private void handleDeepLinkIntent(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return;
        }

        String scheme = data.getScheme();
        String host = data.getHost();
        String path = data.getEncodedPath();
        String query = data.getEncodedQuery();

        Log.d("MainActivity", "handleDeepLinkIntent - scheme: " + scheme + ", host: " + host + ", path: " + path + ", query: " + query);

        String deepLinkUrl;

        if ("easfc".equals(scheme)) {
            // Build easfc:// URL with host, path, and query as separate components
            StringBuilder urlBuilder = new StringBuilder("easfc://");

            // Add host as first folder
            if (host != null) {
                urlBuilder.append(host);
            } else {
                urlBuilder.append("");
            }
            // Add path if present
            if (path != null) {
                urlBuilder.append(path);
            }

            // Add query parameters after ? as received, still encoded, so an encoded '&' or '='
            // does not change the parameters
            if (query != null) {
                urlBuilder.append("?").append(query);
            }

            deepLinkUrl = urlBuilder.toString();
        } else {
            // For other schemes, use the full URI
            deepLinkUrl = data.toString();
        }

        Log.d("MainActivity", "Calling handleOpenURL with: " + deepLinkUrl);

        String jsCode = "handleOpenURL(" + JSONObject.quote(deepLinkUrl) + ");";
        runJsCode(jsCode);
    }

    /**
     * Get the foreground status of the main activity
     * @return true if activity is in foreground, false otherwise
     */
    public boolean isInForeground() {
        return isInForeground;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cordova hands the result on to the plugin that started the activity.
        super.onActivityResult(requestCode, resultCode, data);
        ApplicationLifecycle.onActivityResult(requestCode, resultCode, data, this);
        com.ea.eadp.foundation.ApplicationLifecycle.getInstance().notifyActivityResult(this, requestCode, resultCode, data);
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        ApplicationLifecycle.onNewIntent(intent, this);
        com.ea.eadp.foundation.ApplicationLifecycle.getInstance().notifyActivityOnNewIntent(this, intent);
        // Replacing the intent makes onResume and onMessage read this one. onNewIntent runs before
        // onResume, so marking it first makes onResume skip it.
        setIntent(intent);

        // Process the deep link of the new intent and mark it as processed
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            markDeepLinkProcessed(intent);
            handleDeepLinkIntent(intent);
        }
    }

    public void setupMTX(){
        mtx.createReceiver(this);
    }

    /**
     * Start the purchase with the mtx plugin
     *
     * @param productId - the id of the product to purchase
     */
    public void startMTXPurchase(String productId){
        mtx.startPurchase(productId);
    }
    /**
     * Finalize a purchase with the mtx plugin.
     *
     * @param success   - Did this purchase go through
     * @param orderId   - the id of the order
     * @param orderInfo - The order information
     */
    public void finalizeMTXPurchase(boolean success, String orderId, String orderInfo){
        mtx.finalizePurchase(success, orderId, orderInfo);
    }
}
