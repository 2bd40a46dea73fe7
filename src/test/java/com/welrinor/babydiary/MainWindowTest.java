/*
 * Tests the main window and the screens it starts: the baby center, log-off, the forum web view,
 * help, feedback, the version check, the message popup, reminders and the double-back exit. Most
 * tests make an account and baby through main(), then click a view and build the started screen
 * with open(), which also checks the target class. Dialogs are found through shown() by a view id
 * they contain. Server-side effects are read back with post.
 */
package com.welrinor.babydiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.oblevik.schedule.ScheduleTipActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The baby center and the screens reached from it, the version check, messages and leaving. */
public class MainWindowTest extends ServerTest {

	/** The main window of an activated account with a baby (without one it opens SetActivity). */
	static MainActivity main(String phone) throws Exception {
		activatedUser(phone);
		addBaby("小明", "");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Clicks the view, checks that it starts the screen and opens that screen. */
	static <T extends Activity> T open(Activity from, View clicked, Class<T> screen) {
		clicked.performClick();
		// Consumes the started intent, so each open sees only the latest start.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** The showing dialog that holds the view. */
	static Dialog shown(int id) {
		// getShownDialogs also returns dialogs already closed. The isShowing check skips them, and
		// the first open one holding the view wins.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(id) != null) {
				return dialog;
			}
		}
		return null;
	}

	static String toast() {
		// Appending "" turns a null, when no toast has been shown yet, into the string "null", so
		// equals comparisons never throw.
		return ShadowToast.getTextOfLatestToast() + "";
	}

