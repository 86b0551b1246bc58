/*
 * Starts the ad cycle when the activity is created: each ad that loads is shown at once, and each
 * close starts a new load. Every callback is written to the log under the MainActivity tag.
 */
package com.norvotia.car.traffic.b;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.inter.face.AdListener;
import com.inter.face.ObInterface;
import com.inter.face.ObInterfaceImpl;

/**
 * 启动: sets the ad layer going and shows each ad that loads
 */
public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";
	private ObInterface ob;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ob = new ObInterfaceImpl();
		ob.setAdListener(this, new AdListener() {
			public void initSuccess() {
				Log.i(TAG, "initSuccess");
			}

			public void loadSuccess() {
				Log.i(TAG, "loadSuccess");
				ob.showAd(MainActivity.this);
			}

			public void onShow(int flag) {
				Log.i(TAG, "onShow " + (flag == SHOW_SUCCESS ? "SHOW_SUCCESS" : "SHOW_ERROR"));
			}

			public void onClick() {
				Log.i(TAG, "onClick");
			}

			public void onClose() {
				Log.i(TAG, "onClose");
				ob.loadAd(MainActivity.this);
			}

			public void loadError(int errCode) {
				Log.i(TAG, "loadError " + errCode);
			}
		});
		// The listener is set before initApplication because that calls initSuccess at once, and
		// mobiInit runs before loadAd so that a no-network failure is retried on reconnect.
		ob.initApplication(this, "cartraffic", "google", "0", "1");
		ob.mobiInit(this);
		ob.loadAd(this);
	}
}
