/*
 * Holds the process-wide list of meter clients and shows one channel view per client, plus a final
 * connect channel. A channel without a client starts DeviceListActivity for a result.
 * onActivityResult then creates and connects a client for the returned address, and because it
 * runs before onResume, the rebuilt page already shows the new channel. Views are torn down on
 * every pause and rebuilt on every resume, so receivers, battery polls and speech exist only while
 * the page is visible.
 */
package com.bradario.Multimeter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.bradario.Multimeter.ble.BluetoothLeClient;
import com.owon.MultimeterBLE.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher and multi-channel page: one channel per meter, and one to connect a new meter. It
 * also keeps the meter clients of the whole app.
 */
public class MultimeterActivity extends Activity {
	/**
	 * Static, so clients and their recordings outlive this page and other pages can reach them
	 * through getClients and getClient.
	 */
	private static final List<MultimeterClient> sClients = new ArrayList<MultimeterClient>();

	private final List<MultimeterChannelView> mChannelViews = new ArrayList<MultimeterChannelView>();

	public static List<MultimeterClient> getClients() {
		return sClients;
	}

	public static MultimeterClient getClient(String address) {
		for (MultimeterClient client : sClients) {
			if (client.getAddress().equals(address)) {
				return client;
			}
		}
		return null;
	}

	/** The client offset places from the given one, wrapping around; the first for an unknown one. */
	public static MultimeterClient getNextClient(MultimeterClient client, int offset) {
		int size = sClients.size();
		if (size == 0) {
			return null;
		}
		int i = sClients.indexOf(client);
		// An unknown client gives the first entry. Otherwise the double modulo keeps negative
		// offsets in range: size 3, index 0 and offset -1 give (-1 % 3 + 3) % 3 = 2.
		return sClients.get(i < 0 ? 0 : ((i + offset) % size + size) % size);
	}

	/** The client of that address, or a new one, connected and kept. */
	public static MultimeterClient onCreateClient(Context context, String address) {
		MultimeterClient client = getClient(address);
		// A second request for the same address returns the existing client without connecting
		// again.
		if (client == null) {
			client = new BluetoothLeClient(context, address);
			sClients.add(client);
			client.connect();
		}
		return client;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multimeter_activity);
		findViewById(R.id.multi_chart_page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MultimeterActivity.this, MultimeterChartActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause has destroyed the last page's channels; the page is built anew for the current clients
		LinearLayout channels = (LinearLayout) findViewById(R.id.channels);
		channels.removeAllViews();
		List<MultimeterClient> clients = new ArrayList<MultimeterClient>(sClients);
		// The null entry becomes the last channel, the one that opens the device picker.
		clients.add(null);
		for (MultimeterClient client : clients) {
			MultimeterChannelView view = new MultimeterChannelView(this);
			view.setId(View.generateViewId());
			view.setClient(client);
			view.resume();
			view.postBattary();
			channels.addView(view);
			mChannelViews.add(view);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		destroyChannels();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			onCreateClient(this, data.getStringExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	}

	private void destroyChannels() {
		for (MultimeterChannelView view : mChannelViews) {
			view.destory();
		}
		mChannelViews.clear();
	}
}