	@Test
	public void babyCenterShowsTheBabyAndItsEdit() throws Exception {
		activatedUser("13900000081");
		addBaby("小明", "");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.bottom4).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.centerslay).getVisibility());
		TextView name = main.findViewById(R.id.center_baby_name);
		// Polled, because the name fills in after the screen is set up.
		waitUntil(() -> name.getText().toString().equals("姓名：小明"));
		SetActivity set = open(main, main.findViewById(R.id.upbtn1), SetActivity.class);
		((EditText) set.findViewById(R.id.set_et_name)).setText("小红");
		// Calls the save handler directly instead of clicking the button.
		set.onSave(null);
		waitUntil(set::isFinishing);
		// Pausing and resuming the main window makes the center show the new name.
		controller.pause().resume();
		waitUntil(() -> name.getText().toString().equals("姓名：小红"));
	}

	@Test
	public void logOffClearsThePasswordAndShowsTheLogin() throws Exception {
		MainActivity main = main("13900000082");
		SharedPreferences prefs = main.getSharedPreferences("loginsch", 0);
		prefs.edit().putString("password", "123456").commit();
		main.findViewById(R.id.logoff).performClick();
		// The password is set to an empty string, not removed. Removing it would make getString
		// return the null default.
		assertEquals("", prefs.getString("password", null));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void forumLoadsTheHomepageOrTheGivenPageAndBackStepsThroughItsHistory() throws Exception {
		MainActivity main = main("13900000083");
		FctWebActivity home = open(main, main.findViewById(R.id.forum), FctWebActivity.class);
		// Without a web extra the forum loads its homepage.
		assertEquals("http://203.0.113.10:8075/homepage.aspx", shadowOf(home.webview).getLastLoadedUrl());
		Intent page = new Intent(main, FctWebActivity.class).putExtra("web", "http://site.example/a");
		FctWebActivity web = Robolectric.buildActivity(FctWebActivity.class, page).setup().get();
		ShadowWebView view = shadowOf(web.webview);
		assertEquals("http://site.example/a", view.getLastLoadedUrl());
		// Shadow web view history is built by hand, one entry for each page loaded.
		view.pushEntryToHistory("http://site.example/a");
		web.webview.loadUrl("http://site.example/b");
		view.pushEntryToHistory("http://site.example/b");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back goes to the previous page.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("http://site.example/a", web.webview.getUrl());
		web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The second back, at the start of the history, makes no further goBack call.
		assertEquals(1, view.getGoBackInvocations());
	}

	@Test
	public void faqOpensTheHelp() throws Exception {
		MainActivity main = main("13900000084");
		HelpActivity help = open(main, main.findViewById(R.id.faq), HelpActivity.class);
		// The help text is the first child of the first child of the content view.
		View text = ((ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertTrue(((TextView) text).getText().toString().startsWith("常见问题"));
	}

	@Test
	public void feedbackIsSentAndTheFormCleared() throws Exception {
		MainActivity main = main("13900000085");
		FeedbackActivity feedback = open(main, main.findViewById(R.id.feedback), FeedbackActivity.class);
		EditText[] fields = { feedback.etFeedBack, feedback.etName, feedback.etPhone };
		fields[0].setText("希望加上夜间模式");
		fields[1].setText("李四");
		fields[2].setText("13900000085");
		feedback.findViewById(R.id.lo_reg).performClick();
		waitUntil(() -> toast().equals("提交成功"));
		for (EditText field : fields) {
			// After a successful send, all three fields are emptied.
			assertEquals("", field.getText().toString());
		}
	}

	@Test
	public void feedbackWithAnEmptyFieldIsRefused() throws Exception {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		feedback.etName.setText("李四");
		feedback.etPhone.setText("13900000085");
		feedback.findViewById(R.id.lo_reg).performClick();
		// An empty feedback field is refused before sending, and the filled fields keep their
		// text.
		assertEquals("以上必填内容均不能为空", toast());
		assertEquals("李四", feedback.etName.getText().toString());
	}

	@Test
	public void startupCheckOffersTheNewerVersionAndOpensItsApkForInstall() throws Exception {
		MainActivity main = main("13900000086");
		waitUntil(() -> shown(R.id.repair_no) != null);
		// repair_ok accepts the offered version, which is downloaded and opened for install.
		shown(R.id.repair_no).findViewById(R.id.repair_ok).performClick();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The apk sits beside the seed file, whose path comes from the stub.seed property or a
		// default. The installed file must match it byte for byte.
		byte[] apk = Files.readAllBytes(Paths.get(System.getProperty("stub.seed", "stubs/seed.json")).resolveSibling("babydiary-1.1.apk"));
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(install.getData().getPath())));
	}

	@Test
	public void onDemandCheckSaysUpToDateWhenNoVersionIsNewer() throws Exception {
		String name = RuntimeEnvironment.getApplication().getPackageName();
		// Reporting the installed version as 1.1 leaves no newer version, so no offer dialog
		// shows.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(name).versionName = "1.1";
		MainActivity main = main("13900000087");
		main.findViewById(R.id.versiondetection).performClick();
		waitUntil(() -> toast().equals("已是最新版本"));
		assertNull(shown(R.id.repair_no));
	}

	@Test
	public void firstUnreadMessagePopsUpAndIsMarkedReadWhenClosed() throws Exception {
		// The server holds an unread message for this number, which pops up at start.
		MainActivity main = main("13800138000");
		waitUntil(() -> shown(R.id.tv) != null);
		Dialog message = shown(R.id.tv);
		assertEquals("　　欢迎使用，有问题请在意见反馈里告诉我们。", ((TextView) message.findViewById(R.id.tv)).getText().toString());
		// repair_ok starts FeedbackActivity, and repair_no then closes the message.
		message.findViewById(R.id.repair_ok).performClick();
		assertEquals(FeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		message.findViewById(R.id.repair_no).performClick();
		assertFalse(message.isShowing());
		// Waits until no message for the account is left with Flag 0.
		waitUntil(() -> {
			try {
				return !post(R.string.SendMsg, "5", "account", "13800138000").contains("\"Flag\":\"0\"");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void alertOpensTheReminders() throws Exception {
		MainActivity main = main("13900000088");
		open(main, main.findViewById(R.id.bellreminder), ScheduleTipActivity.class);
	}

	@Test
	public void babyCenterScreenAddOpensAdd() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// getActivityInfo throws if the screen is not declared in the manifest.
		app.getPackageManager().getActivityInfo(new ComponentName(app, BabyCenterActivity.class), 0);
		BabyCenterActivity center = Robolectric.buildActivity(BabyCenterActivity.class).setup().get();
		View add = ((ViewGroup) ((ViewGroup) center.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		open(center, add, AddActivity.class);
	}

	@Test
	public void backTwiceLeaves() throws Exception {
		MainActivity main = main("13900000089");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", toast());
		// The first back only shows the toast.
		assertFalse(main.isFinishing());
		// The second press within 2 s finishes and exits the process: the exit is refused here.
		System.setSecurityManager(new SecurityManager() {
			// Allows every permission check, so only the exit is refused.
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			// The refused exit carries status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removes the manager, so later tests and the test runner can exit normally.
			System.setSecurityManager(null);
		}
		// The activity finishes before the exit is attempted.
		assertTrue(main.isFinishing());
	}
}
