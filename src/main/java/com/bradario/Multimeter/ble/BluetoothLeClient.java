/*
 * Connects to a meter over GATT, enables notifications on the first notifying characteristic it
 * finds, and decodes each 14-byte notification into a reading for onDataReceived. The GATT
 * callbacks drive the order: connecting triggers service discovery, discovery triggers
 * notification setup, and disconnecting closes and forgets the GATT object. The callbacks run off
 * the UI thread, which is why the fields the pages read are volatile.
 */
package com.bradario.Multimeter.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.bradario.Multimeter.MultimeterClient;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A meter reached over Bluetooth LE. Each notification of the meter is one 14-byte FS9922 frame.
 */
public class BluetoothLeClient extends MultimeterClient {
	/**
	 * The standard Client Characteristic Configuration descriptor; writing it makes the meter send
	 * notifications.
	 */
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int FRAME_LENGTH = 14;
	// Base units by the bits of byte 10, bit 7 first
	private static final String[] UNITS = {"V", "A", "Ω", "hFE", "Hz", "F", "°C", "°F"};
	// Prefixes by the bits of byte 9, bit 7 first
	private static final String[] PREFIXES = {"µ", "m", "k", "M"};

	public interface Callback {
		void onSetSeries();
	}

	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mWriteCharacteristic;
	private volatile BleSeries mBleSeries = new BleSeries(null);
	private volatile Callback mCallback;
	private volatile boolean mLowBattery;

	public BluetoothLeClient(Context context, String address) {
		super(context, address);
	}

	@Override
	public void connect() {
		// With autoConnect false this is a direct connection attempt. The GATT object is kept for
		// disconnect and cwrite.
		setState(STATE_CONNECTING, 0);
		mGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getAddress()).connectGatt(mContext, false, mGattCallback);
	}

	@Override
	public void disconnect() {
		if (mGatt != null) {
			mGatt.disconnect();
		}
	}

	@Override
	public void cwrite(byte[] data) {
		// Read once into a local, because the callback thread may clear the field at any moment.
		BluetoothGattCharacteristic c = mWriteCharacteristic;
		if (mGatt == null || c == null) {
			MSG_ERROR("cwrite, not connected: " + getAddress());
			return;
		}
		c.setValue(data);
		mGatt.writeCharacteristic(c);
	}

	public BleSeries getBleSeries() {
		return mBleSeries;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public boolean isLowBattery() {
		return mLowBattery;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				setState(STATE_CONNECTED, status);
				gatt.discoverServices();
				// The series comes from the device name and is announced to the callback right
				// after connecting, before discovery has finished.
				mBleSeries = new BleSeries(gatt.getDevice().getName());
				if (mCallback != null) {
					mCallback.onSetSeries();
				}
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				gatt.close();
				mGatt = null;
				mWriteCharacteristic = null;
				// A clean disconnect reports REASON_CLOSED; any other status is passed on as the
				// reason.
				setState(STATE_DISCONNECTED, status == BluetoothGatt.GATT_SUCCESS ? REASON_CLOSED : status);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattCharacteristic notify = null;
			for (BluetoothGattService service : gatt.getServices()) {
				for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
					int properties = c.getProperties();
					if (notify == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						notify = c;
					}
					// The first notifying and first writable characteristics across all services
					// are taken. The write one is cleared on disconnect, so a reconnect picks it
					// again.
					if (mWriteCharacteristic == null && (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
						mWriteCharacteristic = c;
					}
				}
			}
			if (notify == null || !gatt.setCharacteristicNotification(notify, true)) {
				MSG_ERROR("onServicesDiscovered, no notification from " + getAddress());
				return;
			}
			// setCharacteristicNotification only enables delivery locally. The meter starts
			// sending once the descriptor is written, and if the descriptor is absent only the
			// local step is done.
			BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			decode(c.getValue());
		}
	};

	/**
	 * Byte 0 sign, bytes 1-4 digits, byte 6 the decimal point, bytes 7-10 the flags (see below).
	 */
	private void decode(byte[] f) {
		if (f == null || f.length != FRAME_LENGTH) {
			MSG_ERROR("decode, frame length: " + (f == null ? 0 : f.length));
			return;
		}
		// Bytes 1-4 must be four ASCII digits. Anything else, such as an overload display, is
		// logged and not recorded.
		StringBuilder shown = new StringBuilder(new String(f, 1, 4, StandardCharsets.US_ASCII));
		if (!shown.toString().matches("[0-9]{4}")) {
			MSG_ERROR("decode, not a number (overload): " + shown);
			return;
		}
		// '1' d.ddd, '2' dd.dd, '4' ddd.d, else no point
		int point = (f[6] == '1') ? 1 : (f[6] == '2') ? 2 : (f[6] == '4') ? 3 : 0;
		if (point > 0) {
			shown.insert(point, '.');
		}
		// Leading zeros are not shown: "0567" with '4' is 56.7
		while (shown.length() > 1 && shown.charAt(0) == '0' && shown.charAt(1) != '.') {
			shown.deleteCharAt(0);
		}
		if (f[0] == '-') {
			shown.insert(0, '-');
		}
		// The bits of byte 10 name the base unit, and bit 1 of byte 9 means % when no base bit is
		// set. The top bits of byte 9 name the prefix, and bit 1 of byte 8 means n. Example: byte
		// 10 = 0x80 and byte 9 = 0x40 give mV.
		String base = firstSet(f[10], UNITS);
		if (base.isEmpty() && (f[9] & 0x02) != 0) {
			base = "%";
		}
		String prefix = firstSet(f[9], PREFIXES);
		if (prefix.isEmpty() && (f[8] & 0x02) != 0) {
			prefix = "n";
		}
		// Diode and then continuity come from byte 9; otherwise bit 3 or bit 4 of byte 7 marks AC
		// or DC, and failing those the function is just the base unit.
		String func = ((f[9] & 0x04) != 0) ? "Diode" : ((f[9] & 0x08) != 0) ? "Continuity"
				: ((f[7] & 0x08) != 0) ? "AC " + base : ((f[7] & 0x10) != 0) ? "DC " + base : base;
		// Bit 2 of byte 8; the channel view's battery poll reads this.
		mLowBattery = (f[8] & 0x04) != 0;
		onDataReceived(Double.parseDouble(shown.toString()), shown.toString(), prefix + base, func);
	}

	/** The name of the first set bit of the flags, bit 7 first, or "" when none is set. */
	private static String firstSet(byte flags, String[] names) {
		for (int i = 0; i < names.length; i++) {
			// 0x80 >> i tests bit 7 for i = 0, then downward. Sign extension of the byte only
			// touches bits above 7, which the mask never reaches.
			if ((flags & (0x80 >> i)) != 0) {
				return names[i];
			}
		}
		return "";
	}
}
