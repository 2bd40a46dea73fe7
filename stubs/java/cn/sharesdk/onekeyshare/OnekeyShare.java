// Stand-in for the ShareSDK share library, which no registry serves: only what the app calls.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeAdapter;

import java.io.File;

/**
 * show() lets the user pick a platform, runs the app's callback for it, authorises it (the app's
 * AuthorizeAdapter) and hands the text, comment and title url to Android's own share.
 */
public class OnekeyShare {
	static final String[] PLATFORMS = { "QZone", "Renren", "Wechat", "SinaWeibo" };
	String text = "", titleUrl, comment, imagePath, title;
	ShareContentCustomizeCallback callback;

	/** The stand-in never signs in through a platform's own app, so there is nothing to turn off. */
	public void disableSSOWhenAuthorize() {
	}

	/** The platform list is always a dialog. */
	public void setDialogMode() {
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.callback = callback;
	}

	/** The title is shown on the share chooser; the stand-in posts no notification. */
	public void setNotification(int icon, String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void show(final Context context) {
		new AlertDialog.Builder(context).setTitle(title).setItems(PLATFORMS, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Platform platform = new Platform(PLATFORMS[which]);
				if (callback != null) {
					callback.onShare(platform, new Platform.ShareParams());
				}
				authorize(context);
				String all = text;
				if (comment != null && !comment.equals("")) {
					all += "\n" + comment;
				}
				if (titleUrl != null && !titleUrl.equals("")) {
					all += "\n" + titleUrl;
				}
				Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, all);
				if (imagePath != null && !imagePath.equals("")) {
					send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
				}
				context.startActivity(Intent.createChooser(send, title));
			}
		}).show();
	}

	/** Runs the adapter that the manifest's application meta-data "AuthorizeAdapter" names. */
	static void authorize(Context context) {
		try {
			String name = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("AuthorizeAdapter");
			if (name != null) {
				((AuthorizeAdapter) Class.forName(name).getDeclaredConstructor().newInstance()).onCreate();
			}
		} catch (Exception e) {
			Log.w("OnekeyShare", "no AuthorizeAdapter", e);
		}
	}
}
