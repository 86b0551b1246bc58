/*
 * Drives ObInterfaceImpl under Robolectric against a local HTTP server that is started once per
 * class. Each listener callback is recorded as a string in calls, so a test can assert the exact
 * order of events. Background loads are awaited with idleUntil, which runs the main looper until
 * the posted result arrives. adView reads the first child of the activity's content frame, which
 * is where showAd attaches its layout.
 */
package com.inter.face;

import static com.inter.face.RobolectricHost.idleUntil;
import static com.inter.face.RobolectricHost.setConnected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObInterfaceImplTest {
	private static final String INIT = "initSuccess", LOADED = "loadSuccess", CLICK = "onClick",
			CLOSE = "onClose";
	/**
	 * These strings include the numeric flag or error code, just as the listener records them.
	 */
	private static final String SHOWN = "onShow " + AdListener.SHOW_SUCCESS,
			NOT_SHOWN = "onShow " + AdListener.SHOW_ERROR, CANT_LOAD = "loadError " + AdListener.LOAD_ERROT_0,
			NO_AD = "loadError " + AdListener.LOAD_ERROT_1, NO_NET = "loadError " + AdListener.ERROR_NO_NET;

	/**
	 * A fresh list for each test, because JUnit makes a new instance per test method.
	 */
	private final List<String> calls = new ArrayList<>();
	private Activity activity;
	private ObInterfaceImpl ob;

	@BeforeClass
	public static void startAdServer() throws Exception {
		RobolectricHost.startAdServer();
	}

	@AfterClass
	public static void stopAdServer() {
		RobolectricHost.stopAdServer();
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Marked connected so that loadAd passes its connectivity check unless a test turns it
		// off.
		setConnected(activity, true);
		ob = new ObInterfaceImpl();
		ob.setAdListener(activity, new AdListener() {
			public void initSuccess() {
				calls.add(INIT);
			}

			public void loadSuccess() {
				calls.add(LOADED);
			}

			public void onShow(int flag) {
				calls.add("onShow " + flag);
			}

			public void onClick() {
				calls.add(CLICK);
			}

			public void onClose() {
				calls.add(CLOSE);
			}

			public void loadError(int errCode) {
				calls.add("loadError " + errCode);
			}
		});
	}

	private void init(String appKey) {
		ob.initApplication(activity, appKey, "test", "0", "1");
	}

	/**
	 * Waits for at least one new callback, then compares the whole list, so expected must include
	 * the earlier entries too.
	 */
	private void load(String... expected) throws InterruptedException {
		int before = calls.size();
		ob.loadAd(activity);
		assertTrue(idleUntil(() -> calls.size() > before));
		assertEquals(Arrays.asList(expected), calls);
	}

	private ViewGroup adView() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return content.getChildCount() == 0 ? null : (ViewGroup) content.getChildAt(0);
	}

	@Test
	public void initialiseMarksTheSdkInitialised() {
		assertFalse(ob.isInit(activity));
		init("cartraffic");
		assertTrue(ob.isInit(activity));
		assertEquals(Arrays.asList(INIT), calls);
	}

	@Test
	public void loadAsksTheServerOffTheMainThread() throws InterruptedException {
		init("cartraffic");
		ob.loadAd(activity);
		// Only INIT is recorded right after loadAd, which shows the result arrives later through
		// the main looper.
		assertEquals(Arrays.asList(INIT), calls);
		assertTrue(idleUntil(() -> calls.size() > 1));
		assertEquals(Arrays.asList(INIT, LOADED), calls);
	}

	@Test
	public void showPutsTheAdOverTheActivityOnce() throws InterruptedException {
		init("cartraffic");
		load(INIT, LOADED);
		ob.showAd(activity);
		assertEquals(SHOWN, calls.get(2));
		assertEquals("Drive the new city traffic", ((TextView) adView().getChildAt(0)).getText().toString());
		// Clicking the layout itself reports onClick and starts an ACTION_VIEW intent carrying the
		// ad's link.
		adView().performClick();
		assertEquals(CLICK, calls.get(3));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.com/ads/cartraffic", opened.getDataString());
		// This second show has no new load behind it, so it fails because the first show consumed
		// the ad.
		ob.showAd(activity);
		assertEquals(Arrays.asList(INIT, LOADED, SHOWN, CLICK, NOT_SHOWN), calls);
	}

	@Test
	public void closeButtonRemovesTheAd() throws InterruptedException {
		init("cartraffic");
		load(INIT, LOADED);
		ob.showAd(activity);
		ViewGroup ad = adView();
		assertEquals("Close", ((TextView) ad.getChildAt(ad.getChildCount() - 1)).getText().toString());
		// The last child is the close button.
		ad.getChildAt(ad.getChildCount() - 1).performClick();
		assertNull(adView());
		// Nothing is attached any more, so this adds no second CLOSE.
		ob.removeView(activity);
		assertEquals(Arrays.asList(INIT, LOADED, SHOWN, CLOSE), calls);
	}

	@Test
	public void networkBackLoadsAgainOnlyAfterNoNet() throws InterruptedException {
		// Registered before the failing load so the later broadcast reaches the receiver.
		ob.mobiInit(activity);
		init("cartraffic");
		setConnected(activity, false);
		// With no network the error is reported synchronously and no thread is started.
		ob.loadAd(activity);
		assertEquals(Arrays.asList(INIT, NO_NET), calls);
		setConnected(activity, true);
		// The connection is back and noNetError is set, so this triggers a fresh load.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(idleUntil(() -> calls.size() > 2));
		assertEquals(Arrays.asList(INIT, NO_NET, LOADED), calls);
		// switched off, a load would report LOAD_ERROT_0 at once: none comes, as the last load succeeded
		ob.setAdSwitch(activity, false);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Lets the broadcast be delivered before checking that nothing new was recorded.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(INIT, NO_NET, LOADED), calls);
	}

	@Test
	public void videoImpressionPlaysTheAdsVideo() throws InterruptedException {
		init("cartraffic");
		// Asks for the video path, so the server's answer carries a video entry.
		ob.setImpType(activity, true);
		load(INIT, LOADED);
		ob.showAd(activity);
		// Child 1 is the video, between the text and the close button.
		VideoView video = (VideoView) adView().getChildAt(1);
		assertEquals(System.getProperty("ob.server") + "/cartraffic/clip.mp4", shadowOf(video).getVideoURIString());
		assertEquals("Watch the new city traffic", ((TextView) adView().getChildAt(0)).getText().toString());
	}

	@Test
	public void notInitialisedOrSwitchedOffCannotLoadOrShow() throws InterruptedException {
		// Called before init, this reports CANT_LOAD.
		ob.loadAd(activity);
		init("cartraffic");
		load(CANT_LOAD, INIT, LOADED);
		ob.setAdSwitch(activity, false);
		// While switched off, both load and show fail even though an ad is held.
		ob.loadAd(activity);
		ob.showAd(activity);
		assertNull(adView());
		ob.setAdSwitch(activity, true);
		// The held ad survived the switch-off, so it shows once the switch is back on.
		ob.showAd(activity);
		assertEquals(Arrays.asList(CANT_LOAD, INIT, LOADED, CANT_LOAD, NOT_SHOWN, SHOWN), calls);
	}

	@Test
	public void unknownAppKeyBringsNoAdToShow() throws InterruptedException {
		// The server has no answer for this key, so the load reports NO_AD.
		init("nokey");
		load(INIT, NO_AD);
		ob.showAd(activity);
		assertNull(adView());
		assertEquals(Arrays.asList(INIT, NO_AD, NOT_SHOWN), calls);
	}
}
