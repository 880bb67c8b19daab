/* Stand-in for a Bluetooth LE multimeter (a device): it drives Robolectric's GATT shadows for the tests and the start. */
package com.bradario.Multimeter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

public class StandInMeter {
	public final BluetoothDevice device;
	private final BluetoothGattCharacteristic mNotify = new BluetoothGattCharacteristic(UUID.randomUUID(),
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
	private final BluetoothGattCharacteristic mWrite = new BluetoothGattCharacteristic(UUID.randomUUID(),
			BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
	private final BluetoothGattDescriptor mConfig = new BluetoothGattDescriptor(
			UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
	private BluetoothGatt mGatt;

	public StandInMeter(String address, String name) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		mNotify.addDescriptor(mConfig);
	}

	/** Shows the meter to every running LE scan. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			callback.onLeScan(device, -60, new byte[0]);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Answers the client's latest connectGatt: the link comes up with one service. */
	public void accept() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		mGatt = gatts.get(gatts.size() - 1);
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(mNotify);
		service.addCharacteristic(mWrite);
		gatt().addDiscoverableService(service);
		gatt().allowCharacteristicNotification(mNotify);
		gatt().notifyConnection(device.getAddress());
		ShadowLooper.idleMainLooper();
	}

	/** Sends one frame as a notification, once the client has enabled notifications. */
	public void send(byte[] frame) {
		if (!Arrays.equals(mConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			return;
		}
		mNotify.setValue(frame);
		gatt().getGattCallback().onCharacteristicChanged(mGatt, mNotify);
		ShadowLooper.idleMainLooper();
	}

	/** An FS9922 frame: sign and digits as "+1234", the decimal point code, flag bytes 7-10. */
	public static byte[] frame(String signDigits, char point, int b7, int b8, int b9, int b10) {
		byte[] f = (signDigits + " " + point + "....\0\r\n").getBytes(StandardCharsets.US_ASCII);
		f[7] = (byte) b7;
		f[8] = (byte) b8;
		f[9] = (byte) b9;
		f[10] = (byte) b10;
		return f;
	}

	/** The latest command that the client wrote to the meter. */
	public byte[] lastCommand() {
		return gatt().getLatestWrittenBytes();
	}

	/** The meter closes the link. */
	public void close() {
		gatt().notifyDisconnection(device.getAddress());
		ShadowLooper.idleMainLooper();
	}

	public ShadowBluetoothGatt gatt() {
		return shadowOf(mGatt);
	}
}
