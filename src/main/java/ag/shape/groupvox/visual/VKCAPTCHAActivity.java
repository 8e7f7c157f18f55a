/*
 * Loads the URL from the intent's data in a WebView and finishes once a page whose URL contains
 * "vkCaptchaResolver" starts loading. Back and the action-bar Up button only show a toast, so
 * reaching that page is the way this screen closes itself.
 */
package ag.shape.groupvox.visual;

import ag.shape.groupvox.R;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.visual.base.PTTBaseActivity;
import ag.shape.groupvox.visual.components.SafeToast;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;

public class VKCAPTCHAActivity extends PTTBaseActivity {
	private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_captcha);
		getSupportActionBar().setTitle(getString(R.string.captcha_needed_activity_title));

        mWebView = (WebView) findViewById(R.id.captcha_web_view);

		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.clearCache(true);

		mWebView.setWebViewClient(new CaptchaWebClient());

        // If the intent has no data, String.valueOf turns it into the text "null".
        String url = String.valueOf(getIntent().getData());
        mWebView.loadUrl(url);

    }

	private class CaptchaWebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The activity closes as soon as navigation to the resolver URL begins, without
			// waiting for the page to load.
			if (url != null && url.contains("vkCaptchaResolver")){
				finish();
			}
		}
	}

	@Override
	public void onBackPressed(){
		Logger.d("+ " + getClass().getSimpleName() + ".onBackPressed();");
		SafeToast.showToastAnyThread(getString(R.string.captcha_needed_toast_text));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Up is consumed with a toast instead of navigating away, and the method returns
				// true.
				SafeToast.showToastAnyThread(getString(R.string.captcha_needed_toast_text));
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}


}
