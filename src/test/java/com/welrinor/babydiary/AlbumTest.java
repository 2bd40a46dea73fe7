package com.welrinor.babydiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrinor.util.IP;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The album section of MainActivity: folders and the photos and videos in them, kept by the server replacement. */
public class AlbumTest extends ServerTest {
	static final String HANDLER = IP.IPAdd + "SchMasterStar/UploadBelongHandler.ashx?sql=";
	static final String PHONE = "13900000006", ROOT = "sdkh/babydiary/" + PHONE, FOLDER = "春游";

	@Test
	public void folders() throws Exception {
		MainActivity a = album("/photo"); // the folders are listed
		a.findViewById(R.id.upbtn1).performClick();
		answer("夏天");
		waitUntil(() -> names(a).equals("夏天,春游,"));
		a.gv.performItemClick(null, 2, 2); // the "add" cell
		answer(""); // no name: nothing is created
		a.gv.performItemClick(null, 2, 2);
		answer("秋天");
		waitUntil(() -> names(a).equals("夏天,春游,秋天,"));
		longPress(a, 1, 0);
		answer("冬天");
		waitUntil(() -> names(a).equals("冬天,夏天,秋天,"));
		longPress(a, 1, 1);
		waitUntil(() -> names(a).equals("冬天,秋天,"));
		assertEquals("{\"diretoryinfo\":[{\"name\":\"冬天\"},{\"name\":\"秋天\"}],\"fileinfo\":[]}",
				new String(http(HANDLER + "2&links=" + ROOT + "/photo", null), "UTF-8"));
	}

	@Test
	public void uploadPhotos() throws Exception {
		MainActivity a = openFolder("/photo");
		shoot(a, 1, null); // cancelled: nothing is sent
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		File shot = shoot(a, 1, "camera");
		waitUntil(() -> count(a).equals("1张"));

		a.findViewById(R.id.upbtn1).performClick();
		choose(1); // PhotoAlbumActivity
		IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(5, album.requestCode);
		AddActivity.selectList = new ArrayList<String>(Arrays.asList(file(a, "宝宝 1.jpg", "one"), file(a, "b2.jpg", "two")));
		shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK, null);
		waitUntil(() -> count(a).equals("3张"));

