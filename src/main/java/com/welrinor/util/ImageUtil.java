package com.welrinor.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Opens the device's picker for an image or a video; the choice comes back to the activity's
 * onActivityResult under reqCode.
 */
public class ImageUtil {

	public static void getLocalImage(Activity activity, int reqCode) {
		pick(activity, reqCode, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
	}

	public static void getLocalVideo(Activity activity, int reqCode) {
		pick(activity, reqCode, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
	}

	private static void pick(Activity activity, int reqCode, Uri uri, String type) {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(uri, type);
			activity.startActivityForResult(intent, reqCode);
		} catch (Exception e) {
			try {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType(type);
				activity.startActivityForResult(intent, reqCode);
			} catch (Exception e1) {
				// no picker on the device
			}
		}
	}
}
