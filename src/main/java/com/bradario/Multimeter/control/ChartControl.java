/*
 * Supplies the chart page with fixed record and value limits, the fill-mode setting, client lookup
 * through MultimeterActivity's shared list, tab colouring, and the exit and settings dialogs.
 * Construction stores the settings defaults, so getFillMode and SetControl.getInterval find values
 * before the user has opened the settings screen.
 */
package com.bradario.Multimeter.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bradario.Multimeter.MultimeterActivity;
import com.bradario.Multimeter.MultimeterClient;
import com.bradario.Multimeter.SettingActivity;
import com.bradario.Multimeter.tools.ProcessTool;
import com.owon.MultimeterBLE.R;

import java.util.List;

/**
 * Settings, bounds, clients and dialogs of the chart page.
 */
public class ChartControl {
	private static final int REC_NUM = 100000;
	private static final double LOW_LIMIT = -10000;
	private static final double HI_LIMIT = 10000;

	/** Stores the settings screen's defaults the first time the chart page opens. */
	public ChartControl(Activity activity) {
		// With readAgain false the defaults are applied only once, so later user choices are not
		// overwritten.
		PreferenceManager.setDefaultValues(activity, R.xml.settings, false);
	}

	public int getRecNum() {
		return REC_NUM;
	}

	public double getLowLimit() {
		return LOW_LIMIT;
	}

	public double getHiLimit() {
		return HI_LIMIT;
	}

	public boolean getFillMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fill_mode", false);
	}

	public boolean isClientAddress(String address) {
		// True only for an address in the shared client list; any other key, such as a data file
		// path, gives false.
		return getClient(address) != null;
	}

	public MultimeterClient getClient(String address) {
		return MultimeterActivity.getClient(address);
	}

	/** Colours tab i's title with colour i and marks the current tab. */
	public void updateTab(Activity activity, TabHost tabHost, String tabId, List<Integer> colors) {
		TabWidget widget = tabHost.getTabWidget();
		// The loop is bounded by both counts, so tabs beyond the colour list keep their look and
		// are never marked as current.
		for (int i = 0; i < widget.getTabCount() && i < colors.size(); i++) {
			TextView title = (TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title);
			if (title != null) {
				title.setTextColor(colors.get(i));
			}
			widget.getChildTabViewAt(i).setBackgroundColor(i == tabHost.getCurrentTab() ? Color.DKGRAY : Color.BLACK);
		}
	}

	public void exitDialog(final Activity activity) {
		new AlertDialog.Builder(activity).setMessage(R.string.dialog_message_exit)
				.setPositiveButton(R.string.dialog_ok, (dialog, which) -> ProcessTool.killProcess(activity))
				.setNegativeButton(R.string.dialog_cancel, null).show();
	}

	public void openSettingDialog(Activity activity) {
		activity.startActivity(new Intent(activity, SettingActivity.class));
	}
}
