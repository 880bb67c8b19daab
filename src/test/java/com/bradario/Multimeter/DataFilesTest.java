/*
 * Covers how the chart page saves, reopens and shares data files, and how it handles a denied
 * storage permission. Setup connects two meters, opens the chart, and records two readings from A
 * and one from B. Saving writes one file per meter into SetControl.getDataFolder(). Files come
 * back through FileChooserActivity, whose result is handed to the chart with receiveResult; a
 * reopened file is keyed by its path in getDataList and getXYSeries. Permission is granted through
 * the application shadow, or denied by calling onRequestPermissionsResult directly.
 */
package com.bradario.Multimeter;

import static com.bradario.Multimeter.StandInMeter.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.PopupMenu;

import com.bradario.Multimeter.control.SetControl;
import com.owon.MultimeterBLE.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataFilesTest {
	private final StandInMeter mA = new StandInMeter("00:00:00:00:00:0A", "A");
	private final StandInMeter mB = new StandInMeter("00:00:00:00:00:0B", "B");
	private ActivityController<MultimeterActivity> mMulti;
	private MultimeterChartActivity mChart;

	@Before
	public void recordFromTwoMeters() {
		mMulti = StartApp.multiPageWith(mA, mB);
		mChart = StartApp.open(mMulti.get(), mMulti.get().findViewById(R.id.multi_chart_page), MultimeterChartActivity.class).get();
		mA.send(frame("+1234", '2', 0x10, 0, 0, 0x80));
		mA.send(frame("-0567", '4', 0x08, 0, 0x40, 0x40));
		mB.send(frame("+0050", '0', 0, 0, 0x20, 0x20));
	}

	/**
	 * Must run before saving; without it the save and open paths ask for permission instead.
	 */
	private static void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Picks the file in the chooser that the page started and hands the result back. */
	private String choose(String name) {
		// The chart starts the chooser for a result, and the chooser is built from that same
		// request intent.
		ShadowActivity.IntentForResult request = shadowOf(mChart).getNextStartedActivityForResult();
		Activity chooser = Robolectric.buildActivity(FileChooserActivity.class, request.intent).setup().get();
		StartApp.tapRow(chooser, name);
		// Returns the chooser's result code and intent to the chart as if the chooser had
		// finished.
		shadowOf(mChart).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// Loading the file may post work from other threads, so settle runs it before the caller
		// checks rows.
		StartApp.settle();
		// The chosen file's path travels in EXTRA_TEXT.
		return shadowOf(chooser).getResultIntent().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void savesAFilePerMeterAndOpensItBack() {
		grant();
		// Copied first because saving clears the list, as the check after the save shows.
		List<HashMap<String, Object>> rows = new java.util.ArrayList<HashMap<String, Object>>(mChart.getDataList(mA.device.getAddress()));
		StartApp.popup(mChart, R.id.exit, R.id.save_data);
		// One file per connected meter, so two.
		String[] files = SetControl.getDataFolder().list();
		assertEquals(2, files.length);
		// The toast names the saved file.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(files[0]));
		assertEquals(0, mChart.getDataList(mA.device.getAddress()).size());

		StartApp.popup(mChart, R.id.exit, R.id.open_file);
		// A's file is found by its address with the colons removed.
		String path = choose("00000000000A");
		assertEquals(rows, mChart.getDataList(path));
		// The reopened file keeps the signed value of A's second reading.
		assertEquals(-56.7, mChart.getXYSeries(path).getY(1), 1e-9);
		assertEquals(new File(path).getName(), mChart.getXYSeries(path).getTitle());

		StartApp.popup(mChart, R.id.exit, R.id.clear_data);
		// Clearing also drops series that were opened from files.
		assertNull(mChart.getXYSeries(path));
		// A chart started with "extra_open_file_path" shows that file alone, without the live
		// meter series.
		Intent intent = new Intent(mChart, MultimeterChartActivity.class).putExtra("extra_open_file_path", path);
		MultimeterChartActivity fileChart = Robolectric.buildActivity(MultimeterChartActivity.class, intent).setup().get();
		StartApp.settle();
		assertEquals(rows, fileChart.getDataList(path));
		assertNull(fileChart.getXYSeries(mA.device.getAddress()));
	}

	@Test
	public void sharesAFileByItsContentUri() {
		grant();
		StartApp.popup(mChart, R.id.exit, R.id.save_data);
		StartApp.popup(mChart, R.id.exit, R.id.share_file);
		// Picks B's file. Sharing then starts a chooser that wraps an ACTION_SEND intent.
		String path = choose("00000000000B");
		Intent chooser = shadowOf(mChart).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream is a content URI under the provider authority, with data/ and the file name.
		assertEquals("content://com.owon.MultimeterBLE.provider/data/" + new File(path).getName(), uri.toString());
	}

	@Test
	public void deniedPermissionWritesNothingAndSaysWhy() {
		// No grant was made, so the save asks for permission; deny answers the request.
		StartApp.popup(mChart, R.id.exit, R.id.save_data);
		deny();
		assertEquals(mChart.getString(R.string.permission_failed_save_date_manually), ShadowToast.getTextOfLatestToast());
		// Sets the rationale flag, then opens a fresh chart so its started activities are separate
		// from the first one's.
		shadowOf(mChart.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		mChart = StartApp.open(mMulti.get(), mMulti.get().findViewById(R.id.multi_chart_page), MultimeterChartActivity.class).get();
		StartApp.popup(mChart, R.id.exit, R.id.open_file);
		deny();
		assertEquals(mChart.getString(R.string.permission_failed_open_file), ShadowToast.getTextOfLatestToast());
		// File.list gives null when the folder does not exist, which shows nothing was written.
		assertNull(SetControl.getDataFolder().list());
		// Drains every started intent to check that the denied open never started the file
		// chooser.
		for (Intent started; (started = shadowOf(mChart).getNextStartedActivity()) != null;) {
			assertFalse(String.valueOf(started.getComponent()).contains("FileChooser"));
		}
	}

	private void deny() {
		// Answers the chart's latest permission request with a single denial under the same
		// request code.
		ShadowActivity.PermissionsRequest request = shadowOf(mChart).getLastRequestedPermission();
		mChart.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
	}

	@Test
	public void menuItemsAreDisabledWithoutClientsOrAtFiveSeries() {
		grant();
		StartApp.popup(mChart, R.id.exit, R.id.save_data);
		for (int i = 0; i < 3; i++) {
			// Feeds a saved file to the chart three times, bypassing the chooser. Two live series
			// plus three file series makes five.
			mChart.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, SetControl.getDataFolder().listFiles()[0].getPath()));
		}
		mChart.findViewById(R.id.exit).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// At five series open_file is disabled, while save_data stays enabled.
		assertFalse(popup.getMenu().findItem(R.id.open_file).isEnabled());
		assertTrue(popup.getMenu().findItem(R.id.save_data).isEnabled());
		// With no clients left, save_data is disabled as well.
		MultimeterActivity.getClients().clear();
		mChart.findViewById(R.id.exit).performClick();
		assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.save_data).isEnabled());
	}
}
