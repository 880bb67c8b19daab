/*
 * Classifies a meter by substrings of its device name, checking B33, then OW18, then OW20. A null
 * name becomes empty, so every check fails and getSeriesID returns the empty string.
 */
package com.bradario.Multimeter.ble;

/**
 * The meter model, told by the device name.
 */
public class BleSeries {
	private final String mName;

	public BleSeries(String name) {
		mName = (name != null) ? name : "";
	}

	public boolean isB33() {
		return mName.contains("B33");
	}

	public boolean isOW18() {
		return mName.contains("OW18");
	}

	public boolean isOW20() {
		return mName.contains("OW20");
	}

	public String getSeriesID() {
		return isB33() ? "B33" : isOW18() ? "OW18" : isOW20() ? "OW20" : mName;
	}
}
