/*
 * Runs an ad's whole life on Android and reports every outcome through the AdListener, which must
 * be set before initApplication because that method calls it directly. initApplication stores the
 * request parameters and marks the object ready. loadAd checks readiness and connectivity, then
 * fetches a properties answer on a background thread and hands the result back on the main looper.
 * showAd lays that answer over an Activity, and removeView takes it down again. A connectivity
 * receiver registered by mobiInit retries a load only when the last load failed for lack of
 * network.
 */
package com.inter.face;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * 广告接口实现: asks the ad server named by the system property ob.server
 */
public class ObInterfaceImpl implements ObInterface {
	/**
	 * Gets every callback, and nothing checks it for null, so it must be set before
	 * initApplication, loadAd or showAd.
	 */
	private AdListener adListener;
	private boolean init;
	/**
	 * Stored by initApplication and read by adUrl: appKey becomes a path segment, and the other
	 * three become the query parameters chn, isFilter and code.
	 */
	private String appKey, chn, isFilter, code;
	/**
	 * Picks the "video" or "image" path segment in adUrl.
	 */
	private boolean isVideo;
	/**
	 * When false, loadAd reports LOAD_ERROT_0 and showAd reports SHOW_ERROR, but an ad already
	 * loaded is kept for later.
	 */
	private boolean adEnable = true;
	/**
	 * True only while the last reported load error was ERROR_NO_NET, and a successful load clears
	 * it, so onReceiver retries only after a failure caused by having no network.
	 */
	private boolean noNetError;
	/**
	 * The last loaded answer; showAd consumes it, so each load can be shown at most once.
	 */
	private Properties ad;
	/**
	 * The layout currently attached, kept so removeView can detach it; null when nothing is shown.
	 */
	private View adView;
	/**
	 * Brings the background thread's result back to the main thread before the listener and the ad
	 * fields are touched.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public boolean isInit(Context context) {
		return init;
	}

	public void setAdListener(Context context, AdListener adListen) {
		adListener = adListen;
	}

	public void initApplication(Context context, String appKey, String chn,
			String isFilter, String code) {
		this.appKey = appKey;
		this.chn = chn;
		this.isFilter = isFilter;
		this.code = code;
		init = true;
		adListener.initSuccess();
	}

	// 网络恢复后重新加载
	public void onReceiver(Context context, Intent intent) {
		// A reconnect after a successful load, or after a server failure, does nothing because
		// noNetError is then false.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
				&& isConnected(context) && noNetError) {
			loadAd(context);
		}
	}

	public void loadAd(final Context context) {
		// Being uninitialised or switched off is checked before connectivity, so a switched-off
		// object that is also offline reports LOAD_ERROT_0, not ERROR_NO_NET.
		if (!init || !adEnable) {
			loadError(AdListener.LOAD_ERROT_0);
			return;
		}
		if (!isConnected(context)) {
			loadError(AdListener.ERROR_NO_NET);
			return;
		}
		// Built on the calling thread from the current fields; a null URL (ob.server unset) ends
		// in LOAD_ERROT_1.
		final String url = adUrl();
		new Thread(new Runnable() {
			public void run() {
				Properties answer = null;
				try {
					if (url != null) {
						// request gives null for any status other than 200, and an IOException
						// also leaves answer null, so both reach the listener as LOAD_ERROT_1.
						answer = request(url);
					}
				} catch (IOException e) {
					// 请求失败: 没有广告
				}
				final Properties loaded = answer;
				mainHandler.post(new Runnable() {
					public void run() {
						if (loaded == null) {
							// Going through loadError also resets noNetError to false, since this
							// code is not ERROR_NO_NET.
							loadError(AdListener.LOAD_ERROT_1);
						} else {
							ad = loaded;
							noNetError = false;
							adListener.loadSuccess();
						}
					}
				});
			}
		}).start();
	}

	public void showAd(final Context context) {
		// An Activity is needed for addContentView and startActivity.
		if (ad == null || !adEnable || !(context instanceof Activity)) {
			adListener.onShow(AdListener.SHOW_ERROR);
			return;
		}
		final Properties shown = ad;
		// Cleared before the view is built, so a second showAd without a new load reports
		// SHOW_ERROR.
		ad = null;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setText(shown.getProperty("text"));
		layout.addView(text);
		if (shown.getProperty("video") != null) {
			VideoView video = new VideoView(context);
			// The video property is a path joined after a slash to the ob.server value, which is
			// read again here at show time.
			video.setVideoURI(Uri.parse(System.getProperty("ob.server") + "/" + shown.getProperty("video")));
			layout.addView(video);
			video.start();
		}
		Button close = new Button(context);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeView(context);
			}
		});
		layout.addView(close);
		// Clicks on the close button are handled by its own listener; clicks elsewhere on the
		// layout report onClick and open the link, and the ad stays up.
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adListener.onClick();
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shown.getProperty("link"))));
			}
		});
		adView = layout;
		((Activity) context).addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		adListener.onShow(AdListener.SHOW_SUCCESS);
	}

	public void removeView(Context context) {
		// With nothing shown this returns before onClose, so a repeated close stays silent.
		if (adView == null) {
			return;
		}
		((ViewGroup) adView.getParent()).removeView(adView);
		adView = null;
		adListener.onClose();
	}

	public void mobiInit(Context context) {
		// Uses the application context so the receiver outlives the given context; each call
		// registers one more receiver.
		context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				onReceiver(c, intent);
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void setImpType(Context context, boolean isVideo) {
		this.isVideo = isVideo;
	}

	public void setAdSwitch(Context context, boolean isEnable) {
		adEnable = isEnable;
	}

	private void loadError(int errCode) {
		// Every load error overwrites the flag, so a later failure of another kind turns off the
		// retry on reconnect.
		noNetError = errCode == AdListener.ERROR_NO_NET;
		adListener.loadError(errCode);
	}

	private boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private String adUrl() {
		String server = System.getProperty("ob.server");
		if (server == null) {
			return null;
		}
		// Example: appKey "cartraffic", isVideo false, chn "google", isFilter "0", code "1" give
		// ob.server + "/cartraffic/image?chn=google&isFilter=0&code=1".
		return Uri.parse(server).buildUpon().appendPath(appKey).appendPath(isVideo ? "video" : "image")
				.appendQueryParameter("chn", chn).appendQueryParameter("isFilter", isFilter)
				.appendQueryParameter("code", code).build().toString();
	}

	// 请求广告: null 表示没有广告
	private static Properties request(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any other status, such as a missing file for an unknown key, counts as having no ad.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			Properties answer = new Properties();
			try (InputStream in = conn.getInputStream()) {
				// The body is parsed as Properties key=value lines; showAd reads the keys text,
				// video and link.
				answer.load(in);
			}
			return answer;
		} finally {
			// Disconnects on every path, including the early null return.
			conn.disconnect();
		}
	}
}
