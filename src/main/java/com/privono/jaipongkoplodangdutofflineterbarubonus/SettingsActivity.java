/*
 * Hosts a PreferenceFragmentCompat that inflates the settings from the preferences XML and fills
 * the whole content view.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The app's settings screen, built from res/xml/preferences.xml.
 */
public class SettingsActivity extends AppCompatActivity {

	public static class SettingsFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
			setPreferencesFromResource(R.xml.preferences, rootKey);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation. After a configuration change the fragment manager restores the
		// fragment itself, and replacing it again would create a new one and lose the restored
		// state.
		if (null == savedInstanceState) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment())
					.commit();
		}
	}
}
