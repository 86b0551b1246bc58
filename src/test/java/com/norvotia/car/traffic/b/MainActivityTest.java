/*
 * Runs MainActivity end to end under Robolectric with the network marked connected. Creating the
 * activity should load an ad and show it over the content, and the MainActivity log should hold
 * exactly the first three callbacks.
 */
package com.norvotia.car.traffic.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.inter.face.RobolectricHost;

/** Starts the app under Robolectric against the ad server's stand-in; the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@BeforeClass
	public static void startAdServer() throws Exception {
		RobolectricHost.startAdServer();
	}

	@AfterClass
	public static void stopAdServer() {
		RobolectricHost.stopAdServer();
	}

	@Test
	public void startShowsAnAdOverTheActivity() throws InterruptedException {
		// Sends log output to stdout during the run, while ShadowLog still keeps entries for the
		// check below.
		ShadowLog.stream = System.out;
		// Set before the activity is built because onCreate calls loadAd at once.
		RobolectricHost.setConnected(RuntimeEnvironment.getApplication(), true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Waits until showAd attaches its layout to the content frame.
		assertTrue(RobolectricHost.idleUntil(() -> content.getChildCount() > 0));
		assertEquals("Drive the new city traffic",
				((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
		List<String> logged = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
			logged.add(item.msg);
		}
		// No onClose or second load appears, because nothing closes the ad.
		assertEquals(List.of("initSuccess", "loadSuccess", "onShow SHOW_SUCCESS"), logged);
	}
}
