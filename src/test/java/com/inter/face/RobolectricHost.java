package com.inter.face;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part of a run under Robolectric: serves the ad server's stand-in, stubs/ad-server, on
 * loopback with python3 -m http.server and points ob.server at it; sets the network; runs the main
 * looper until a condition holds.
 */
public final class RobolectricHost {
	private static Process server;

	public static void startAdServer() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1",
				"--directory", "stubs/ad-server", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		String address = "http://127.0.0.1:" + port;
		for (int i = 0; i < 100; i++) {
			try {
				new URL(address).openStream().close();
				break;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		System.setProperty("ob.server", address);
	}

	public static void stopAdServer() {
		System.clearProperty("ob.server");
		server.destroy();
	}

	public static void setConnected(Context context, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null);
	}

	/** Runs what other threads post to the main looper until done holds, for at most ten seconds. */
	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}
}
