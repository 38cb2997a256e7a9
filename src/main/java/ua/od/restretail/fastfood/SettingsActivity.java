/*
 * Shows the settings screen by loading its preference entries from the preferences XML resource
 * when the activity is created.
 */
package ua.od.restretail.fastfood;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: every key that StartActivity.getPreferences() reads
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
