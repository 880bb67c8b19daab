/*
 * Base class for one meter connection, keyed by its Bluetooth address. A subclass implements
 * connect, disconnect and cwrite, reports link changes through setState, and passes each decoded
 * reading to onDataReceived. That method thins readings by the shared interval, appends them to
 * the recorded list and broadcasts them. Pages receive ACTION_CLIENT_STATE_CHANGED and
 * ACTION_DATA_RECEIVED with the address in EXTRA_CLIENT, and they read or clear the recorded list,
 * which is guarded by the client's own lock.
 */
package com.bradario.Multimeter;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One meter connection. It records the readings that its subclass decodes and tells the pages of
 * readings and state changes by broadcasts.
 */
public abstract class MultimeterClient {
	private static final String TAG = "MultimeterClient";
	private static final String PREFIX = "com.bradario.Multimeter.MultimeterClient.";
	public static final String ACTION_CLIENT_STATE_CHANGED = PREFIX + "action_client_state_changed";
	public static final String ACTION_DATA_RECEIVED = PREFIX + "action_data_received";
	public static final String ACTION_VIEW_SINGLE_CHANNEL = PREFIX + "action_view_single_channel";
	public static final String EXTRA_CLIENT = PREFIX + "extra.CLIENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_REASON = PREFIX + "extra.REASON";
	public static final String EXTRA_DATA_INDEX = PREFIX + "extra.DATA_INDEX";
	public static final String EXTRA_DATA_VALUE = PREFIX + "extra.DATA_VALUE";
	public static final String EXTRA_DATA_TIME = PREFIX + "extra.DATA_TIME";
	public static final String EXTRA_DATA_FUNC = PREFIX + "extra.DATA_FUNC";
	public static final String EXTRA_DATA_VALUESTRING = PREFIX + "extra.DATA_VALUESTRING";
	public static final String EXTRA_DATA_UNIT = PREFIX + "extra.DATA_UNIT";

	public static final int STATE_DISCONNECTED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	/** The reason of a link that was closed normally. */
	public static final int REASON_CLOSED = 3;

	/** One recorded reading. */
	public static final class Data {
		public final int index;
		public final double value;
		public final String func, valueString, unit, time;

		public Data(int index, double value, String func, String valueString, String unit, String time) {
			this.index = index;
			this.value = value;
			this.func = func;
			this.valueString = valueString;
			this.unit = unit;
			this.time = time;
		}
	}

	/**
	 * Static, so one setting applies to every client at once.
	 */
	private static int sIntervalTime = 0;

	protected final Context mContext;
	private final String mAddress;
	/**
	 * Each Data index equals its position in this list, because it is created from the list size
	 * just before being added; after a clear, indexes restart at 0.
	 */
	private final List<Data> mReceivedData = new ArrayList<Data>();
	private long mLastTime;

	protected MultimeterClient(Context context, String address) {
		// Uses the application context, because clients sit in a static list and outlive the pages
		// that create them.
		mContext = context.getApplicationContext();
		mAddress = address;
	}

	/** Readings closer than this to the last recorded one are not recorded; 0 records all. */
	public static void setIntervalTime(int ms) {
		sIntervalTime = ms;
	}

	public String getAddress() {
		return mAddress;
	}

	public synchronized void clearReceivedData() {
		mReceivedData.clear();
	}

	/** A copy of the readings recorded since the last clear. */
	public synchronized List<Data> getReceivedData() {
		// Returns a copy, so callers can iterate while the connection thread keeps appending.
		return new ArrayList<Data>(mReceivedData);
	}

	public abstract void cwrite(byte[] data);

	public abstract void connect();

	public abstract void disconnect();

	protected void setState(int state, int reason) {
		Intent intent = new Intent(ACTION_CLIENT_STATE_CHANGED);
		intent.putExtra(EXTRA_CLIENT, mAddress);
		intent.putExtra(EXTRA_STATE, state);
		intent.putExtra(EXTRA_REASON, reason);
		send(intent);
	}

	/** Called for each decoded reading; records and broadcasts it when the interval has passed. */
	protected void onDataReceived(double value, String valueString, String unit, String func) {
		Data data;
		synchronized (this) {
			long now = SystemClock.elapsedRealtime();
			// The first reading after a clear is always recorded. After that, a reading is dropped
			// unless sIntervalTime ms have passed since the last recorded one: with 1000, readings
			// at 0, 400 and 1100 ms record the first and the third.
			if (!mReceivedData.isEmpty() && now - mLastTime < sIntervalTime) {
				return;
			}
			mLastTime = now;
			// The stamp uses wall-clock time, while the interval uses elapsedRealtime, so clock
			// changes do not affect thinning.
			String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
			data = new Data(mReceivedData.size(), value, func, valueString, unit, time);
			mReceivedData.add(data);
		}
		// Sent after the lock is released. Dropped readings send no broadcast.
		Intent intent = new Intent(ACTION_DATA_RECEIVED);
		intent.putExtra(EXTRA_CLIENT, mAddress);
		intent.putExtra(EXTRA_DATA_INDEX, data.index);
		intent.putExtra(EXTRA_DATA_VALUE, data.value);
		intent.putExtra(EXTRA_DATA_TIME, data.time);
		intent.putExtra(EXTRA_DATA_FUNC, data.func);
		intent.putExtra(EXTRA_DATA_VALUESTRING, data.valueString);
		intent.putExtra(EXTRA_DATA_UNIT, data.unit);
		send(intent);
	}

	private void send(Intent intent) {
		// The pages register their receivers as not exported, so the broadcast stays in the app.
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	protected void MSG_ERROR(String msg) {
		Log.e(TAG, "[ Multimeter ][ " + getClass().getSimpleName() + " ] :: Error :: " + msg);
	}
}
