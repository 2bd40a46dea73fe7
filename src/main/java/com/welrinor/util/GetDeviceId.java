package com.welrinor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * One id for this device, kept once found: the system's ANDROID_ID, or a random one where there is none.
 */
public class GetDeviceId {
	public static String onlyOne(Context context) {
		SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		String id = sp.getString("id", "");
		if (id.equals("")) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id == null || id.equals("")) {
				id = UUID.randomUUID().toString();
			}
			sp.edit().putString("id", id).commit();
		}
		return id;
	}
}
