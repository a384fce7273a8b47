package cz.obvero.androidcallback;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. ObveroPrefs reads what it stores from the default SharedPreferences.
 */
public class UserPreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
