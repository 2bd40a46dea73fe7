/*
 * Checks on a worker thread whether the server offers a newer build than the installed
 * versionName, and passes every result to the handler, which runs on the thread that created this
 * object. createDialog starts the check, and message 1 leads to showDialog. The dialog's confirm
 * button calls download, which saves the APK and sends message 3 so that the handler opens the
 * system installer. The quiet outcomes, up to date and check failed, are shown only when onDemand
 * is set, while a failed download is always reported.
 */
package com.get.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.welrinor.babydiary.R;
import com.welrinor.util.PostToJson;
import com.welrinor.util.UpdateApkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本检测：asks the server whether a newer version of this app exists; if so a dialog offers it,
 * downloads the APK and opens it for install. onDemand also reports "up to date" and failures.
 */
public class UpdateApk {
	/**
	 * Used from the worker threads and from the handler alike; any Context can start the installer
	 * because case 3 adds FLAG_ACTIVITY_NEW_TASK.
	 */
	Context context;
	/**
	 * True when the user asked for the check, so outcomes 0 and 2 get a toast; an automatic check
	 * stays silent unless there is something to offer.
	 */
	boolean onDemand;

	/** 0: up to date, 1: newer version at msg.obj, 2: check failed, 3: APK at msg.obj, 4: download failed. */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (onDemand)
					Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				showDialog((String) msg.obj);
				break;
			case 2:
				if (onDemand)
					Toast.makeText(context, "检测失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile((File) msg.obj), "application/vnd.android.package-archive");
				// The context may not be an Activity, and starting an activity from a non-Activity
				// context requires a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;
			case 4:
				Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public UpdateApk(Context context, boolean onDemand) {
		this.context = context;
		this.onDemand = onDemand;
	}

	public void createDialog() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String name = context.getPackageName();
					// A NameNotFoundException here, or any other failure in the check, ends up as
					// message 2.
					String version = context.getPackageManager().getPackageInfo(name, 0).versionName;
					String url = UpdateApkUtils.downloadApkPath(name, version);
					// An empty reply means there is no newer version; a null reply throws on
					// equals and is reported as a failed check.
					if (url.equals("")) {
						handler.sendEmptyMessage(0);
					} else {
						handler.obtainMessage(1, url).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	void showDialog(final String url) {
		// Message 1 can arrive after the screen has started closing, and in that case the offer is
		// dropped instead of shown.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		View v = LayoutInflater.from(context).inflate(R.layout.update_dialog, null);
		final Dialog dialog = new Dialog(context, R.style.UpdateDialog);
		dialog.setContentView(v);
		v.findViewById(R.id.repair_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Toast.makeText(context, "正在下载新版本", Toast.LENGTH_SHORT).show();
				// download runs on its own thread, so once the dialog is gone this toast is the
				// only sign until message 3 or 4 arrives.
				download(url);
			}
		});
		v.findViewById(R.id.repair_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	void download(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// getExternalFilesDir returns null when external storage is unavailable, so
					// the app's internal cache directory serves as the fallback.
					File dir = context.getExternalFilesDir(null);
					if (dir == null)
						dir = context.getCacheDir();
					// The file is named after the url's last path segment, so a url ending in
					// /files/app.apk saves app.apk, replacing any earlier file of that name.
					File apk = new File(dir, url.substring(url.lastIndexOf('/') + 1));
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					PostToJson.copy(in, out);
					out.close();
					in.close();
					// The installer is handed the file only after both streams are closed, so it
					// sees the whole APK.
					handler.obtainMessage(3, apk).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(4);
				}
			}
		}).start();
	}
}
