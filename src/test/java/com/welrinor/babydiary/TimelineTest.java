/*
 * Drives the main screen, the entry editor and the PDF export under Robolectric against the server
 * that ServerTest starts and empties before each test. Helpers write to that server directly:
 * entry posts a timeline record, upload stores a JPEG, and stored and uploaded read back what the
 * app left there. main builds an activated user with a baby and entries, then waits until the list
 * shows them. Pictures answers the "media" authority, so the app's gallery queries and camera
 * scans return real files. Dialog helpers take the latest AlertDialog, so each must be read right
 * after the click that opens it.
 */
package com.welrinor.babydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.welrinor.util.IP;
import com.welrinor.xlistview.XListView;
import com.why.photoaibum.PhotoAlbumActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's tabs, the timeline, adding, editing, deleting entries and the PDF export. */
public class TimelineTest extends ServerTest {
	/**
	 * Follows every image name in Paths, the last one too; String.split drops the trailing empty
	 * piece, so "a.jpg" + SEP + "b.jpg" + SEP splits into a.jpg and b.jpg.
	 */
	static final String SEP = "_SEPARATOR_";

	/** The device's media store: its pictures (a picked one is the first) and the camera file's scan. */
	public static class Pictures extends ContentProvider {
		/**
		 * Static so that the provider instance the app queries sees the list; pictures() replaces
		 * it, and its order is the order of the cursor rows.
		 */
		static List<File> files = new ArrayList<File>();

