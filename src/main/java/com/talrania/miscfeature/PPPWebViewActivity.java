package com.talrania.miscfeature;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the "url" extra in a full-screen web view that keeps links inside it. "disableTitle" drops
 * the title bar; "disableBackButton" makes the back key do nothing, otherwise it goes back in the
 * page's history and closes the activity when there is none.
 */
public class PPPWebViewActivity extends Activity {

	private WebView _webView;
	private boolean _disableBackButton;

	/**
	 * A web view with JavaScript on; callers set their own WebViewClient.
	 */
	public static WebView createWebView(Activity activity) {
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		return webView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// showWebView sends only the url, so missing booleans read as false.
		Bundle extras = this.getIntent().getExtras();
		_disableBackButton = extras.getBoolean("disableBackButton");
		if (extras.getBoolean("disableTitle")) {
			// This must come before setContentView below, because Android throws if a window
			// feature is requested after content is added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		_webView = createWebView(this);
		_webView.setWebViewClient(new WebViewClient());
		setContentView(_webView);
		_webView.loadUrl(extras.getString("url"));
	}

	@Override
	public void onBackPressed() {
		// Returning without calling super means the back key never finishes the activity in this
		// mode.
		if (_disableBackButton)
			return;
		if (_webView.canGoBack()) {
			_webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
