/*
 * Drives MultimeterChartActivity under Robolectric with two StandInMeter devices.
 * StartApp.multiPageWith connects them through the multi page and puts them in
 * MultimeterActivity's static client list. Setup records two readings from meter A before the
 * chart opens, so the chart has to pick up existing history. Tests read chart state in two ways:
 * the renderer and dataset taken from a saved instance-state Bundle, and the per-address row maps
 * and XY series the activity exposes. Assertions follow each send without idling the looper.
 */
package com.bradario.Multimeter;

import static com.bradario.Multimeter.StandInMeter.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.TabHost;

import com.owon.MultimeterBLE.R;

import java.util.HashMap;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {
	/**
	 * The device names become the tab labels checked in the first test.
	 */
	private final StandInMeter mA = new StandInMeter("00:00:00:00:00:0A", "OW18 A");
	private final StandInMeter mB = new StandInMeter("00:00:00:00:00:0B", "OW20 B");
	private ActivityController<MultimeterActivity> mMulti;

	@Before
	public void connectTwoMeters() {
		// multiPageWith empties the client list and sets the interval preference to "0", so every
		// frame here is recorded.
		mMulti = StartApp.multiPageWith(mA, mB);
		// Sent before the chart exists; the chart must show them as rows 0 and 1 for A.
		mA.send(frame("+1200", '2', 0x10, 0, 0, 0x80));
		mA.send(frame("+0400", '2', 0x10, 0, 0, 0x80));
	}

	private ActivityController<MultimeterChartActivity> openChart() {
		// Clicks the multi page's chart button, then builds the chart from the intent that the
		// click started.
		return StartApp.open(mMulti.get(), mMulti.get().findViewById(R.id.multi_chart_page), MultimeterChartActivity.class);
	}

	/**
	 * The renderer is read only from saved state under "renderer", so each call saves a new Bundle
	 * and sees the current axis and fill settings.
	 */
	private static XYMultipleSeriesRenderer renderer(ActivityController<MultimeterChartActivity> chart) {
		Bundle state = new Bundle();
		chart.saveInstanceState(state);
		return (XYMultipleSeriesRenderer) state.getSerializable("renderer");
	}

	/**
	 * Joins one address's rows as "index function value unit;" entries, for example "0 DC V 12.00
	 * V;", so a whole list compares as one string. An empty list gives "".
	 */
	private static String rows(MultimeterChartActivity chart, String address) {
		StringBuilder text = new StringBuilder();
		for (HashMap<String, Object> row : chart.getDataList(address)) {
			text.append(row.get("index")).append(' ').append(row.get("function")).append(' ').append(row.get("value")).append(' ').append(row.get("unit")).append(';');
		}
		return text.toString();
	}

	@Test
	public void opensOneTabPerMeterWithTheRecordedReadings() {
		ActivityController<MultimeterChartActivity> chart = openChart();
		TabHost tabs = (TabHost) chart.get().findViewById(android.R.id.tabhost);
		// Tabs are tagged by device address and labelled with the device name.
		assertEquals("OW18 A", shadowOf(shadowOf(tabs).getSpecByTag(mA.device.getAddress())).getIndicatorLabel());
		assertEquals("OW20 B", shadowOf(shadowOf(tabs).getSpecByTag(mB.device.getAddress())).getIndicatorLabel());
		XYMultipleSeriesRenderer renderer = renderer(chart);
		// Each meter's series needs its own colour.
		assertNotEquals(renderer.getSeriesRendererAt(0).getColor(), renderer.getSeriesRendererAt(1).getColor());
		assertEquals("0 DC V 12.00 V;1 DC V 4.00 V;", rows(chart.get(), mA.device.getAddress()));
		// Both pre-chart readings are in A's series as well as in its rows.
		assertEquals(2, chart.get().getXYSeries(mA.device.getAddress()).getItemCount());
	}

	@Test
	public void addsEachReadingAndFitsTheYAxisOncePerClearing() {
		ActivityController<MultimeterChartActivity> chart = openChart();
		// Sent while the chart is open. A's third point lands at index 2, and this is B's first
		// reading.
		mA.send(frame("+0800", '2', 0x10, 0, 0, 0x80));
		mB.send(frame("+0320", '2', 0x08, 0, 0, 0x40));
		// These axis bounds come from the first readings after the chart opened, before any
		// clearing.
		assertEquals(58.0, renderer(chart).getYAxisMax(), 1e-9);
		assertEquals(-42.0, renderer(chart).getYAxisMin(), 1e-9);
		assertEquals("0 AC A 3.20 A;", rows(chart.get(), mB.device.getAddress()));
		assertEquals(8.0, chart.get().getXYSeries(mA.device.getAddress()).getY(2), 1e-9);

		// clear_data sits in the popup under the exit button. It empties the rows, the series and
		// the client's own received data.
		StartApp.popup(chart.get(), R.id.exit, R.id.clear_data);
		assertEquals("", rows(chart.get(), mA.device.getAddress()));
		assertEquals(0, chart.get().getXYSeries(mB.device.getAddress()).getItemCount());
		assertTrue(MultimeterActivity.getClient(mA.device.getAddress()).getReceivedData().isEmpty());
		// After the clear, B's first reading 3.20 gives a max of 6.4, twice its value. The later
		// 9.00 leaves the max unchanged, which is the once-per-clearing rule.
		mB.send(frame("+0320", '2', 0x08, 0, 0, 0x40));
		mB.send(frame("+0900", '2', 0x08, 0, 0, 0x40));
		assertEquals(6.4, renderer(chart).getYAxisMax(), 1e-9);
		assertEquals("0 AC A 3.20 A;1 AC A 9.00 A;", rows(chart.get(), mB.device.getAddress()));
	}

	@Test
	public void followsMetersThatConnectAndDisconnect() {
		ActivityController<MultimeterChartActivity> chart = openChart();
		// Meter C connects while the chart is open. The chart must add an empty series for it on
		// its own.
		StandInMeter c = new StandInMeter("00:00:00:00:00:0C", "C");
		MultimeterActivity.onCreateClient(chart.get(), c.device.getAddress());
		c.accept();
		assertEquals(0, chart.get().getXYSeries(c.device.getAddress()).getItemCount());
		// Closing A removes its series entirely, so the lookup returns null.
		mA.close();
		assertNull(chart.get().getXYSeries(mA.device.getAddress()));
		// A connection change with status 8 keeps B's series. B had no readings here, so the count
		// stays 0; a removed series would fail with a NullPointerException.
		shadowOf(mB.device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
		// The GATT callback is posted to the main looper, so it only runs after idling.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(0, chart.get().getXYSeries(mB.device.getAddress()).getItemCount());
	}

	@Test
	public void keepsDrawingItsOwnSeriesWhenRecreated() {
		// After recreation the saved dataset must hold the very series object the activity returns
		// for A, not a copy.
		ActivityController<MultimeterChartActivity> chart = openChart().recreate();
		Bundle state = new Bundle();
		chart.saveInstanceState(state);
		XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) state.getSerializable("dataset");
		assertEquals(2, dataset.getSeriesCount());
		assertSame(chart.get().getXYSeries(mA.device.getAddress()), dataset.getSeriesAt(0));
	}

	@Test
	public void appliesTheSettingsOnResume() {
		ActivityController<MultimeterChartActivity> chart = openChart();
		StartApp.popup(chart.get(), R.id.exit, R.id.settings);
		Intent intent = shadowOf(chart.get()).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		// Editing these preference widgets writes shared preferences. The chart reads them only on
		// resume, hence the pause and resume below.
		PreferenceActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		((EditTextPreference) settings.findPreference("interval")).setText("5000");
		((CheckBoxPreference) settings.findPreference("fill_mode")).setChecked(true);
		chart.pause().resume();
		assertTrue(renderer(chart).getSeriesRendererAt(0).isFillBelowLine());
		// With a 5000 ms interval, the second quick reading falls inside the interval and is not
		// recorded, leaving one row.
		mB.send(frame("+0001", '0', 0, 0, 0, 0x80));
		mB.send(frame("+0002", '0', 0, 0, 0, 0x80));
		assertEquals("0 V 1 V;", rows(chart.get(), mB.device.getAddress()));
	}

	@Test
	public void buttonsOpenThePagesAndThePopup() {
		MultimeterChartActivity chart = openChart().get();
		chart.findViewById(R.id.single_page).performClick();
		Intent single = shadowOf(chart).getNextStartedActivity();
		// With clients connected, the single page button passes the first client's address, which
		// is A.
		assertEquals(mA.device.getAddress(), single.getStringExtra(MultimeterClient.EXTRA_CLIENT));
		assertEquals(MultimeterClient.ACTION_VIEW_SINGLE_CHANNEL, single.getAction());
		chart.findViewById(R.id.multi_page).performClick();
		assertEquals(MultimeterActivity.class.getName(), shadowOf(chart).getNextStartedActivity().getComponent().getClassName());
		chart.findViewById(R.id.exit).performClick();
		// The exit button's popup holds six items.
		assertEquals(6, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
		// With no clients the extra is an empty string rather than missing.
		MultimeterActivity.getClients().clear();
		chart.findViewById(R.id.single_page).performClick();
		assertEquals("", shadowOf(chart).getNextStartedActivity().getStringExtra(MultimeterClient.EXTRA_CLIENT));
	}
}