		/**
		 * Ignores the uri and selection and gives one value per row, the path, so the projection
		 * must name a single column: MatrixCursor.addRow needs one value for each column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (File f : files)
				cursor.addRow(new Object[] { f.getPath() });
			return cursor;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		/**
		 * Holds no rows of its own; writes change nothing and answer null or 0.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Writes each name as a real JPEG in the app's files directory and registers Pictures under
	 * "media", the media store's authority; call it before the screen that queries pictures.
	 */
	static void pictures(String... names) throws Exception {
		Pictures.files = new ArrayList<File>();
		for (String name : names)
			Pictures.files.add(jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), name)));
		Robolectric.setupContentProvider(Pictures.class, "media");
	}

	/**
	 * A 40 by 30 black image written as JPEG, so that anything decoding it gets a valid picture.
	 */
	static File jpeg(File f) throws Exception {
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/**
	 * True when the server answers 200 for the stored file; the request goes through the proxy
	 * that ServerTest sets.
	 */
	static boolean uploaded(String name) throws Exception {
		return ((HttpURLConnection) new URL(IP.IPAdd + "Family/Upload/" + name).openConnection()).getResponseCode() == 200;
	}

	/**
	 * Stores a JPEG on the server as the app would; setDoOutput turns the request into a POST, and
	 * the temp file only supplies the bytes.
	 */
	static void upload(String name) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(IP.IPAdd + "Family/Upload.ashx?filename=" + name).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(Files.readAllBytes(jpeg(File.createTempFile("upload", ".jpg")).toPath()));
		assertEquals(200, c.getResponseCode());
	}

	/**
	 * day is "yyyy-MM-dd"; " 10:00:00" turns it into a full time. The record belongs to
	 * LoginActivity.user, so activatedUser must have run first.
	 */
	static void entry(String text, String day, String paths) throws Exception {
		post(R.string.timeshaft, "1", "Title", "", "Contents", text, "Times", day + " 10:00:00", "UserID",
				LoginActivity.user.getID() + "", "Flag", "1", "Paths", paths, "EditTime", "", "Belong", LoginActivity.user.getBeLong());
	}

	/**
	 * optJSONObject gives null past the end of the list, which the delete test relies on.
	 */
	static JSONObject stored(int i) throws Exception {
		return new JSONArray(post(R.string.timeshaft, "2", "Belong", LoginActivity.user.getBeLong())).optJSONObject(i);
	}

	/** A user with a baby and these entries (text, day, paths); the main screen once it shows them. */
	static MainActivity main(String... entries) throws Exception {
		activatedUser("13900000005");
		addBaby("小宝", "head.jpg");
		// Entries come in threes (text, day, paths); a count that is not a multiple of three
		// throws on the last partial group.
		for (int i = 0; i < entries.length; i += 3)
			entry(entries[i], entries[i + 1], entries[i + 2]);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		XListView list = main.findViewById(R.id.xListView);
		// The list counts a header and a footer, so two entries mean a count of 4; babymap being
		// set shows that the baby has loaded.
		waitUntil(() -> main.babymap != null && list.getCount() == entries.length / 3 + 2); // with header and footer
		return main;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idles the main looper so that work posted by the button's listener runs before the next
	 * check.
	 */
	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void tabsShowOneSectionAndSetIconsTitleAndTheUpButton() throws Exception {
		MainActivity main = main();
		int[] tabs = { R.id.bottom1, R.id.bottom2, R.id.bottom3, R.id.bottom4 };
		int[] sections = { R.id.timeslay, R.id.photoslay, R.id.encyclopediaLay, R.id.centerslay };
		int[] chosen = { R.drawable.bottom11, R.drawable.bottom22, R.drawable.bottom33, R.drawable.bottom44 };
		String[] titles = { "宝贝印记", "相册", "育儿百科", "宝宝中心" };
		// Tab indexes in visiting order, ending back on the timeline to check that switching back
		// restores it.
		int[] order = { 0, 3, 2, 1, 0 }; // the timeline shows first
		for (int k = 0; k < order.length; k++) {
			int i = order[k];
			if (k > 0)
				main.findViewById(tabs[i]).performClick();
			if (i == 1) { // the album's folders load before the test ends, so no reply reaches the next test
				Dialog loading = ShadowDialog.getLatestDialog();
				waitUntil(() -> !loading.isShowing());
			}
			assertEquals(titles[i], text(main.findViewById(R.id.babydtv)));
			for (int j = 0; j < 4; j++) {
				// On each pass exactly one section is visible and only its tab shows the chosen
				// icon.
				assertEquals(i == j, main.findViewById(sections[j]).getVisibility() == View.VISIBLE);
				ImageView tab = main.findViewById(tabs[j]);
				assertEquals(i == j, shadowOf(tab.getDrawable()).getCreatedFromResId() == chosen[j]);
			}
			View up = main.findViewById(R.id.upbtn1);
			// Only the encyclopedia tab (index 2) hides the up button, so that tab skips the click
			// checks.
			assertEquals(i != 2, up.getVisibility() == View.VISIBLE);
			if (i == 2)
				continue;
			up.performClick(); // adds an entry, names a new album folder, or edits the baby
			Intent next = shadowOf(main).getNextStartedActivity();
			// The short class name is relative to the package, hence ".AddActivity"; the album tab
			// starts no activity and opens a name dialog instead, so there next is null.
			assertEquals(i == 0 ? ".AddActivity" : i == 3 ? ".SetActivity" : null, next == null ? null : next.getComponent().getShortClassName());
			if (i == 1)
				assertEquals("请输入名称", shadowOf(dialog()).getTitle());
		}
	}

	@Test
	public void timelineShowsTheEntriesUnderYearHeadersAndReloadsOnPullAndLoadMore() throws Exception {
		MainActivity main = main("rolls over", "2023-12-01", "");
		XListView list = main.findViewById(R.id.xListView);
		entry("crawls", "2024-06-01", "");
		// A drag from y=10 to y=400, 390 pixels down, with no time between the events.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) // pull down from a row's date
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == MotionEvent.ACTION_DOWN ? 10 : 400, 0));
		// Two seconds is long enough for a long press to have fired, had the touch been taken as
		// one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.getClass() == AlertDialog.class)); // no row's 查看/删除
		// Four rows means the pull reloaded and picked up "crawls", which was added after the
		// first load.
		waitUntil(() -> list.getCount() == 4);
		// Only a.jpg reaches the server; b.jpg of the same entry never does.
		upload("a.jpg");
		entry("walks", "2024-07-01", "a.jpg" + SEP + "b.jpg" + SEP);
		// The footer click loads more; five rows means all three entries are shown.
		main.findViewById(R.id.xlistview_footer_content).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitUntil(() -> list.getCount() == 5);
		String shown = "";
		// Each row is bound fresh (null convertView); the year shows where a row's year differs
		// from the row above it, and binding row 1 last shows that this does not depend on which
		// row was bound before.
		for (int i : new int[] { 1, 2, 3, 1 }) { // the first row again, after the others
			View row = list.getAdapter().getView(i, null, list), year = row.findViewById(R.id.year);
			shown += (year.getVisibility() == View.VISIBLE ? text(year) : "") + text(row.findViewById(R.id.tv_content)) + ",";
		}
		assertEquals("2024年walks,crawls,2023年rolls over,2024年walks,", shown); // newest first
		ImageView thumb = list.getAdapter().getView(1, null, list).findViewById(R.id.item_iv); // beside the date: the first image
		// The thumbnail starts as the signin_local_gallry placeholder and changes once a.jpg is
		// loaded.
		waitUntil(() -> shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.signin_local_gallry);
	}

	/** The camera writes a real JPEG to the file that the app names. */
	static String camera(AddActivity add) throws Exception {
		add.findViewById(R.id.photo).performClick();
		shadowOf(dialog()).clickOnItem(0); // 拍照
		Intent camera = shadowOf(add).getNextStartedActivity();
		// The camera intent names its output file in EXTRA_OUTPUT; a JPEG is written there before
		// RESULT_OK is sent back, as a camera would do.
		File shot = jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		return shot.getName();
	}

	static void album(AddActivity add, int position) {
		add.findViewById(R.id.photo).performClick();
		shadowOf(dialog()).clickOnItem(1); // 从相册选择
		Intent pick = shadowOf(add).getNextStartedActivity();
		// The picker opens on Pictures.files, so position 1 of pictures("gallery.jpg",
		// "album.jpg") picks album.jpg.
		PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, pick).setup().get();
		((GridView) album.findViewById(R.id.photo_gridview)).performItemClick(null, position, position);
		album.findViewById(R.id.btn_sure).performClick();
		// Passes the album's own result code back to the editor, with no data.
		shadowOf(add).receiveResult(pick, shadowOf(album).getResultCode(), null);
	}

	static AddActivity started(Activity from) {
		// getNextStartedActivity takes the intent off the queue, so this works once for each
		// started editor.
		return Robolectric.buildActivity(AddActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	static void publish(AddActivity add, String text) throws Exception {
		((EditText) add.findViewById(R.id.add_et)).setText(text);
		add.findViewById(R.id.publish).performClick();
		// The editor finishes only once the publish has gone through, so the server holds the
		// entry after this.
		waitUntil(add::isFinishing);
	}

	@Test
	public void addEntryWithTextDateAndPhotosFromCameraGalleryAndAlbum() throws Exception {
		pictures("gallery.jpg", "album.jpg");
		MainActivity main = main();
		main.findViewById(R.id.time_add).performClick();
		AddActivity add = started(main);
		add.findViewById(R.id.add_tv).performClick();
		DatePickerDialog date = (DatePickerDialog) dialog();
		// Months are zero-based: 5 is June, which is why Times starts with 2024-06-01.
		date.updateDate(2024, 5, 1);
		ok(date);
		String shot = camera(add);
		add.findViewById(R.id.choose).performClick();
		// The item uri is ignored by Pictures.query, whose first row is gallery.jpg.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		album(add, 1);
		publish(add, "第一次笑");
		JSONObject stored = stored(0);
		assertEquals("第一次笑", stored.getString("Contents"));
		assertTrue(stored.getString("Times").startsWith("2024-06-01 "));
		// Images are stored in the order they were added: camera, gallery, album.
		assertEquals(shot + SEP + "gallery.jpg" + SEP + "album.jpg" + SEP, stored.getString("Paths"));
		for (String name : stored.getString("Paths").split(SEP))
			assertTrue(name, uploaded(name));
	}

	@Test
	public void viewEditAndDeleteAnEntry() throws Exception {
		pictures("album.jpg");
		MainActivity main = main("smiles", "2024-07-01", "a.jpg" + SEP + "b.jpg" + SEP, "crawls", "2024-06-01", "");
		XListView list = main.findViewById(R.id.xListView);
		// Position 0 is the header, so 1 is the newest entry, "smiles".
		list.performItemClick(null, 1, 1);
		shadowOf(dialog()).clickOnItem(0); // 查看
		AddActivity edit = started(main);
		assertEquals("smiles", text(edit.findViewById(R.id.add_et)));
		assertEquals("2024-07-01", text(edit.findViewById(R.id.add_tv)));
		GridView images = edit.findViewById(R.id.imgGv);
		// Removes a.jpg; after the shot is taken and then removed at position 1, only b.jpg is
		// left.
		images.performItemClick(null, 0, 0);
		shadowOf(dialog()).clickOnItem(1); // 删除图片
		String shot = camera(edit); // taken here, then deleted: neither stored nor sent
		images.performItemClick(null, 1, 1);
		shadowOf(dialog()).clickOnItem(1);
		edit.findViewById(R.id.photo).performClick();
		shadowOf(dialog()).clickOnItem(0); // 拍照, cancelled: adds nothing
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		// The cancelled camera added no cell, so the grid still holds only b.jpg.
		assertEquals(1, images.getCount());
		publish(edit, "laughs");
		JSONObject stored = stored(0);
		assertEquals("laughs", stored.getString("Contents"));
		assertEquals("b.jpg" + SEP, stored.getString("Paths"));
		assertFalse(uploaded(shot));

		// Position 2 is the second entry, "crawls".
		list.performItemClick(null, 2, 2);
		shadowOf(dialog()).clickOnItem(0); // 查看 an entry without images: its own date
		AddActivity bare = started(main);
		assertEquals("2024-06-01", text(bare.findViewById(R.id.add_tv)));
		album(bare, 0);
		publish(bare, "crawls");
		assertEquals("album.jpg" + SEP, stored(1).getString("Paths"));
		assertTrue(uploaded("album.jpg"));
		list.performItemClick(null, 2, 2);
		shadowOf(dialog()).clickOnItem(1); // 删除
		ok(dialog());
		// One entry plus the header and footer is left.
		waitUntil(() -> list.getCount() == 3);
		assertEquals("laughs", stored(0).getString("Contents"));
		assertEquals(null, stored(1));
	}

	/** Exports the book under that name; the text it holds. */
	static String book(MainActivity main, String name) throws Exception {
		main.findViewById(R.id.exportPdf).performClick();
		((EditText) shadowOf(dialog()).getView()).setText(name);
		ok(dialog());
		// The path dialog only appears after the book is written, so the file can be read from
		// here on.
		waitUntil(() -> "书籍保存路径为".contentEquals(shadowOf(dialog()).getTitle()));
		// The book is saved as IMAGE_FOLDER, then the name, then ".pdf"; PdfReader numbers pages
		// from 1.
		PdfReader pdf = new PdfReader(MainActivity.IMAGE_FOLDER + name + ".pdf");
		String text = "";
		for (int page = 1; page <= pdf.getNumberOfPages(); page++)
			text += PdfTextExtractor.getTextFromPage(pdf, page);
		return text;
	}

	@Test
	public void exportWritesThePdfBookWithOrWithoutAHeadPhotoAndRefusesAnEmptyName() throws Exception {
		upload("head.jpg");
		upload("a.jpg");
		// the book holds the entries oldest first: "crawls" follows the image; the image of "sits" never reached the server
		MainActivity main = main("smiles", "2024-06-01", "a.jpg" + SEP, "crawls", "2024-07-01", "", "sits", "2024-05-15", "lost.jpg" + SEP);
		String text = book(main, "成长书");
		assertTrue(text.indexOf("smiles") < text.indexOf("crawls"));
		XListView list = main.findViewById(R.id.xListView); // its order is kept: the first row is still the newest
		assertEquals("crawls", text(list.getAdapter().getView(1, null, list).findViewById(R.id.tv_content)));
		List<String> books = new ArrayList<String>(List.of(text));
		// Each case opens a new main screen, whose baby comes from the intent's babymap with the
		// head photo path changed.
		for (String path : new String[] { "", "lost.jpg" }) { // saved without a head photo, as SetActivity hands a new baby to the main screen; or one never uploaded
			HashMap<String, String> baby = new HashMap<String, String>(main.babymap);
			baby.put("path", path);
			MainActivity other = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("babymap", baby)).setup().get();
			// Five rows: the three entries plus the header and footer.
			waitUntil(() -> ((XListView) other.findViewById(R.id.xListView)).getCount() == 5);
			books.add(book(other, "头像" + path));
		}
		// Every book, with or without a head photo, holds the baby's details and all three
		// entries.
		for (String book : books)
			for (String part : new String[] { "姓名：小宝", "性别：男", "生日：2024-05-01", "sits", "crawls", "smiles" })
				assertTrue(part, book.contains(part));

		main.findViewById(R.id.exportPdf).performClick();
		((EditText) shadowOf(dialog()).getView()).setText(" ");
		ok(dialog());
		assertEquals("名称不可为空", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.exportPdf).performClick();
		((EditText) shadowOf(dialog()).getView()).setText("六一/成长书"); // no folder 六一: no book, and no path shown
		ok(dialog());
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
		// ProgressDialog is an AlertDialog, so the latest AlertDialog still being the progress
		// dialog shows that no path dialog followed.
		assertEquals(progress, dialog());
	}

	@Test
	public void publishRefusesEmptyTextAndEndsTheProgressWhenAnUploadFails() throws Exception {
		pictures();
		// Started without an intent, so the editor begins a new entry.
		AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();
		add.findViewById(R.id.publish).performClick();
		assertEquals("内容不可为空", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.add_et)).setText("sits");
		camera(add);
		// Port 1 takes no connection, so the image upload fails.
		System.setProperty("http.proxyPort", "1"); // no network
		add.findViewById(R.id.publish).performClick();
		waitUntil(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure toast the progress dialog must already be closed.
		assertFalse(add.proDialog.isShowing());
	}
}
