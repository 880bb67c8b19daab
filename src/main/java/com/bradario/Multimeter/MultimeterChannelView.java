/*
 * Displays one meter's latest reading and battery state, with an optional spoken readout. It is
 * fed by ACTION_DATA_RECEIVED broadcasts filtered to its own client's address. The owner must call
 * resume to register the receiver and postBattary to start the one-second battery poll, then
 * destory to undo both and shut down speech. The mRegistered flag lets resume and pause be called
 * repeatedly without registering or unregistering twice. A click with no client opens the device
 * picker for a result keyed by this view's id; in mode 1 a click opens the single-channel page for
 * the client.
 */
package com.bradario.Multimeter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradario.Multimeter.ble.BluetoothLeClient;
import com.bradario.Multimeter.control.PreferenceControl;
import com.owon.MultimeterBLE.R;

import java.util.List;

/**
 * Shows one client's name, function, value, unit and battery state. Without a client a click opens
 * the device picker; on the multi page (mode 1) a click opens the single page for its client.
 */
public class MultimeterChannelView extends LinearLayout implements View.OnClickListener {
	private static final int BATTERY_PERIOD = 1000;

	private final TextView mName, mFunc, mValue, mUnit, mBattery;
	private final Handler mHandler = new Handler();
	private MultimeterClient mClient;
	/**
	 * 1 is the multi page and 2 the single page. Only mode 1 reacts to a click when there is a
	 * client.
	 */
	private int mMode = 1;
	private boolean mRegistered;
	private TextToSpeech mTTS;

	public MultimeterChannelView(Context context) {
		this(context, null);
	}

	public MultimeterChannelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.multimeter_channel_view, this);
		mName = (TextView) findViewById(R.id.name);
		mFunc = (TextView) findViewById(R.id.function);
		mValue = (TextView) findViewById(R.id.value);
		mUnit = (TextView) findViewById(R.id.unit);
		mBattery = (TextView) findViewById(R.id.battery);
		setMode(1);
		setOnClickListener(this);
	}

	/** 1 on the multi page, 2 on the single page (larger value). */
	public void setMode(int mode) {
		mMode = mode;
		mValue.setTextSize(mode == 2 ? 96 : 48);
	}

	public void setClient(MultimeterClient client) {
		mClient = client;
		if (client == null) {
			mName.setText(R.string.channel_connect);
		}
		else {
			mName.setText(PreferenceControl.getDeviceName(getContext(), BluetoothAdapter.getDefaultAdapter().getRemoteDevice(client.getAddress())));
		}
	}

	public MultimeterClient getClient() {
		return mClient;
	}

	/** Shows another client with its last recorded reading. */
	public void updateClientView(MultimeterClient client) {
		setClient(client);
		List<MultimeterClient.Data> data = client.getReceivedData();
		// With no readings since the last clear, the fields are blanked rather than left showing
		// the previous client's values.
		if (data.isEmpty()) {
			show("", "", "");
		}
		else {
			MultimeterClient.Data last = data.get(data.size() - 1);
			show(last.func, last.valueString, last.unit);
		}
	}

	public void resume() {
		if (!mRegistered) {
			IntentFilter filter = new IntentFilter(MultimeterClient.ACTION_DATA_RECEIVED);
			// From API 33 the flag is passed. MultimeterClient.send scopes the broadcasts to this
			// package, so a non-exported receiver still gets them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getContext().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
			else {
				getContext().registerReceiver(mReceiver, filter);
			}
			mRegistered = true;
		}
	}

	public void pause() {
		if (mRegistered) {
			getContext().unregisterReceiver(mReceiver);
			mRegistered = false;
		}
	}

	/** Shows the client's battery state now and then every second. */
	public void postBattary() {
		// Removing the callback first keeps a single polling loop when postBattary is called
		// again.
		pauseBattary();
		mHandler.post(mBatteryRunnable);
	}

	public void pauseBattary() {
		mHandler.removeCallbacks(mBatteryRunnable);
	}

	public void setTTSEnabled(boolean enabled) {
		if (enabled && mTTS == null) {
			// The engine is created once when enabled and shut down when disabled, so repeated
			// calls with the same value do nothing.
			mTTS = new TextToSpeech(getContext(), null);
		}
		else if (!enabled && mTTS != null) {
			mTTS.shutdown();
			mTTS = null;
		}
	}

	public void destory() {
		pause();
		pauseBattary();
		setTTSEnabled(false);
	}

	@Override
	public void onClick(View v) {
		if (mClient == null) {
			((Activity) getContext()).startActivityForResult(new Intent(getContext(), DeviceListActivity.class), getId());
		}
		else if (mMode == 1) {
			Intent intent = new Intent(getContext(), MultimeterSingleChannelActivity.class);
			intent.setAction(MultimeterClient.ACTION_VIEW_SINGLE_CHANNEL);
			intent.putExtra(MultimeterClient.EXTRA_CLIENT, mClient.getAddress());
			getContext().startActivity(intent);
		}
	}

	private void show(String func, String valueString, String unit) {
		mFunc.setText(func);
		mValue.setText(valueString);
		mUnit.setText(unit);
	}

	private final Runnable mBatteryRunnable = new Runnable() {
		@Override
		public void run() {
			if (mClient instanceof BluetoothLeClient) {
				// Only a BluetoothLeClient reports battery state. For any other client, or none,
				// the field is blanked.
				mBattery.setText(((BluetoothLeClient) mClient).isLowBattery() ? R.string.battery_low : R.string.battery_ok);
			}
			else {
				mBattery.setText("");
			}
			// Reposts itself every BATTERY_PERIOD ms until pauseBattary removes it.
			mHandler.postDelayed(this, BATTERY_PERIOD);
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every channel receives every client's broadcasts. Those for other addresses, or
			// arriving while this is the connect channel, are dropped.
			if (mClient == null || !mClient.getAddress().equals(intent.getStringExtra(MultimeterClient.EXTRA_CLIENT))) {
				return;
			}
			String valueString = intent.getStringExtra(MultimeterClient.EXTRA_DATA_VALUESTRING);
			String unit = intent.getStringExtra(MultimeterClient.EXTRA_DATA_UNIT);
			show(intent.getStringExtra(MultimeterClient.EXTRA_DATA_FUNC), valueString, unit);
			// A reading that arrives while the previous one is still being spoken is not spoken at
			// all. Otherwise QUEUE_FLUSH replaces anything still queued.
			if (mTTS != null && !mTTS.isSpeaking()) {
				mTTS.speak(valueString + " " + unit, TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	};
}