		a.findViewById(R.id.choose).performClick(); // the gallery
		pick(a, 2, file(a, "c3.jpg", "gallery"));
		waitUntil(() -> count(a).equals("4张"));
		assertEquals(shot.getName() + ",b2.jpg,c3.jpg,宝宝 1.jpg,", names(a));
		assertArrayEquals("one".getBytes(), http(fileUrl("/photo", "宝宝 1.jpg"), null));
		assertArrayEquals("gallery".getBytes(), http(fileUrl("/photo", "c3.jpg"), null));
	}

	@Test
	public void uploadVideos() throws Exception {
		MainActivity a = openFolder("/video");
		shoot(a, 4, null); // cancelled: nothing is sent
		assertEquals(View.GONE, a.progressBar.getVisibility());
		File recorded = shoot(a, 4, "recorded");
		assertEquals(View.VISIBLE, a.progressBar.getVisibility());
		assertEquals(recorded.getName() + "正在上传", a.uping.getText().toString());
		waitUntil(() -> count(a).equals("1张"));
		assertEquals(View.GONE, a.progressBar.getVisibility());

		a.findViewById(R.id.upbtn1).performClick();
		choose(1); // from the device
		pick(a, 3, file(a, "v.mp4", "video"));
		waitUntil(() -> count(a).equals("2张"));
		assertArrayEquals("video".getBytes(), http(fileUrl("/video", "v.mp4"), null));
		assertArrayEquals("recorded".getBytes(), http(fileUrl("/video", recorded.getName()), null));
		a.findViewById(R.id.goback).performClick();
		waitUntil(() -> a.foldernameLay.getVisibility() == View.GONE);
		assertNull(((ImageView) recycled(a).findViewById(R.id.iv)).getDrawable()); // not the "add" cell's icon
	}

	/** Each video's cell gets its own thumbnail, though their threads run at once. */
	@Test
	public void videoThumbnails() throws Exception {
		for (String name : new String[] { "a.mp4", "b.mp4" }) {
			store("/video", name, name.getBytes());
			ShadowMediaMetadataRetriever.addFrame(fileUrl("/video", name), new HashMap<String, String>(), 1,
					Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
		}
		MainActivity a = openFolder("/video");
		waitUntil(() -> thumbnail(a, 0) && thumbnail(a, 1));
	}

	static boolean thumbnail(MainActivity a, int cell) {
		Drawable d = ((ImageView) a.gv.getChildAt(cell).findViewById(R.id.iv)).getDrawable();
		return shadowOf(d).getCreatedFromResId() != R.drawable.videofile;
	}

	/** The first cell, bound to the view of the last ("add") one, as a scrolled grid reuses it. */
	static View recycled(MainActivity a) {
		Adapter cells = a.gv.getAdapter();
		return cells.getView(0, cells.getView(cells.getCount() - 1, null, a.gv), a.gv);
	}

	@Test
	public void openFileAndGoBack() throws Exception {
		store("/photo", "a.jpg", "jpg".getBytes());
		MainActivity a = openFolder("/photo");
		a.gv.performItemClick(null, 0, 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertArrayEquals("jpg".getBytes(), http(view.getDataString(), null));
		assertEquals(View.VISIBLE, recycled(a).getVisibility()); // not hidden as the last cell is

		a.findViewById(R.id.goback).performClick();
		waitUntil(() -> a.foldernameLay.getVisibility() == View.GONE);
		assertEquals("春游,", names(a));
		a.findViewById(R.id.upbtn1).performClick(); // a new folder again, as before the folder was opened
		answer("夏天");
		waitUntil(() -> names(a).equals("夏天,春游,"));
	}

	@Test
	public void renameAndDeleteFile() throws Exception {
		store("/photo", "a.jpg", "jpg".getBytes());
		MainActivity a = openFolder("/photo");
		longPress(a, 0, 0);
		answer("满月");
		waitUntil(() -> names(a).equals("满月.jpg,"));
		assertNull(shadowOf(a).getNextStartedActivity()); // the long press did not also open the file
		assertArrayEquals("jpg".getBytes(), http(fileUrl("/photo", "满月.jpg"), null));
		assertNull(http(fileUrl("/photo", "a.jpg"), null));
		longPress(a, 0, 1);
		waitUntil(() -> count(a).equals("0张"));
		assertNull(http(fileUrl("/photo", "满月.jpg"), null));
	}

	/** With the server out of reach an upload says it failed, and the folder listing leaves only the "add" cell. */
	@Test
	public void failedRequests() throws Exception {
		MainActivity a = openFolder("/photo");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		shoot(a, 1, "camera");
		waitUntil(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0张", count(a));

		a.findViewById(R.id.photolay).performClick();
		waitUntil(() -> names(a).isEmpty());
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		a.gv.performItemClick(null, 0, 0);
		answer("夏天");
		waitUntil(() -> names(a).equals("夏天,春游,"));
	}

	/** MainActivity on the album tab, showing the photo or video folders: FOLDER, stored before. */
	MainActivity album(String media) throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		activatedUser(PHONE);
		addBaby("乐乐", "head.jpg");
		store(media, "", null);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.bottom2).performClick();
		waitUntil(() -> a.gv.getAdapter() != null);
		if (media.equals("/video")) {
			a.findViewById(R.id.videolay).performClick();
		}
		waitUntil(() -> names(a).equals(FOLDER + ","));
		return a;
	}

	MainActivity openFolder(String media) throws Exception {
		MainActivity a = album(media);
		a.gv.performItemClick(null, 0, 0);
		waitUntil(() -> a.foldernameLay.getVisibility() == View.VISIBLE);
		assertEquals(FOLDER, ((TextView) a.findViewById(R.id.foldername)).getText().toString());
		return a;
	}

	/** A file (or with no name, the folder) in FOLDER, as the app stores it. */
	static void store(String media, String name, byte[] body) throws Exception {
		http(HANDLER + "1&Uploadpath=" + ROOT + media + "/" + URLEncoder.encode(FOLDER) + "&filename=" + name, body);
	}

	/** Upbtn1's first choice, the camera, which writes the content at the path that the app gave it (null: cancelled). */
	static File shoot(MainActivity a, int requestCode, String content) throws Exception {
		a.findViewById(R.id.upbtn1).performClick();
		choose(0);
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(requestCode, camera.requestCode);
		File file = new File(a.imagePath);
		if (content == null) {
			shadowOf(a).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
			return file;
		}
		Files.write(file.toPath(), content.getBytes());
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		return file;
	}

	static String names(MainActivity a) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < a.gv.getAdapter().getCount() - 1; i++) { // the last cell is "add"
			names.append(((MainActivity.GvAdapter) a.gv.getAdapter()).getText(i)).append(',');
		}
		return names.toString();
	}

	static String count(MainActivity a) {
		return a.filecount.getText().toString();
	}

	/** Holds a finger on the cell, lifts it, and picks the item in the menu that opened. */
	static void longPress(MainActivity a, int position, int item) {
		View cell = a.gv.getChildAt(position);
		long t = SystemClock.uptimeMillis();
		a.gv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cell.getLeft() + 1, cell.getTop() + 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		t = SystemClock.uptimeMillis();
		a.gv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cell.getLeft() + 1, cell.getTop() + 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		choose(item);
	}

	static void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Types the text into the latest name dialog and confirms it. */
	static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Answers the device's picker with the file, found through the media store's cursor. */
	static void pick(MainActivity a, int requestCode, String path) {
		IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(requestCode, picker.requestCode);
		Media.picked = path;
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Media.ITEM));
	}

	static String file(MainActivity a, String name, String content) throws Exception {
		File file = new File(a.getFilesDir(), name);
		Files.write(file.toPath(), content.getBytes());
		return file.getPath();
	}

	static String fileUrl(String media, String name) {
		return IP.IPAdd + "SchMasterStar/findyun/" + ROOT + media + "/" + URLEncoder.encode(FOLDER) + "/"
				+ URLEncoder.encode(name);
	}

	/** The server's reply through the proxy (a POST of body when given); null when it answers 404. */
	static byte[] http(String url, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(body);
		}
		if (conn.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = conn.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Stands in for Android's media store, which the host lacks: scanning the camera's file gives an item, and the
	 * item picked in the device's gallery has the file's path.
	 */
	public static class Media extends ContentProvider {
		static final Uri ITEM = Uri.parse("content://media/external/file/1");
		static String picked;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, ITEM);
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { picked });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
