/*
 * Settings screen built from advanced_preferences.xml. PreferenceActivity keeps the values in the
 * default shared preferences, which MainPsc reads again when this screen returns.
 */
package cz.obteren.psc_cr;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Nastavení: advanced_preferences.xml.
 */
public class PreferencesLib extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.advanced_preferences);
	}
}
