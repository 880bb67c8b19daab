/*
 * Follows live readings from connection through frame decoding, display, speech, the recording
 * interval and disconnection. The static client list and the recording interval are reset before
 * each test so earlier tests leak nothing. Client states are read back from the broadcasts the
 * application sent: states() collects EXTRA_STATE from each ACTION_CLIENT_STATE_CHANGED intent in
 * order, and lastBroadcast() returns the newest broadcast of any kind.
 */
package com.bradario.Multimeter;

import static com.bradario.Multimeter.StandInMeter.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;

import com.bradario.Multimeter.ble.BluetoothLeClient;
import com.owon.MultimeterBLE.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class LiveReadingTest {
	private final StandInMeter mMeter = new StandInMeter("00:00:00:00:00:01", "OW18 A");
	private final StandInMeter mOther = new StandInMeter("00:00:00:00:00:02", "B33 B");

	@Before
	public void reset() {
		// The client list is static and would otherwise carry clients over from earlier tests.
		MultimeterActivity.getClients().clear();
		// An interval of 0 records every frame.
		MultimeterClient.setIntervalTime(0);
	}

	@Test
	public void connectsTwoMetersAndShowsTheirReadings() {
		ActivityController<MultimeterActivity> multi = Robolectric.buildActivity(MultimeterActivity.class).setup();
		// Both advertised meters appear in the picker, giving 2 rows.
		assertEquals(2, StartApp.connect(multi, mMeter, mOther));
		// Connecting B a second time must not add to the four state broadcasts checked below.
		StartApp.connect(multi, mOther);
		mMeter.send(frame("+1234", '2', 0x10, 0, 0, 0x80));
		mOther.send(frame("-0567", '4', 0x08, 0x04, 0x40, 0x40));
		// Lets posted display updates run before the channel rows are read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ViewGroup channels = (ViewGroup) multi.get().findViewById(R.id.channels);
		// Row text is "name | function | value unit | battery".
		assertEquals("OW18 A | DC V | 12.34 V | Battery OK", StartApp.channel(channels, 0));
		assertEquals("B33 B | AC A | -56.7 mA | Battery low", StartApp.channel(channels, 1));
		assertEquals("[2, 3, 2, 3]", states().toString());

		// Tapping a channel row starts the single page for that meter.
		channels.getChildAt(0).performClick();
		ActivityController<MultimeterSingleChannelActivity> single =
				Robolectric.buildActivity(MultimeterSingleChannelActivity.class, shadowOf(multi.get()).getNextStartedActivity()).setup();
		ShadowActivity.IntentForResult check = shadowOf(single.get()).getNextStartedActivityForResult();
		// Answering the voice-data check with a pass turns on speech, so the next reading is
		// spoken.
		shadowOf(single.get()).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		mMeter.send(frame("+0512", '1', 0, 0, 0x04, 0x80));
		assertEquals("OW18 A | Diode | 0.512 V | Battery OK", StartApp.channel(single.get().findViewById(R.id.multimeter_single_channel_activity), 0));
		assertEquals("0.512 V", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		mMeter.close();
		assertTrue(mMeter.gatt().isClosed());
		// Closing adds state 1 after the two connect sequences.
		assertEquals("[2, 3, 2, 3, 1]", states().toString());
		// The final broadcast carries reason 3.
		assertEquals(3, lastBroadcast().getIntExtra(MultimeterClient.EXTRA_REASON, 0));
	}

	@Test
	public void singlePageWithoutClientConnectsThePickedMeter() {
		// An empty EXTRA_CLIENT leaves the single page without a client. A tap then opens
		// DeviceListActivity to pick one.
		Intent intent = new Intent(MultimeterClient.ACTION_VIEW_SINGLE_CHANNEL).putExtra(MultimeterClient.EXTRA_CLIENT, "");
		MultimeterSingleChannelActivity single = Robolectric.buildActivity(MultimeterSingleChannelActivity.class, intent).setup().get();
		single.findViewById(R.id.multimeter_single_channel_activity).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(single).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
		// The picker's result carries the address as a string under EXTRA_DEVICE.
		Intent result = new Intent().putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, mMeter.device.getAddress());
		shadowOf(single).receiveResult(pick.intent, android.app.Activity.RESULT_OK, result);
		mMeter.accept();
		mMeter.send(frame("+0050", '0', 0, 0, 0x10, 0x08));
		assertEquals("OW18 A | Hz | 50 MHz | ", StartApp.channel(single.findViewById(R.id.multimeter_single_channel_activity), 0));
	}

	@Test
	public void decodesFramesAndDropsBadOnes() {
		BluetoothLeClient client = connected();
		// One entry per valid frame below, in send order, each formatted as "valueString unit
		// func".
		String[] expected = {"12.34 V DC V", "-56.7 mA AC A", "0.123 kΩ Ω", "1000 µF F", "0.512 V Diode",
				"0 Ω Continuity", "5.000 nF F", "25.0 °C °C", "0 °F °F", "50.0 % %", "1 hFE hFE"};
		mMeter.send(frame("+1234", '2', 0x10, 0, 0, 0x80));
		mMeter.send(frame("-0567", '4', 0x08, 0, 0x40, 0x40));
		mMeter.send(frame("+0123", '1', 0, 0, 0x20, 0x20));
		mMeter.send(frame("+1000", '0', 0, 0, 0x80, 0x04));
		mMeter.send(frame("+0512", '1', 0, 0, 0x04, 0x80));
		mMeter.send(frame("+0000", '0', 0, 0, 0x08, 0x20));
		mMeter.send(frame("+5000", '1', 0, 0x02, 0, 0x04));
		mMeter.send(frame("+0250", '4', 0, 0, 0, 0x02));
		mMeter.send(frame("+0000", '0', 0, 0, 0, 0x01));
		mMeter.send(frame("+0500", '4', 0, 0, 0x02, 0));
		mMeter.send(frame("+0001", '0', 0, 0x04, 0, 0x10));
		// Thirteen zero bytes and a frame with a letter among its digits are both dropped, so
		// eleven entries remain.
		mMeter.send(new byte[13]);
		mMeter.send(frame("+0L00", '2', 0, 0, 0, 0x20));
		// The low-battery flag is still set after the later frames.
		assertTrue(client.isLowBattery());
		List<String> shown = new ArrayList<String>();
		for (MultimeterClient.Data d : client.getReceivedData()) {
			shown.add(d.valueString + " " + d.unit + " " + d.func);
		}
		assertEquals(java.util.Arrays.asList(expected), shown);
		// The numeric value keeps the sign and scale of the displayed "-56.7".
		assertEquals(-56.7, client.getReceivedData().get(1).value, 1e-9);
	}

	@Test
	public void recordsOnlyWhenTheIntervalHasPassed() {
		BluetoothLeClient client = connected();
		// At 1000 ms, the frame at 0 ms is kept, the one at 600 ms is dropped, and the one at 1000
		// ms is kept. Interval 0 then keeps the fourth frame, so values 1, 3 and 4 get indexes 0,
		// 1 and 2.
		MultimeterClient.setIntervalTime(1000);
		mMeter.send(frame("+0001", '0', 0, 0, 0, 0x80));
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		mMeter.send(frame("+0002", '0', 0, 0, 0, 0x80));
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		mMeter.send(frame("+0003", '0', 0, 0, 0, 0x80));
		MultimeterClient.setIntervalTime(0);
		mMeter.send(frame("+0004", '0', 0, 0, 0, 0x80));
		List<MultimeterClient.Data> data = client.getReceivedData();
		assertEquals(3, data.size());
		assertEquals("1 3 4", data.get(0).valueString + " " + data.get(1).valueString + " " + data.get(2).valueString);
		assertEquals(2, data.get(2).index);
		// The data broadcast carries the index of the newest kept reading.
		assertEquals(2, lastBroadcast().getIntExtra(MultimeterClient.EXTRA_DATA_INDEX, -1));
		// Clearing restarts indexing, so the next reading gets index 0.
		client.clearReceivedData();
		mMeter.send(frame("+0005", '0', 0, 0, 0, 0x80));
		assertEquals(0, client.getReceivedData().get(0).index);
	}

	private BluetoothLeClient connected() {
		// With the application as context, onCreateClient returns a BluetoothLeClient. accept
		// completes the connection so frames get through.
		BluetoothLeClient client = (BluetoothLeClient) MultimeterActivity.onCreateClient(RuntimeEnvironment.getApplication(), mMeter.device.getAddress());
		mMeter.accept();
		return client;
	}

	private static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private static List<Integer> states() {
		List<Integer> states = new ArrayList<Integer>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (MultimeterClient.ACTION_CLIENT_STATE_CHANGED.equals(intent.getAction())) {
				states.add(intent.getIntExtra(MultimeterClient.EXTRA_STATE, 0));
			}
		}
		return states;
	}
}
