package com.evrizo.mobile.android.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.R;

/**
 * The settings screen. Changes made while it is open reach the service when it closes.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobileConfig.get().preferencesActivityStarted();
	}

	@Override
	protected void onPause() {
		MobileConfig.get().preferencesActivityStopped();
		super.onPause();
	}
}
