/*
 * Exercises the account screens end to end against the server: the launcher screen, registration
 * checks, log-in, paid activation, and creating and editing the baby profile. Screens are chained
 * by taking the intent each activity started and building the next activity from it, so extras
 * flow as they would on a device. Input goes into EditText views by id, and buttons are found by
 * their visible text. Outcomes are checked on screen, through toasts, dialogs and finishing, and
 * on the server by reading its stored rows with post.
 */
package com.welrinor.babydiary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welrinor.util.GetDeviceId;
import com.welrinor.util.IP;
import com.welrinor.util.Web;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import stubs.Billing;
import stubs.WebServer;

public class LoginTest extends ServerTest {
	static final String PHONE = "13900000001";

	/** The app's launcher screen, as the system starts it. */
	static LoginActivity launch() {
		Context app = RuntimeEnvironment.getApplication();
		// The manifest's launch intent must name LoginActivity, so this fails if the launcher
		// screen changes.
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), main.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, main).setup().get();
	}

	static LoginActivity logIn(String user, String pswd) {
		LoginActivity login = launch();
		type(login, R.id.user, user, R.id.pswd, pswd);
		click(login, "登录");
		return login;
	}

	static void type(Activity a, Object... idsAndTexts) {
		// Arguments alternate view id and text. An odd count or a swapped pair throws.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	static void click(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any view whose text contains the words, ignoring case. The
		// Button check skips labels that hold the same words, and the first matching button is
		// clicked.
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v instanceof Button) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** The next screen the activity starts, waiting for its threads. */
	static Intent next(Activity a, Class<?> expected) throws InterruptedException {
		// peek leaves the intent in place while waiting. getNext then consumes it, so a later call
		// sees only later starts.
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	static void waitForToast(String text) throws InterruptedException {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static JSONArray babies() throws Exception {
		return new JSONArray(post(R.string.BabyDiary, "2", "userid", LoginActivity.user.getID() + ""));
	}

	@Test
	public void registerChecksTheFormThenStoresTheNumber() throws Exception {
		LoginActivity login = launch();
		click(login, "注册");
		RegActivity reg = Robolectric.buildActivity(RegActivity.class, next(login, RegActivity.class)).setup().get();
		// Each case gives the username, password, confirmation and expected toast: empty fields, a
		// number that is too short, and passwords that differ.
		String[][] refused = { { "", "", "", "用户名或密码不能为空" }, { "12345", "1", "1", "请输入有效的手机号" },
				{ PHONE, "123456", "654321", "两次输入的密码不一致" } };
		for (String[] c : refused) {
			type(reg, R.id.reg_et_username, c[0], R.id.reg_et_password, c[1], R.id.reg_et_confirm, c[2]);
			click(reg, "注册");
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// Before registering, a log-in lookup for the number returns an empty array.
		assertEquals("[]", post(R.string.login, "2", "UserName", PHONE, "PassWord", "123456"));
		// The username field still holds PHONE from the last refused case, so only the passwords
		// are retyped.
		type(reg, R.id.reg_et_password, "123456", R.id.reg_et_confirm, "123456");
		click(reg, "注册");
		waitForToast("注册成功");
		assertTrue(reg.isFinishing());
		assertEquals(1, new JSONArray(post(R.string.login, "2", "UserName", PHONE, "PassWord", "123456")).length());

		// A new screen registering the same number again fails and stays open.
		RegActivity again = Robolectric.buildActivity(RegActivity.class).setup().get();
		type(again, R.id.reg_et_username, PHONE, R.id.reg_et_password, "1", R.id.reg_et_confirm, "1");
		click(again, "注册");
		waitForToast("注册失败");
		assertFalse(again.isFinishing());
	}

	@Test
	public void firstLogInPaysTheActivationThenCreatesTheBaby() throws Exception {
		Web.insertUser("5", PHONE, "123456", "0");
		LoginActivity login = logIn(PHONE, "123456");
		// The controller is kept so the screen can be paused and resumed after payment.
		ActivityController<ActivateActivity> activate = Robolectric
				.buildActivity(ActivateActivity.class, next(login, ActivateActivity.class)).setup();
		click(activate.get(), "激活");
		OrdersActivity orders = Robolectric
				.buildActivity(OrdersActivity.class, next(activate.get(), OrdersActivity.class)).setup().get();
		assertEquals("激活成长记", ((TextView) orders.findViewById(R.id.product_subject)).getText().toString());
		assertEquals("9.9元", ((TextView) orders.findViewById(R.id.product_price)).getText().toString());

		click(orders, "支付"); // the billing stand-in answers unpaid
		// Unpaid: a toast shows, the order screen stays open, no screen is started and no
		// activation row is stored.
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		assertFalse(orders.isFinishing());
		assertNull(shadowOf(orders).getNextStartedActivity());
		assertEquals("[]", post(R.string.Activate, "2", "User", PHONE, "Flag", "1"));

		// The finally block sets the paid flag back, so later payments answer unpaid again.
		Billing.setPaidForTest(true);
		try {
			click(orders, "支付");
		} finally {
			Billing.setPaidForTest(false);
		}
		SuccessActivity success = Robolectric
				.buildActivity(SuccessActivity.class, next(orders, SuccessActivity.class)).setup().get();
		// Polls until the activation row with the amount appears. A failed request counts as not
		// yet.
		waitUntil(() -> {
			try {
				return post(R.string.Activate, "2", "User", PHONE, "Flag", "1").contains("9.9");
			} catch (Exception e) {
				return false;
			}
		});
		click(success, "确定");
		Intent setIntent = next(success, SetActivity.class);
		// Pausing and resuming the activation screen makes it finish after the successful payment.
		activate.pause().resume();
		assertTrue(activate.get().isFinishing());

		SetActivity set = Robolectric.buildActivity(SetActivity.class, setIntent).setup().get();
		type(set, R.id.set_et_name, "小红", R.id.set_et_birthday, "2024-06-01", R.id.set_et_height, "49",
				R.id.set_et_weight, "3.1", R.id.set_et_father, "张三", R.id.set_et_mother, "李四");
		// radiobutton2 gives the sex stored as 女.
		set.findViewById(R.id.radiobutton2).performClick();
		click(set, "保存");
		// The baby map handed to MainActivity matches the stored row field for field.
		Map<?, ?> babymap = (Map<?, ?>) next(set, MainActivity.class).getSerializableExtra("babymap");
		JSONObject stored = babies().getJSONObject(0);
		for (String field : new String[] { "ID", "name", "sex", "birthday", "height", "weight", "father", "mother" }) {
			assertEquals(stored.getString(field), babymap.get(field));
		}
		assertEquals("女", stored.getString("sex"));
		assertEquals("李四", stored.getString("mother"));
		// Belong holds the user ID passed to insertUser.
		assertEquals("5", stored.getString("Belong"));
		assertFalse(SetActivity.isExit);

		// a second account in the same process gets its own activation screen
		Web.insertUser("5", "13900000002", "123456", "0");
		Intent second = next(logIn("13900000002", "123456"), ActivateActivity.class);
		// The second account's activation screen stays open, so nothing left from the first
		// activation finishes it.
		assertFalse(Robolectric.buildActivity(ActivateActivity.class, second).setup().get().isFinishing());
	}

	@Test
	public void aFailedLogInCanBeTriedAgainOnTheSameScreen() throws Exception {
		Web.insertUser("5", PHONE, "123456", "0");
		LoginActivity login = logIn(PHONE, "654321");
		waitForToast("登录失败");
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed(); // closed with the back key, not 确定
		// The username is kept from the failed try, so only the password is retyped.
		type(login, R.id.pswd, "123456");
		click(login, "登录");
		next(login, ActivateActivity.class);
	}

	@Test
	public void logInOpensTheBabyProfileThenSavedCredentialsLogInByThemselves() throws Exception {
		String imei = GetDeviceId.onlyOne(RuntimeEnvironment.getApplication());
		activatedUser(PHONE);
		LoginActivity login = logIn(PHONE, "123456");
		// With no baby yet, log-in leads to SetActivity with isLog set.
		assertTrue(next(login, SetActivity.class).getBooleanExtra("isLog", false));

		addBaby("小明", "");
		// Relaunching logs in from the saved number and password without typing, and opens
		// MainActivity with the baby.
		Intent main = next(launch(), MainActivity.class);
		assertEquals("小明", ((Map<?, ?>) main.getSerializableExtra("babymap")).get("name"));
		// Reflection reads the server's private tables map to find the service log row written on
		// log-in.
		Field tables = WebServer.class.getDeclaredField("tables");
		tables.setAccessible(true);
		waitUntil(() -> {
			synchronized (server) {
				try {
					// A missing table, an empty list or a missing key throws here and counts as
					// not yet.
					JSONObject row = ((Map<?, List<JSONObject>>) tables.get(server)).get("service").get(0);
					return row.getString("operation").equals("登录宝贝印记") && row.getString("account").equals(PHONE)
							&& row.getString("imei").equals(imei);
				} catch (Exception e) {
					return false;
				}
			}
		});
	}

	@Test
	public void logInRefusesEmptyFieldsBadNumberAndWrongPassword() throws Exception {
		Web.insertUser("5", PHONE, "123456", "0");
		LoginActivity login = logIn("", "");
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.user, "12345", R.id.pswd, "123456");
		click(login, "登录");
		assertEquals("请输入有效的手机号", ShadowToast.getTextOfLatestToast());
		type(login, R.id.user, PHONE, R.id.pswd, "654321");
		click(login, "登录");
		waitForToast("登录失败");
		assertNull(shadowOf(login).getNextStartedActivity());
		// The negative button of the failure dialog finishes this screen and starts a new
		// LoginActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> login.isFinishing());
		LoginActivity form = Robolectric.buildActivity(LoginActivity.class, next(login, LoginActivity.class)).setup().get();
		assertNotNull(form.findViewById(R.id.user));

		click(form, "忘记密码");
		assertEquals("请致电客服:010-00000000", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(form, "退出");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> form.isFinishing());
	}

	@Test
	public void editingTheBabyUploadsTheHeadPhotoAndKeepsItsName() throws Exception {
		activatedUser(PHONE);
		addBaby("小明", "");
		JSONObject row = babies().getJSONObject(0);
		// Copies every field of the stored row as a string into the map that SetActivity edits.
		HashMap<String, String> babymap = new HashMap<String, String>();
		for (Iterator<String> keys = row.keys(); keys.hasNext();) {
			String key = keys.next();
			babymap.put(key, row.getString(key));
		}
		SetActivity set = Robolectric.buildActivity(SetActivity.class, new Intent().putExtra("babymap", babymap))
				.setup().get();
		// The form is filled from the map.
		assertEquals("爸爸", ((EditText) set.findViewById(R.id.set_et_father)).getText().toString());

		set.findViewById(R.id.civ).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册选择
		Intent pick = shadowOf(set).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery answers with a media entry; the device's media store gives its file.
		File photo = new File(set.getFilesDir(), "head.png");
		// Copies a drawable from the project into the app's files directory. Files.copy throws if
		// the file already exists.
		Files.copy(Paths.get("src/main/res/drawable/photo_icon.png"), photo.toPath());
		// Answers any query on the media store authority with one row holding the photo's path,
		// whatever columns are asked for.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(columns);
				cursor.addRow(new Object[] { photo.getPath() });
				return cursor;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String where, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String where, String[] args) {
				return 0;
			}
		});
		// Returns the pick result as an entry URI under the pick intent's data.
		shadowOf(set).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(pick.getData(), "1")));
		waitForToast("上传成功");
		type(set, R.id.set_et_name, "小刚");
		click(set, "保存");
		// In edit mode, saving finishes the screen and starts nothing.
		waitUntil(() -> set.isFinishing());
		assertNull(shadowOf(set).getNextStartedActivity());

		JSONObject stored = babies().getJSONObject(0);
		// The same ID shows that the row was updated, not added.
		assertEquals(row.getString("ID"), stored.getString("ID"));
		assertEquals("小刚", stored.getString("name"));
		assertEquals(photo.getName(), stored.getString("path"));
		// Downloads the uploaded file from the server by its URL-encoded name and compares it byte
		// for byte with the local photo.
		byte[] served = new URL(IP.IPAdd + "Family/Upload/" + URLEncoder.encode(photo.getName(), "UTF-8"))
				.openStream().readAllBytes();
		assertArrayEquals(Files.readAllBytes(photo.toPath()), served);
	}
}
