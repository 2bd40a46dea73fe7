/*
 * Static helpers. vibrate keeps the Vibrator it used in a shared field so that close can cancel
 * that vibration later; zoomBitmap is a filtered scale.
 */
package com.oblevik.schedule.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Vibrator;

/*
 * 提醒工具：震动和图片缩放
 */
public class TipHelper {
	private static Vibrator vib;

	/** 震动 milliseconds 毫秒，close() 停止 */
	public static void vibrate(Context context, long milliseconds) {
		vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}

	public static void close() {
		// vib is assigned only in vibrate, so close needs an earlier vibrate call.
		vib.cancel();
	}

	/** 缩放成 w x h 的新图 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
