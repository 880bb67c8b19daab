/*
 * Scans for Bluetooth LE devices while the page is visible and lists each one once, by its
 * remembered or own name plus its address. Scan results are moved to the UI thread, where mDevices
 * and the list adapter grow in step, so a list position indexes mDevices. Tapping a device stores
 * its shown name under its address and returns the name and address to the caller.
 */
package com.bradario.Multimeter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bradario.Multimeter.control.PreferenceControl;

import java.util.ArrayList;
import java.util.List;

/**
 * The device picker: lists the meters that a BLE scan finds and returns the one tapped.
 */
public class DeviceListActivity extends Activity implements BluetoothAdapter.LeScanCallback, AdapterView.OnItemClickListener {
	private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BluetoothAdapter.getDefaultAdapter().startLeScan(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
	}

	@Override
	public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Both lists change only here on the UI thread. A device the scan reports again is skipped
		// by contains.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!mDevices.contains(device)) {
					mDevices.add(device);
					mAdapter.add(PreferenceControl.getDeviceName(DeviceListActivity.this, device) + "\n" + device.getAddress());
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BluetoothDevice device = mDevices.get(position);
		String name = PreferenceControl.getDeviceName(this, device);
		// Saving the resolved name keeps it even if the device later reports no name of its own.
		PreferenceControl.setDeviceName(this, device.getAddress(), name);
		Intent intent = new Intent();
		intent.putExtra(BluetoothDevice.EXTRA_NAME, name);
		// The address string is returned, not the device object. MultimeterActivity reads it to
		// create the client.
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device.getAddress());
		setResult(RESULT_OK, intent);
		finish();
	}
}
