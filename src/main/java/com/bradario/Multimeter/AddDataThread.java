/*
 * Runs off the main thread to gather the readings for one chart series, then hands them to the
 * chart page's handler. The key is either a live client's address, which gives a copy of its
 * recorded readings, or a file path read as CSV in the format SetControl.saveData writes. Points
 * and table rows are appended inside a posted Runnable, followed by MESSAGE_ADD_DATA_COMPLETE
 * carrying the key.
 */
package com.bradario.Multimeter;

import android.util.Log;

import org.achartengine.model.XYSeries;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the readings of one series of the chart page: a client's recorded readings, or the lines
 * of a saved data file. The points and rows are added on the page's thread.
 */
class AddDataThread extends Thread {
	private static final String TAG = "AddDataThread";

	private final MultimeterChartActivity mActivity;
	private final String mAddress;

	AddDataThread(MultimeterChartActivity activity, String address) {
		mActivity = activity;
		mAddress = address;
	}

	@Override
	public void run() {
		final List<MultimeterClient.Data> data = new ArrayList<MultimeterClient.Data>();
		MultimeterClient client = MultimeterActivity.getClient(mAddress);
		if (client != null) {
			data.addAll(client.getReceivedData());
		}
		else {
			// When no client has this key, the key is a file path. A bad number ends reading but
			// keeps the lines parsed so far, because the catch is outside the loop.
			try (BufferedReader reader = new BufferedReader(new FileReader(mAddress))) {
				for (String line; (line = reader.readLine()) != null;) {
					// Limit -1 keeps trailing empty fields, so a line with an empty time still has
					// six. Lines with any other field count, such as one whose function contains a
					// comma, are skipped.
					String[] f = line.split(",", -1);
					if (f.length == 6) {
						data.add(new MultimeterClient.Data(Integer.parseInt(f[0]), Double.parseDouble(f[1]), f[2], f[3], f[4], f[5]));
					}
				}
			} catch (IOException | NumberFormatException e) {
				Log.e(TAG, "[ Multimeter ][ AddDataThread ] :: Error :: " + mAddress + ": " + e);
			}
		}
		mActivity.mHandler.post(new Runnable() {
			@Override
			public void run() {
				XYSeries series = mActivity.getXYSeries(mAddress);
				List<HashMap<String, Object>> rows = mActivity.getDataList(mAddress);
				// The page may no longer have a series or table for this key. In that case nothing
				// is added and no completion message is sent.
				if (series == null || rows == null) {
					return;
				}
				for (MultimeterClient.Data d : data) {
					series.add(d.index, d.value);
					HashMap<String, Object> row = new HashMap<String, Object>();
					row.put("index", Integer.toString(d.index));
					row.put("function", d.func);
					row.put("value", d.valueString);
					row.put("unit", d.unit);
					row.put("time", d.time);
					rows.add(row);
				}
				mActivity.mHandler.obtainMessage(MultimeterChartActivity.MESSAGE_ADD_DATA_COMPLETE, mAddress).sendToTarget();
			}
		});
	}
}
