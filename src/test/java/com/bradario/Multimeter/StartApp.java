/*
 * Shared helpers drive the pages the way a user would: click a view, take the intent that was
 * started, and build the next activity from it, waiting with settle for work posted from other
 * threads. connect takes the multi page through the DeviceListActivity picker and back, pausing
 * the multi page while the picker is in front. The start test runs all three pages in order with
 * one meter and prints what each shows.
 */
package com.bradario.Multimeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.owon.MultimeterBLE.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The app's start here, where Robolectric is the host: launches the multi page, lets the stand-in
 * meter answer the picker and the connection, sends readings and prints what the three pages show.
 * Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		StandInMeter meter = new StandInMeter("00:11:22:33:44:55", "OW18 meter");
		ActivityController<MultimeterActivity> multi = Robolectric.buildActivity(MultimeterActivity.class).setup();
		connect(multi, meter);
		meter.send(StandInMeter.frame("+1234", '2', 0x10, 0, 0, 0x80));
		meter.send(StandInMeter.frame("-0567", '4', 0x08, 0, 0x40, 0x40));
		ViewGroup channels = (ViewGroup) multi.get().findViewById(R.id.channels);
		System.out.println("multi page: " + channel(channels, 0));

		Activity single = open(multi.get(), channels.getChildAt(0), MultimeterSingleChannelActivity.class).get();
		// Sent after the single page opens, so that page shows this reading.
		meter.send(StandInMeter.frame("+0512", '1', 0, 0x04, 0x04, 0x80));
		// Lets the single page's posted updates run before its row is read.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		System.out.println("single page: " + channel(single.findViewById(R.id.multimeter_single_channel_activity), 0));

		MultimeterChartActivity chart = open(single, single.findViewById(R.id.single_chart_page), MultimeterChartActivity.class).get();
		// Prints every recorded row with its time.
		for (HashMap<String, Object> row : chart.getDataList(meter.device.getAddress())) {
			System.out.println("chart page row: " + row.get("index") + " " + row.get("function") + " " + row.get("value") + " " + row.get("unit") + " " + row.get("time"));
		}
	}

	/** The multi page with these meters connected, and every reading recorded. */
	static ActivityController<MultimeterActivity> multiPageWith(StandInMeter... meters) {
		// Clears the static clients, and commits the "0" interval before the page is built so that
		// it records every reading.
		MultimeterActivity.getClients().clear();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("interval", "0").commit();
		ActivityController<MultimeterActivity> multi = Robolectric.buildActivity(MultimeterActivity.class).setup();
		for (StandInMeter meter : meters) {
			connect(multi, meter);
		}
		return multi;
	}

	/** Taps the empty channel, picks the meter among all the picker finds, lets it answer; gives the rows. */
	static int connect(ActivityController<MultimeterActivity> multi, StandInMeter meter, StandInMeter... others) {
		ViewGroup channels = (ViewGroup) multi.get().findViewById(R.id.channels);
		// The last channel row is the empty slot that starts the picker.
		channels.getChildAt(channels.getChildCount() - 1).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(multi.get()).getNextStartedActivityForResult();
		// Mirrors the picker coming to the front; the multi page is resumed only after the meter
		// connects.
		multi.pause();
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
		// Advertises after the picker is set up so its scan sees every meter; others only add
		// rows.
		meter.advertise();
		for (StandInMeter other : others) {
			other.advertise();
		}
		int rows = tapRow(picker, meter.device.getAddress());
		// Hands back the picker's result; accept then completes the connection the multi page
		// started.
		shadowOf(multi.get()).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		meter.accept();
		multi.resume();
		return rows;
	}

	/** Taps the row of the page's list that holds the text; gives the count of rows. */
	static int tapRow(Activity page, String text) {
		// Takes the first child of the content view as the list. Every row containing the text is
		// clicked, so several matches mean several clicks.
		ListView list = (ListView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).toString().contains(text)) {
				list.performItemClick(null, i, i);
			}
		}
		return list.getCount();
	}

	/** Clicks the view and starts the page that the click asked for. */
	static <T extends Activity> ActivityController<T> open(Activity from, View view, Class<T> page) {
		view.performClick();
		// Builds the page from the intent the click most recently started.
		ActivityController<T> controller = Robolectric.buildActivity(page, shadowOf(from).getNextStartedActivity()).setup();
		settle();
		return controller;
	}

	/** Clicks the popup button, then the item on the popup it shows. */
	static void popup(Activity page, int buttonId, int itemId) {
		page.findViewById(buttonId).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the item, as a tap on it would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		settle();
	}

	/** Lets the page's worker threads finish and runs what they posted. */
	static void settle() {
		// Ten rounds of a 10 ms sleep and a looper idle give worker threads about 100 ms. Anything
		// posted later is missed, and an interrupt is rethrown unchecked.
		for (int i = 0; i < 10; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Gives "name | function | value unit | battery" for one row, for example "OW18 A | DC V |
	 * 12.34 V | Battery OK".
	 */
	static String channel(android.view.View parent, int index) {
		ViewGroup view = (ViewGroup) ((ViewGroup) parent).getChildAt(index);
		return text(view, R.id.name) + " | " + text(view, R.id.function) + " | " + text(view, R.id.value) + " " + text(view, R.id.unit) + " | " + text(view, R.id.battery);
	}

	static String text(ViewGroup view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
