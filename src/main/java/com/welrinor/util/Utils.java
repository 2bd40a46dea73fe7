package com.welrinor.util;

public class Utils {
	/** A mainland mobile number: 11 digits, starting 13 to 19. */
	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
	}
}
