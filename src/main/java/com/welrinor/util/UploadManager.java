package com.welrinor.util;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each request off the main thread and answers through the handler, the reply text in obj.
 * A file travels as the raw body of a POST (application/octet-stream); without one the url is
 * only fetched (GET). An HTTP status other than 200 counts as a failure.
 */
public class UploadManager {
	private static final ExecutorService THREADS = Executors.newCachedThreadPool();
	/** uploadMore's files go one after another, so the last one's message follows the others. */
	private static final ExecutorService UPLOADS = Executors.newSingleThreadExecutor();

	/** With a file: 1 on success, 0 on failure. Without: 3 with the reply, 0 on failure. */
	public static void uploadFile(File file, String url, Handler handler) {
		run(THREADS, file, url, handler, file == null ? 3 : 1, 0);
	}

	/** GET: what with the reply, 2 on failure. */
	public static void requestHttp(String url, Handler handler, int what) {
		run(THREADS, null, url, handler, what, 2);
	}

	/** 6 on success, 0 on failure. */
	public static void uploadVideoFile(File file, String url, Handler handler) {
		run(THREADS, file, url, handler, 6, 0);
	}

	/** One of several uploads: what once the last one succeeds, 0 for each failure. */
	public static void uploadMore(File file, String url, Handler handler, boolean last, int what) {
		run(UPLOADS, file, url, handler, last ? what : -1, 0);
	}

	private static void run(Executor executor, final File file, final String url,
			final Handler handler, final int success, final int failure) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String reply = request(file, url);
				if (reply == null) {
					handler.sendEmptyMessage(failure);
				} else if (success >= 0) {
					handler.sendMessage(handler.obtainMessage(success, reply));
				}
			}
		});
	}

	/** The reply text, or null when the request fails. */
	private static String request(File file, String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			if (file != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setFixedLengthStreamingMode((int) file.length());
				InputStream in = new FileInputStream(file);
				OutputStream out = conn.getOutputStream();
				PostToJson.copy(in, out);
				in.close();
				out.close();
			}
			return new String(PostToJson.reply(conn), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
