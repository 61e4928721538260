/*
 * Shows a full-screen WebView built in code, with JavaScript on, and loads the address from its
 * "key" extra. EnglishToLibraryActivity starts it this way, and so does a row tap in MainPsc when
 * both browser settings are on.
 */
package cz.obteren._library;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Internal browser: loads the address passed under the extra "key".
 */
public class WebViewMy extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links clicked in the page open here, not in another browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("key"));
	}
}
