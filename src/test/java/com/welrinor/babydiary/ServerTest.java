package com.welrinor.babydiary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WebServer;

/**
 * Runs the app's screens against the server replacement (stubs/), reached through the HTTP proxy
 * setting; every test starts with an empty store.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	static WebServer server;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			String seed = System.getProperty("stub.seed", "stubs/seed.json");
			try {
				server = WebServer.start(Integer.getInteger("stub.port", 18081), seed);
			} catch (BindException e) {
				server = WebServer.start(0, seed);
			}
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		server.reset();
	}

	/** Lets the main looper run the app's handlers until the condition holds (10 s at most). */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
