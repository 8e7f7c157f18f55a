/*
 * Hosts the VK login page in a full-screen WebView and returns its outcome to the caller as an
 * activity result. onCreate clears the cache and cookies, builds the auth URL from the
 * "permissions" extra and loads it. Every page start passes its URL to parseUrl. On the redirect
 * URL, parseUrl returns "token" and "user_id" with RESULT_OK, or RESULT_CANCELED when the user
 * denied access. A redirect page with neither marker has its HTML logged through the HTMLOUT
 * JavaScript bridge and opens a send-logs dialog, whose positive click emails the debug logs.
 */
package ag.shape.groupvox.base.visual;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.utils.FeedbackUtility;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.visual.base.BaseDialog;
import ag.shape.groupvox.base.visual.base.PTTBaseActivity;
import ag.shape.groupvox.base.visual.components.SafeToast;
import ag.shape.groupvox.base.visual.dialogs.SendLogsDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.perm.kate.api.Auth;

import org.apache.commons.lang.StringUtils;

public class VKLoginActivity extends PTTBaseActivity {

    private WebView mWebView;

    /**
     * Clears the base-class flags before onCreate runs, so this screen neither connects to the
     * gate nor checks a token.
     */
    public VKLoginActivity() {
        mShouldConnectToGate = false;
        mShouldCheckToken = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_webview);

        mWebView = (WebView) findViewById(R.id.full_screen_web_view);

        mWebView.getSettings().setJavaScriptEnabled(true);

        // Clearing the cache here and the cookies below makes each login start without a stored VK
        // session.
        mWebView.clearCache(true);

        // The name "HTMLOUT" must match the window.HTMLOUT call in the javascript: URL used in
        // onPageFinished.
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

        mWebView.setWebViewClient(new WebViewClient());

        // The sync manager has to be created before CookieManager is used on older platform
        // versions.
        CookieSyncManager.createInstance(this);

        CookieManager cm = CookieManager.getInstance();
        if (cm.hasCookies()) {
            cm.removeAllCookie();
        }

        // don't keep entered credentials in the webview's form data
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mWebView.getSettings().setSaveFormData(false);
            mWebView.getSettings().setSavePassword(false);
            mWebView.clearFormData();
            Logger.d("webview's form data was cleared");
        }

        String url = Auth.getUrl("YOUR_VK_APP_ID", getIntent().getStringExtra("permissions"));
        mWebView.loadUrl(url);

    }

    private void parseUrl(String url) {
        try {

            if (StringUtils.isEmpty(url))
                return;

            if (url.startsWith(Auth.redirect_url)) {
                if (url.contains("access_token=")) {
                    // auth[0] is the token and auth[1] the user id, matching the extras
                    // SignInActivity reads. A bad id number throws, is logged below, and the
                    // activity stays open.
                    String[] auth= Auth.parseRedirectUrl(url);
                    Intent intent = new Intent();
                    intent.putExtra("token", auth[0]);
                    intent.putExtra("user_id", Long.parseLong(auth[1]));
                    Logger.d("VK auth success");
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else if (url.contains("error_reason=user_denied")) {
                    SafeToast.showToastAnyThread(getString(R.string.user_denied_native_authorization));
                    Logger.d("User denied VK authorization");
                    setResult(Activity.RESULT_CANCELED, new Intent());
                    finish();
                }
            }
        }
        catch (Exception e) {
            Logger.e("Can't process URL during VK login" , e);
        }
    }

    @Override
    public void onDialogPositiveClick(BaseDialog dialog) {
        super.onDialogPositiveClick(dialog);
        if (dialog instanceof SendLogsDialog) {
            mSettings.printAllSettingsToLog();
            Logger.v("Sending logs to devs");
            FeedbackUtility.emailDebugLogsToSupport(this, mSettings);
        }
    }

    // receives the page's HTML from JavaScript and writes it to the log
    class MyJavaScriptInterface {
        public void showHTML(String html) {
            Logger.d("inner html:" + html);
        }
    }

    class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // When the URL carries access_token, only the redirect base is logged, so the token
            // never reaches the log.
            Logger.v("VK.onPageStarted: " + (url != null && url.contains("access_token=") ? Auth.redirect_url : url));
            super.onPageStarted(view, url, favicon);
            parseUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A redirect that carries neither a token nor a denial counts as an unexpected result
            // and triggers the diagnostics below.
            if (url.startsWith(Auth.redirect_url) && !url.contains("access_token=") && !url.contains("error_reason=user_denied")){
                Logger.d("redirect url: " + url);
                mWebView.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                SendLogsDialog dialog = new SendLogsDialog();
                dialog.showNow(VKLoginActivity.this);
            }
        }
    }
}
