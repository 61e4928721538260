/*
 * A pass-through activity with no screen of its own. It puts the word from its "key" extra into a
 * translate.google.cz address, hands that to WebViewMy, then finishes.
 */
package cz.obteren._library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Slovník: shows the English-Czech translation of the word passed under the extra "key"
 * in the internal browser.
 */
public class EnglishToLibraryActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Intent myIntent = new Intent(this, WebViewMy.class);
			myIntent.putExtra("key", "https://translate.google.cz/?sl=en&tl=cs&text="
					+ URLEncoder.encode(getIntent().getStringExtra("key"), "UTF-8"));
			startActivity(myIntent);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Runs on every path, so this activity never stays open under the browser.
		finish();
	}
}
