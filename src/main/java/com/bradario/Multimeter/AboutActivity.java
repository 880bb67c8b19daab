/*
 * Shows one text line with the app name and the installed version name, which is read from the
 * package manager for this app's own package.
 */
package com.bradario.Multimeter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.owon.MultimeterBLE.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// When the package info is missing, only the name and a trailing space are shown.
			version = "";
		}
		TextView text = new TextView(this);
		text.setText(getString(R.string.app_name) + " " + version);
		setContentView(text);
	}
}
