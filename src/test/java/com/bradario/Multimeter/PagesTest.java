/*
 * Walks from the package's launch intent to the multi page, then to the chart and single pages
 * through their buttons, checking that none finishes on start. With no clients the multi page has
 * exactly one channel row, the empty slot the other tests tap to connect a meter.
 */
package com.bradario.Multimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.owon.MultimeterBLE.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	@Test
	public void eachPageStartsFromTheIntentTheAppSends() {
		// Empties the static list so clients left by other tests add no rows.
		MultimeterActivity.getClients().clear();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.owon.MultimeterBLE");
		Activity multi = Robolectric.buildActivity(MultimeterActivity.class, launch).setup().get();
		assertEquals(MultimeterActivity.class.getName(), launch.getComponent().getClassName());
		Activity chart = StartApp.open(multi, multi.findViewById(R.id.multi_chart_page), MultimeterChartActivity.class).get();
		Activity single = StartApp.open(chart, chart.findViewById(R.id.single_page), MultimeterSingleChannelActivity.class).get();
		for (Activity page : new Activity[] {multi, chart, single}) {
			assertFalse(page.isFinishing());
		}
		assertEquals(1, ((android.view.ViewGroup) multi.findViewById(R.id.channels)).getChildCount());
	}
}
