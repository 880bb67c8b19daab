/*
 * Checks the single page's key commands, buttons that depend on the meter series, client
 * switching, navigation and exit. Setup connects three meters directly through onCreateClient and
 * accept, without the multi page. Their order, DMM X1, BDM OW18, B33 Plus, is the order the
 * previous and next buttons and flings step through. Each page opens with
 * ACTION_VIEW_SINGLE_CHANNEL and the meter address in EXTRA_CLIENT, and commands are read back
 * with lastCommand().
 */
package com.bradario.Multimeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.owon.MultimeterBLE.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class SinglePageTest {
	private final StandInMeter mPlain = new StandInMeter("00:00:00:00:00:01", "DMM X1");
	private final StandInMeter mOw18 = new StandInMeter("00:00:00:00:00:02", "BDM OW18");
	private final StandInMeter mB33 = new StandInMeter("00:00:00:00:00:03", "B33 Plus");

	@Before
	public void connectThreeMeters() {
		MultimeterActivity.getClients().clear();
		for (StandInMeter meter : new StandInMeter[] {mPlain, mOw18, mB33}) {
			MultimeterActivity.onCreateClient(RuntimeEnvironment.getApplication(), meter.device.getAddress());
			meter.accept();
		}
	}

	private static MultimeterSingleChannelActivity open(StandInMeter meter) {
		Intent intent = new Intent(MultimeterClient.ACTION_VIEW_SINGLE_CHANNEL).putExtra(MultimeterClient.EXTRA_CLIENT, meter.device.getAddress());
		return Robolectric.buildActivity(MultimeterSingleChannelActivity.class, intent).setup().get();
	}

	private static String name(Activity single) {
		return ((TextView) single.findViewById(R.id.name)).getText().toString();
	}

	/**
	 * Confirms the latest dialog, then idles so the confirmed action runs.
	 */
	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void keysSendTheirCodesForShortAndLongPresses() {
		Activity single = open(mPlain);
		// The key at position i sends {i+1, 1} on click and {i+1, 0} on long press. For example,
		// Real at position 3 sends {4, 1} and {4, 0}.
		int[] keys = {R.id.select, R.id.Range, R.id.holdbtn, R.id.Real, R.id.hz, R.id.max_min};
		for (int i = 0; i < keys.length; i++) {
			single.findViewById(keys[i]).performClick();
			assertArrayEquals(new byte[] {(byte) (i + 1), 1}, mPlain.lastCommand());
			single.findViewById(keys[i]).performLongClick();
			// A long press on Real first shows a dialog, and the last command stays {4, 1} until
			// OK sends {4, 0}.
			if (keys[i] == R.id.Real) {
				assertArrayEquals(new byte[] {4, 1}, mPlain.lastCommand());
				ok();
			}
			assertArrayEquals(new byte[] {(byte) (i + 1), 0}, mPlain.lastCommand());
		}
	}

	@Test
	public void buttonsFollowTheMeterSeries() {
		Activity single = open(mOw18);
		// For the name "BDM OW18", hold and Real are hidden, and max_min takes the hold role,
		// sending hold's code {3, 1}.
		assertEquals(View.INVISIBLE, single.findViewById(R.id.holdbtn).getVisibility());
		assertEquals(View.INVISIBLE, single.findViewById(R.id.Real).getVisibility());
		assertEquals("Δ/Hz/Duty", ((TextView) single.findViewById(R.id.hz)).getText().toString());
		TextView maxMin = (TextView) single.findViewById(R.id.max_min);
		assertEquals("Hold", maxMin.getText().toString());
		maxMin.performClick();
		assertArrayEquals(new byte[] {3, 1}, mOw18.lastCommand());

		maxMin = (TextView) open(mB33).findViewById(R.id.max_min);
		assertEquals("", maxMin.getText().toString());
		// B33's max_min is blank and has no click listener, so performClick returns false.
		assertFalse(maxMin.performClick());

		StandInMeter late = new StandInMeter("00:00:00:00:00:04", "OW20");
		MultimeterActivity.onCreateClient(RuntimeEnvironment.getApplication(), late.device.getAddress());
		single = open(late);
		assertEquals(View.VISIBLE, single.findViewById(R.id.holdbtn).getVisibility());
		// The layout follows the series only once the connection completes: hold is visible before
		// accept and hidden after.
		late.accept();
		assertEquals(View.INVISIBLE, single.findViewById(R.id.holdbtn).getVisibility());
	}

	@Test
	public void buttonsAndFlingsSwitchClientsWrappingAround() {
		MultimeterSingleChannelActivity single = open(mPlain);
		// From the first client, previous wraps around to the last.
		single.findViewById(R.id.predev).performClick();
		assertEquals("B33 Plus", name(single));
		single.findViewById(R.id.nextdev).performClick();
		assertEquals("DMM X1", name(single));
		// A rightward fling (x from 100 to 300) steps forward to the next client, and the leftward
		// one steps back.
		single.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 0, 0), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 0, 0), 500, 0);
		assertEquals("BDM OW18", name(single));
		single.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 0, 0), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 0, 0), -500, 0);
		assertEquals("DMM X1", name(single));
	}

	@Test
	public void navigationButtonsOpenTheOtherPages() {
		Activity single = open(mPlain);
		single.findViewById(R.id.single_multi_page).performClick();
		assertEquals(MultimeterActivity.class.getName(), shadowOf(single).getNextStartedActivity().getComponent().getClassName());
		single.findViewById(R.id.single_chart_page).performClick();
		assertEquals(MultimeterChartActivity.class.getName(), shadowOf(single).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuShowsAboutAndExitsAfterAsking() {
		Activity single = open(mPlain);
		StartApp.popup(single, R.id.single_exit, R.id.about);
		Intent about = shadowOf(single).getNextStartedActivity();
		Activity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertTrue(shadowOf(page).getContentView() instanceof TextView);
		assertEquals("BLE Multimeter 1.0", ((TextView) shadowOf(page).getContentView()).getText().toString());

		StartApp.popup(single, R.id.single_exit, R.id.menu_exit);
		// Exit asks first; the process is killed only after OK, which also disconnects every
		// meter.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		ok();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(mPlain.gatt().isConnected());
		assertFalse(mB33.gatt().isConnected());
	}

	@Test
	public void chartExitItemAsksThenExits() {
		// Built with no intent, and its exit item also confirms before killing the process.
		MultimeterChartActivity chart = Robolectric.buildActivity(MultimeterChartActivity.class).setup().get();
		StartApp.popup(chart, R.id.exit, R.id.chart_menu_exit);
		ok();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(mOw18.gatt().isConnected());
	}
}
