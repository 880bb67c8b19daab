/*
 * Keeps user-visible meter names in the private device_names preferences, keyed by Bluetooth
 * address, with a fallback chain for devices that were never stored.
 */
package com.bradario.Multimeter.control;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The names that the user picked the meters by, kept per address.
 */
public class PreferenceControl {
	private static SharedPreferences getNames(Context context) {
		return context.getSharedPreferences("device_names", Context.MODE_PRIVATE);
	}

	/** The stored name for the device's address, else the device's own name, else the address. */
	public static String getDeviceName(Context context, BluetoothDevice device) {
		String name = getNames(context).getString(device.getAddress(), null);
		if (name == null) {
			name = device.getName();
		}
		return (name != null) ? name : device.getAddress();
	}

	public static void setDeviceName(Context context, String address, String name) {
		// apply writes to disk asynchronously, but a later getDeviceName in the same process
		// already sees the new value.
		getNames(context).edit().putString(address, name).apply();
	}
}
