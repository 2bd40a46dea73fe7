/*
 * Drives the encyclopedia screens against the server: an activated account with one baby opens the
 * main screen, the encyclopedia tab's category cells start EncyclopediaActivity, and each test
 * then pages, searches, refreshes, opens, collects and shares articles through the list rows. The
 * main activity is built on the first mainOn call and kept in `main`, so later calls only switch
 * tabs. The row helpers offset past the list's header views and count only data rows. Results
 * stored on the server are read back by posting to it directly, not through the screens.
 */
package com.welrinor.babydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welrinor.share.SimpleActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class EncyclopediaTest extends ServerTest {
	/**
	 * Null until the first mainOn call. JUnit creates a new test object for each test method, so
	 * each test sets up its own account and main screen.
	 */
	MainActivity main;

	/** An activated account with a baby, on the main screen's tab. */
	void mainOn(int tab) throws Exception {
		if (main == null) {
			activatedUser("13900139007");
			addBaby("豆豆", "");
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The start offers the seed's newer version; it is closed here, so that no dialog comes later.
			waitUntil(() -> MainWindowTest.shown(R.id.repair_no) != null);
			// shown() returns the whole dialog, and the click goes to the repair_no button inside
			// it.
			MainWindowTest.shown(R.id.repair_no).findViewById(R.id.repair_no).performClick();
		}
		main.findViewById(tab).performClick();
	}

	/** Taps a category's cell on the encyclopedia tab and opens the screen it starts. */
	EncyclopediaActivity open(int cell) throws Exception {
		mainOn(R.id.bottom3);
		main.findViewById(cell).performClick();
		// The intent the main screen just started is passed into a freshly built
		// EncyclopediaActivity, so the category extras reach it the same way a cell tap sends
		// them.
		return Robolectric.buildActivity(EncyclopediaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Taps the early-education cell and waits for the category's first page. */
	EncyclopediaActivity openCategory() throws Exception {
		EncyclopediaActivity ecp = open(R.id.earlyeduLay);
		assertEquals("1", ecp.type);
		// One page is 10 rows. The same pageSize is sent by checkNumber.
		waitUntil(() -> rows(ecp.lv) == 10);
		return ecp;
	}

	/** Waits until the latest request's progress dialog has closed. */
	static void settled() throws InterruptedException {
		// getLatestDialog is the most recently shown dialog, so a request must already have opened
		// its progress dialog before this is called.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	static void network(boolean on) {
		// Requests go to the test server's port while on. While off they go to port 1, where the
		// connection fails.
		System.setProperty("http.proxyPort", on ? String.valueOf(server.port()) : "1");
	}

	static int rows(ListView lv) {
		// Counts data rows only. For example, an adapter count of 12 with one header and one
		// footer gives 10. Returns 0 before any adapter is set, so waits can poll before the first
		// page arrives.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	static String title(ListView lv, int row) {
		// Builds a new row view from the adapter rather than reading a visible child, so rows
		// scrolled off screen can be read too. Row 0 is the first article after the headers.
		return ((TextView) lv.getAdapter().getView(row + lv.getHeaderViewsCount(), null, lv).findViewById(R.id.title)).getText().toString();
	}

	static void click(ListView lv, int row, int view) {
		lv.getAdapter().getView(row + lv.getHeaderViewsCount(), null, lv).findViewById(view).performClick();
	}

	static void loadMore(EncyclopediaActivity ecp) {
		// Tapping the footer asks for the next page. Idling the main looper for 2 s runs the
		// delayed work the list posts.
		ecp.lv.findViewById(R.id.xlistview_footer_content).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Types the words and taps the search button beside the field. */
	static void search(Activity a, String words) {
		TextView field = (TextView) a.findViewById(R.id.seeket);
		field.setText(words);
		((ViewGroup) field.getParent()).getChildAt(1).performClick();
	}

	static JSONArray collected() throws Exception {
		// Lists the current user's stored collections. Used to check what the collect buttons
		// saved.
		return new JSONArray(post(R.string.Collect, "2", "Flag", "1", "UserID", LoginActivity.user.getID() + ""));
	}

	@Test
	public void encyclopediaListsPagesRefreshesAndSearches() throws Exception {
		EncyclopediaActivity ecp = openCategory();
		assertEquals("表扬要具体", title(ecp.lv, 0));
		loadMore(ecp);
		// 10 + 10 rows after the second page. The third page adds only 3, giving 23.
		waitUntil(() -> rows(ecp.lv) == 20);
		loadMore(ecp);
		waitUntil(() -> rows(ecp.lv) == 23);
		assertEquals("多和宝宝说话", title(ecp.lv, 22));

		search(ecp, "绘本");
		waitUntil(() -> rows(ecp.lv) == 4);
		search(ecp, "火箭");
		// A search with no match empties the list and shows a toast.
		waitUntil(() -> "没有搜索到相关内容".equals(ShadowToast.getTextOfLatestToast()) && rows(ecp.lv) == 0);

		long t = SystemClock.uptimeMillis();
		// All three events share time t. A 600 px drag downward from the top of the list is a
		// pull-to-refresh.
		ecp.lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		ecp.lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 600, 0));
		ecp.lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 600, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitUntil(() -> rows(ecp.lv) == 10);
		// The refresh clears the search words and brings back the category's first page.
		assertEquals("", ecp.seeket.getText().toString());
		assertEquals("表扬要具体", title(ecp.lv, 0));
	}

	@Test
	public void openingAnArticleCountsTheVisitAndCollectingStoresIt() throws Exception {
		EncyclopediaActivity ecp = openCategory();
		// The position counts header views, as ListView item positions do.
		ecp.lv.performItemClick(null, 2, 2);
		LookEcpActivity look = Robolectric.buildActivity(LookEcpActivity.class, shadowOf(ecp).getNextStartedActivity()).setup().get();
		assertEquals("同一本绘本", ((TextView) look.findViewById(R.id.title)).getText().toString());
		// Opening the article raises its visit count on the server to 1.
		waitUntil(() -> checkNumber("同一本绘本") == 1);

		// The collect button of the first row stores that article, so the stored Title is row 0's
		// title.
		click(ecp.lv, 0, R.id.collect);
		waitUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONArray stored = collected();
		assertEquals(1, stored.length());
		assertEquals("表扬要具体", stored.getJSONObject(0).getString("Title"));
	}

	static int checkNumber(String title) {
		try {
			// Searches category 1 for the exact title and reads the first match's count. Any
			// failure returns -1, so a waiting condition keeps polling instead of throwing.
			JSONArray page = new JSONArray(post(R.string.encyclopedia, "6", "Types", "1", "KeyWords", title, "pageIndex", "1", "pageSize", "10"));
			return page.getJSONObject(0).getInt("CheckNumber");
		} catch (Exception e) {
			return -1;
		}
	}

	/** Two collections as the encyclopedia stores them, then the collections screen from the main screen. */
	CollectActivity openCollections() throws Exception {
		mainOn(R.id.bottom4);
		String user = LoginActivity.user.getID() + "";
		// Both rows are written straight to the server with empty Times, in the shape the
		// encyclopedia's collect button stores.
		post(R.string.Collect, "1", "Title", "一起读绘本", "Contents", "每天睡前读一本。", "Times", "", "Flag", "1", "UserID", user);
		post(R.string.Collect, "1", "Title", "规律睡眠", "Contents", "每天同一时间上床。", "Times", "", "Flag", "1", "UserID", user);
		main.findViewById(R.id.collect).performClick();
		CollectActivity collect = Robolectric.buildActivity(CollectActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitUntil(() -> rows(collect.lv) == 2);
		return collect;
	}

	@Test
	public void collectionsListSearchOpenAndUncollect() throws Exception {
		CollectActivity collect = openCollections();
		// A title word and a word only the contents hold.
		search(collect, "绘本");
		waitUntil(() -> rows(collect.lv) == 1 && title(collect.lv, 0).equals("一起读绘本"));
		search(collect, "上床");
		// Only the contents of this row hold the word, so a match proves the search also covers
		// contents.
		waitUntil(() -> rows(collect.lv) == 1 && title(collect.lv, 0).equals("规律睡眠"));

		// After that search the list holds only this row, so position 0 opens it.
		collect.lv.performItemClick(null, 0, 0);
		LookEcpActivity look = Robolectric.buildActivity(LookEcpActivity.class, shadowOf(collect).getNextStartedActivity()).setup().get();
		assertEquals("规律睡眠", ((TextView) look.findViewById(R.id.title)).getText().toString());
		// babydtv shows the collections screen's label on the article page.
		assertEquals("我的收藏", ((TextView) look.findViewById(R.id.babydtv)).getText().toString());

		click(collect.lv, 0, R.id.collect);
		// Uncollecting asks for confirmation first. The positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The remaining row shows although the last search matched only the removed one, so the
		// list reloads every collection.
		waitUntil(() -> rows(collect.lv) == 1 && title(collect.lv, 0).equals("一起读绘本"));
		JSONArray stored = collected();
		assertEquals(1, stored.length());
		assertEquals("一起读绘本", stored.getJSONObject(0).getString("Title"));
	}

	/** Picks a platform in the share stand-in's list; returns the text handed to Android's share. */
	static String share(Activity a, ListView lv, int platform) {
		click(lv, 0, R.id.share);
		// The platform is an index into the list dialog that the share button opens.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(platform);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent, which carries the shared text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void sharingAnArticleOrACollectionHandsTheTextOn() throws Exception {
		EncyclopediaActivity ecp = openCategory();
		// QZone gets the contents as the comment, and the detail page's link.
		String text = share(ecp, ecp.lv, 0);
		// Platform 0 gets the title, a newline, the contents, and at the end the detail link built
		// from the row's ID.
		assertTrue(text, text.startsWith("表扬要具体\n" + ecp.dataList.get(0).get("Contents")));
		assertTrue(text, text.endsWith("GrowBykeDetail.aspx?id=" + ecp.dataList.get(0).get("ID")));
		// The manifest's AuthorizeAdapter (MyAdapter) was created and ran.
		assertTrue(ShadowLog.getLogsForTag("OnekeyShare").isEmpty());

		CollectActivity collect = openCollections();
		// Platform 2 is handed only the title of the collection.
		assertEquals("一起读绘本", share(collect, collect.lv, 2));

		Activity simple = Robolectric.buildActivity(SimpleActivity.class).setup().get();
		// The first child of SimpleActivity's content view shows the share label.
		assertEquals("分享", ((TextView) ((ViewGroup) simple.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
	}

	@Test
	public void loadMoreKeepsTheSearchAndStopsAfterAShortPage() throws Exception {
		EncyclopediaActivity ecp = openCategory();
		search(ecp, "宝宝");
		waitUntil(() -> title(ecp.lv, 0).equals("同一本绘本"));
		loadMore(ecp);
		// 10 matches plus a short second page of 2 gives 12.
		waitUntil(() -> rows(ecp.lv) == 12);
		for (int i = 0; i < 12; i++) {
			// Every loaded row, including the second page, holds the keyword, so load more kept
			// the search words.
			String row = ecp.dataList.get(i).get("Title") + ecp.dataList.get(i).get("Contents");
			assertTrue(row, row.contains("宝宝"));
		}
		Dialog progress = ShadowDialog.getLatestDialog();
		loadMore(ecp);
		assertEquals("暂无更多数据", ShadowToast.getTextOfLatestToast());
		// After a short page, load more sends no request: the same progress dialog is still the
		// latest one and the rows stay at 12.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertEquals(12, rows(ecp.lv));
	}

	@Test
	public void loadMoreAfterAFailedRequestOrAnEmptyPage() throws Exception {
		mainOn(R.id.bottom3);
		network(false); // the first page fails
		EncyclopediaActivity ecp = open(R.id.earlyeduLay);
		settled();
		loadMore(ecp);
		// After a failed first page, load more offers nothing.
		assertEquals("暂无更多数据", ShadowToast.getTextOfLatestToast());
		network(true);
		// An empty search loads the category's first page again.
		search(ecp, "");
		waitUntil(() -> rows(ecp.lv) == 10);
		network(false); // a failed load more asks for the same page next time
		loadMore(ecp);
		settled();
		network(true);
		loadMore(ecp);
		// The retry brings page 2, giving 20 rows. A failed load more did not skip ahead to page
		// 3.
		waitUntil(() -> rows(ecp.lv) == 20);

		EncyclopediaActivity health = open(R.id.healthLay);
		waitUntil(() -> rows(health.lv) == 10); // the whole category: the next page is empty
		loadMore(health);
		settled();
		assertEquals("暂无更多数据", ShadowToast.getTextOfLatestToast());
		assertEquals(10, rows(health.lv));
		search(health, "宝宝"); // the results replace the rows
		waitUntil(() -> rows(health.lv) == 6);
	}
}
