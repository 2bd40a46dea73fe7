package com.welrinor.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Fits text to the screen: layouts are drawn for a 360x640 dp screen, and every text in the given
 * view tree is scaled from its own layout size by the screen's share of that. Scaling the same
 * view again starts from its layout size, so rebinding a row changes nothing.
 */
public class ChangeSizeUtil {
	static final float WIDTH = 360f, HEIGHT = 640f;
	static final float TITLE_SP = 18f, LITTLE_SP = 12f;
	static final Map<TextView, Float> original = new WeakHashMap<TextView, Float>();

	public static void changeView(Context context, ViewGroup group) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		changeViewSize(group, (int) (dm.widthPixels / dm.density), (int) (dm.heightPixels / dm.density));
	}

	/** width and height: the screen in dp. */
	public static void changeViewSize(ViewGroup group, int width, int height) {
		if (group == null) {
			return;
		}
		float scale = scale(width, height);
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				changeViewSize((ViewGroup) child, width, height);
			} else if (child instanceof TextView) {
				TextView tv = (TextView) child;
				Float size = original.get(tv);
				if (size == null) {
					size = tv.getTextSize();
					original.put(tv, size);
				}
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
			}
		}
	}

	public static void changeTitleSize(Context context, TextView tv) {
		setSize(context, tv, TITLE_SP);
	}

	public static void changeLittleSize(Context context, TextView tv) {
		setSize(context, tv, LITTLE_SP);
	}

	static void setSize(Context context, TextView tv, float sp) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float scale = scale((int) (dm.widthPixels / dm.density), (int) (dm.heightPixels / dm.density));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * scale);
		original.put(tv, tv.getTextSize() / scale);
	}

	static float scale(int width, int height) {
		return Math.min(width / WIDTH, height / HEIGHT);
	}
}
