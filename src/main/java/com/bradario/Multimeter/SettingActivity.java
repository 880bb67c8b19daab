/*
 * Shows the settings defined in R.xml.settings; SetControl and ChartControl read its interval and
 * fill_mode values from the default shared preferences.
 */
package com.bradario.Multimeter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.owon.MultimeterBLE.R;

/**
 * The settings screen: record interval and fill mode.
 */
public class SettingActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
