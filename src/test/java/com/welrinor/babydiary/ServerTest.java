package com.welrinor.babydiary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.welrinor.util.PostToJson;
import com.welrinor.util.User;
import com.welrinor.util.Web;

import java.net.BindException;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Billing;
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

	/** A server call in the form the app sends it (R.string.X, sql and fields in pairs). */
	public static String post(int url, String sql, String... fields) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sql", sql);
		for (int i = 0; i < fields.length; i += 2) {
			params.put(fields[i], fields[i + 1]);
		}
		String path = org.robolectric.RuntimeEnvironment.getApplication().getString(url);
		return PostToJson.sendPostRequest(path.startsWith("http") ? path : com.welrinor.util.IP.IPAdd + path, params, "UTF-8");
	}

	/**
	 * Registers the account and activates it as a user does: OrdersActivity pays through the
	 * billing stand-in, which this test's own call sets paid, and SuccessActivity records it.
	 */
	public static User activatedUser(final String phone) throws Exception {
		String id = Web.insertUser("5", phone, "123456", "0");
		LoginActivity.user = new User(Integer.parseInt(id), phone, "123456", "0", "5");
		Billing.setPaidForTest(true);
		try {
			OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class).setup().get();
			orders.onPay(null);
			Intent next = shadowOf(orders).getNextStartedActivity();
			Robolectric.buildActivity(SuccessActivity.class, next).setup();
			waitUntil(() -> {
				try {
					return new JSONArray(post(R.string.Activate, "2", "User", phone, "Flag", "1")).length() > 0;
				} catch (Exception e) {
					return false;
				}
			});
		} finally {
			Billing.setPaidForTest(false);
		}
		return LoginActivity.user;
	}

	/** The logged-in user's baby, stored as SetActivity stores it; returns its ID. */
	public static String addBaby(String name, String path) throws Exception {
		return post(R.string.BabyDiary, "1", "name", name, "sex", "男", "birthday", "2024-05-01", "height", "50",
				"weight", "3.2", "father", "爸爸", "mother", "妈妈", "path", path, "userid",
				LoginActivity.user.getID() + "", "Belong", LoginActivity.user.getBeLong());
	}
}
