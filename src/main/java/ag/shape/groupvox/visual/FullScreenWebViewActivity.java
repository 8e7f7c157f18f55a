/*
 * Shows one web page full screen, with the URL and an optional title taken from the intent extras.
 * A missing intent, extras or URL closes the activity at once. Page loads run in a WebView with
 * JavaScript on, and an inner WebViewClient reports each load's start and finish to the base
 * activity's progress methods.
 */
package ag.shape.groupvox.visual;

import ag.shape.groupvox.R;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.visual.base.PTTBaseActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.lang.StringUtils;

/**
 * Displays full-screen web page.
 */
public class FullScreenWebViewActivity extends PTTBaseActivity {

    /* Constants */
    public static final String URL_TO_LOAD_INTENT_KEY = "url-to-load";
    public static final String ACTIVITY_TITLE_INTENT_KEY = "activity-title";

    /* Variables */
    private WebView mWebView;

    /**
     * The base-class flags are set in the constructor so they are in place before onCreate runs,
     * turning off the gate connection and FB token check for this screen.
     */
    public FullScreenWebViewActivity() {
        mShouldConnectToGate = false;
        mShouldCheckFBToken = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent == null || intent.getExtras() == null) {
            Logger.w("Can't show user profile for empty intent");
            finish();
            return;
        }

        String url = intent.getExtras().getString(URL_TO_LOAD_INTENT_KEY);
        if(StringUtils.isEmpty(url)) {
            Logger.w("Can't show user profile for empty URL");
            finish();
            return;
        }

        setContentView(R.layout.activity_full_screen_webview);

        // set title if available
        String title = intent.getStringExtra(ACTIVITY_TITLE_INTENT_KEY);
        if(StringUtils.isNotEmpty(title)) {
            setTitle(title);
        }

        mWebView = (WebView)findViewById(R.id.full_screen_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new PTTWebViewClient());

        // Sets up the cookie sync manager before the first page load.
        CookieSyncManager.createInstance(this);

        // finally load page
        mWebView.loadUrl(url);
    }

    /**
     * Inner, non-static class so it can call the activity's operationInProgress and
     * operationFinished for each page load.
     */
    class PTTWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.v("onPageStarted: " + url);
            operationInProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.v("onPageFinished: " + url);
            operationFinished();
        }
    }

}
