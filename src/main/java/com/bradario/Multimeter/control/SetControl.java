/*
 * Reads the record interval from the default shared preferences. It also writes every client's
 * recorded readings to CSV files in the Multimeter folder of external storage, in the line format
 * that AddDataThread reads back.
 */
package com.bradario.Multimeter.control;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.bradario.Multimeter.MultimeterActivity;
import com.bradario.Multimeter.MultimeterClient;
import com.owon.MultimeterBLE.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The record interval setting and the data files.
 */
public class SetControl {
	private static final String TAG = "SetControl";
	private static final int DEFAULT_INTERVAL = 1000;

	/** The interval between recorded readings in ms, as set in the settings screen. */
	public static int getInterval(Context context) {
		// The setting is stored as a string. A missing value makes parseInt(null) throw, so both
		// that and non-numeric values fall back to 1000 ms.
		String interval = PreferenceManager.getDefaultSharedPreferences(context).getString("interval", null);
		try {
			return Integer.parseInt(interval);
		} catch (NumberFormatException e) {
			return DEFAULT_INTERVAL;
		}
	}

	/** The folder of the data files under external storage. */
	public static File getDataFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Multimeter");
	}

	/** Writes one CSV file per client: index,value,function,valueString,unit,time a line. */
	public static void saveData(Context context) {
		File folder = getDataFolder();
		folder.mkdirs();
		CharSequence now = DateFormat.format("yyyyMMdd_HHmmss", System.currentTimeMillis());
		List<String> names = new ArrayList<String>();
		for (MultimeterClient client : MultimeterActivity.getClients()) {
			// Colons are removed from the address, and all files of one save share one timestamp
			// to the second. A second save within the same second writes the same names, and
			// FileWriter replaces those files.
			File file = new File(folder, client.getAddress().replace(":", "") + "_" + now + ".csv");
			try (FileWriter writer = new FileWriter(file)) {
				for (MultimeterClient.Data d : client.getReceivedData()) {
					writer.write(d.index + "," + d.value + "," + d.func + "," + d.valueString + "," + d.unit + "," + d.time + "\n");
				}
				// Only files written without error are named in the toast.
				names.add(file.getName());
			} catch (IOException e) {
				Log.e(TAG, "[ Multimeter ][ SetControl ] :: Error :: saveData: " + e);
			}
		}
		Toast.makeText(context, context.getString(R.string.saved_files, TextUtils.join(", ", names)), Toast.LENGTH_LONG).show();
	}
}
