package stubs;

import android.app.Activity;

/**
 * Stand-in for the payment service, which is not rebuilt here. It answers unpaid; only a test's
 * own call to setPaidForTest makes it answer paid.
 */
public class Billing {
	static boolean paid = false;

	public static boolean pay(Activity activity, String subject, String price) {
		return paid;
	}

	public static void setPaidForTest(boolean isPaid) {
		paid = isPaid;
	}
}
