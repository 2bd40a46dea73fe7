/*
 * Drives the schedule screens as a user would, then checks views, canvas calls, toasts and the
 * alarm manager's shadow. at, open and list create schedules and wait for a day's rows. pickTime
 * answers the latest time dialog, and alarm checks a recorded alarm's intent and returns its time.
 * draw, drawn and touch render and swipe the calendar view. The counts of alarms and rows assume
 * each test starts with no schedules and no alarms.
 */
package com.oblevik.schedule;

import static com.welrinor.babydiary.ServerTest.waitUntil;
import static java.util.Calendar.DATE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblevik.schedule.view.CalendarUtil;
import com.oblevik.schedule.view.CalendarView;
import com.welrinor.babydiary.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas.TextHistoryEvent;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/** The schedule screens on the real SQLite database and Robolectric's alarm manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScheduleTest {
	/**
	 * Shared by all tests; the shadow records every alarm set or cancelled through manager.
	 */
	Context app = RuntimeEnvironment.getApplication();
	AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	ShadowAlarmManager alarms = shadowOf(manager);

	/**
	 * Today plus daysFromNow at hour:00:00.000, e.g. at(1, 9) is tomorrow at 09:00, so it equals
	 * an alarm's trigger time exactly.
	 */
	static Calendar at(int daysFromNow, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(DATE, daysFromNow);
		c.set(c.get(YEAR), c.get(MONTH), c.get(DATE), hour, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** ScheduleList as the calendar's time picker opens it. */
	ScheduleList open(Calendar at, String text) {
		// The date is cloned so the activity never shares the caller's Calendar. The tests below
		// expect each call at a free time to store the text and arm one alarm.
		return Robolectric.buildActivity(ScheduleList.class, new Intent(app, ScheduleList.class)
				.putExtra("date", (Calendar) at.clone()).putExtra("str", text).putExtra("openTiming", true)).setup().get();
	}

	static ListView list(ScheduleList l, int rows) throws Exception {
		ListView lv = (ListView) l.findViewById(R.id.sch_list);
		// Waits for the exact row count, not just an adapter, so a list still showing older rows
		// does not pass.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
		return lv;
	}

	static String row(ListView lv, int i) {
		// Binds row i into a new view and joins its time and content, e.g. "8时30分 打疫苗".
		View v = lv.getAdapter().getView(i, null, lv);
		return ((TextView) v.findViewById(R.id.sch_daytime_txt)).getText() + " " + ((TextView) v.findViewById(R.id.sch_con_txt)).getText();
	}

	static void pickTime(int hour, int minute) {
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(hour, minute);
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted, so its effects are visible to the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	long alarm(int i) {
		ShadowAlarmManager.ScheduledAlarm a = alarms.getScheduledAlarms().get(i);
		// Each alarm must target CallAlarm and carry its trigger time in milliseconds as the
		// action, which keeps one alarm's intent distinct from another's.
		Intent sent = shadowOf(a.operation).getSavedIntent();
		assertEquals(CallAlarm.class.getName(), sent.getComponent().getClassName());
		assertEquals(String.valueOf(a.triggerAtTime), sent.getAction());
		return a.triggerAtTime;
	}

	static ShadowLegacyCanvas draw(View v) {
		// The legacy canvas shadow keeps a history of the text and rectangles drawn, which drawn
		// and the tests read.
		Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(c);
		return (ShadowLegacyCanvas) Shadow.extract(c);
	}

	/** The text drawn with these words or at this point. */
	static TextHistoryEvent drawn(ShadowLegacyCanvas c, String text, float x, float y) {
		for (int i = 0; i < c.getTextHistoryCount(); i++) {
			TextHistoryEvent e = c.getDrawnTextEvent(i);
			// Pass -1, -1 to match by text only, or null text to match by point only; the first
			// match in drawing order wins.
			if (e.text.equals(text) || e.x == x && e.y == y) {
				return e;
			}
		}
		throw new AssertionError(text + " not drawn");
	}

	static void touch(View v, float y, float... xs) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			// The first point is the press, the last the lift, and any between are moves, 10 ms
			// apart. Two equal xs make a tap, and three falling xs make a leftward swipe.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[i], y, 0));
		}
	}

	static String month(int add) {
		Calendar c = Calendar.getInstance();
		// Setting day 1 first means the resulting month does not depend on today's day; the label
		// reads like 2024年3月.
		c.set(DATE, 1);
		c.add(MONTH, add);
		return c.get(YEAR) + "年" + (c.get(MONTH) + 1) + "月";
	}

	@Test
	public void calendarShowsTheMonthSwipesAndOpensADay() throws Exception {
		Calendar today = Calendar.getInstance();
		// A schedule on the 15th of this month at 10:00, which the calendar must mark.
		Calendar on15 = at(0, 10);
		on15.set(DATE, 15);
		open(on15, "体检");
		ScheduleTipActivity a = Robolectric.buildActivity(ScheduleTipActivity.class).setup().get();
		ArrayList<View> title = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(title, "日程提醒", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, title.size());

		CalendarView cv = (CalendarView) ((ViewGroup) a.findViewById(R.id.sch)).getChildAt(3);
		ShadowLegacyCanvas c = draw(cv);
		drawn(c, month(0), -1, -1);
		TextHistoryEvent day = drawn(c, String.valueOf(today.get(DATE)), -1, -1);
		int marked = 0;
		// Exactly one rectangle in the highlight colour must cover today's number.
		for (int i = 0; i < c.getRectPaintHistoryCount(); i++) {
			if (c.getDrawnRect(i).paint.getColor() == Color.rgb(214, 220, 244) && c.getDrawnRect(i).rect.contains(day.x, day.y)) {
				marked++;
			}
		}
		assertEquals(1, marked);
		// the lunar date under the number, the month's name on its first day
		String lunar = new CalendarUtil(today).getDay();
		// The lunar text sits 12 px left of and 25 px below the day number. On a first day it is
		// the month's name (正月 from 2024年正月初一); otherwise it is the part after 月 (十五).
		assertEquals(lunar.endsWith("初一") ? lunar.substring(lunar.indexOf("年") + 1, lunar.indexOf("月") + 1)
				: lunar.substring(lunar.indexOf("月") + 1), drawn(c, null, day.x - 12, day.y + 25).text);
		// the legend's mark, then the 15th's, and no other
		TextHistoryEvent d15 = drawn(c, "15", -1, -1);
		// Bitmaps drawn as setred: the first match is the legend's and the second the 15th's. The
		// 15th's must lie left of the number within 100 px and exactly 28 px above its text, with
		// no third match.
		Matcher m = Pattern.compile("setred scaled .*? at \\((\\d+),(\\d+)\\)").matcher(c.getDescription());
		assertTrue(m.find() && m.find());
		float x = d15.x - Float.parseFloat(m.group(1));
		assertTrue(x > 0 && x < 100 && d15.y - Float.parseFloat(m.group(2)) == 28 && !m.find());

		// A tap just inside the 15th opens its day list, whose single row is the schedule created
		// above.
		touch(cv, d15.y - 10, d15.x + 10, d15.x + 10);
		ScheduleList l = Robolectric.buildActivity(ScheduleList.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("10时0分 体检", row(list(l, 1), 0));

		// A leftward swipe shows next month; the two rightward swipes then step back past this
		// month to the previous one.
		touch(cv, 500, 600, 400, 200);
		drawn(draw(cv), month(1), -1, -1);
		touch(cv, 500, 200, 400, 600);
		touch(cv, 500, 200, 400, 600);
		drawn(draw(cv), month(-1), -1, -1);
	}

	@Test
	public void addSchedulesFromTheCalendarAndTheDayList() throws Exception {
		ScheduleTipActivity a = Robolectric.buildActivity(ScheduleTipActivity.class).setup().get();
		// Next year, so the chosen date is in the future whatever today is.
		int year = Calendar.getInstance().get(YEAR) + 1;
		a.findViewById(R.id.et_setDate).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, 0, 15);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(year + "年1月15日", ((TextView) a.findViewById(R.id.et_setDate)).getText().toString());
		a.findViewById(R.id.set_clock).performClick();
		// An empty tip is refused with a toast; the text is typed in before the second try.
		assertEquals("日程不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.set_tip)).setText("打疫苗");
		a.findViewById(R.id.set_clock).performClick();
		pickTime(8, 30);

		ScheduleList l = Robolectric.buildActivity(ScheduleList.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("8时30分 打疫苗", row(list(l, 1), 0));
		long first = alarm(0);
		assertEquals(year + "-01-15 8:30", new java.text.SimpleDateFormat("yyyy-MM-dd H:mm").format(first));

		((EditText) l.findViewById(R.id.set_tip)).setText("喂药");
		((ViewGroup) l.findViewById(R.id.schedule_list)).getChildAt(1).performClick();
		pickTime(9, 5);
		assertEquals("9时5分 喂药", row(list(l, 2), 1));
		// 9:05 is 35 minutes after 8:30, so the second alarm's minute count is the first's plus
		// 35.
		assertEquals(first / 60000 + 35, alarm(1) / 60000);
	}

	@Test
	public void deleteAScheduleAndItsAlarm() throws Exception {
		open(at(1, 8), "洗澡");
		ScheduleList l = open(at(1, 9), "喂奶");
		ListView lv = list(l, 2);
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("9时0分 喂奶", row(list(l, 1), 0));
		// The 8:00 alarm went with its schedule; only tomorrow's 9:00 alarm is left.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(at(1, 9).getTimeInMillis(), alarm(0));
	}

	@Test
	public void theAlarmRingsUntilDismissed() throws Exception {
		Calendar at = at(1, 7);
		open(at, "吃维生素D");
		DataSource media = DataSource.toDataSource("android.resource://com.welrinor.babydiary/" + R.raw.in_call_alarm);
		// Registers the raw alarm sound as 1000 ms long with no preparation delay, so a player can
		// start it. The create listener captures the player made later.
		ShadowMediaPlayer.addMediaInfo(media, new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
		// Firing delivers the pending intent to CallAlarm, which must start AlarmAlert with the
		// same trigger time as its action.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		Intent in = shadowOf((Application) app).getNextStartedActivity();
		assertEquals(AlarmAlert.class.getName(), in.getComponent().getClassName());
		assertEquals(String.valueOf(at.getTimeInMillis()), in.getAction());

		AlarmAlert alert = Robolectric.buildActivity(AlarmAlert.class, in).setup().get();
		ShadowMediaPlayer sound = shadowOf(player[0]);
		assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
		assertTrue(player[0].isLooping());
		ShadowVibrator vibrator = shadowOf((Vibrator) alert.getSystemService(Context.VIBRATOR_SERVICE));
		assertTrue(vibrator.isVibrating());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前时间：7时0分", shadowOf(d).getTitle().toString());
		assertEquals("日程：吃维生素D", shadowOf(d).getMessage().toString());
		// Confirming must finish the alert, cancel the alarm, bring the player to END and stop the
		// vibration.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alert.isFinishing());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(ShadowMediaPlayer.State.END, sound.getState());
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void bootReArmsTheAlarmsStillToCome() throws Exception {
		open(at(-1, 8), "称体重");
		open(at(1, 8), "称体重");
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			manager.cancel(a.operation); // a restart loses the alarms
		}
		// Only the future schedule is re-armed; yesterday's 8:00 one is skipped.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(at(1, 8).getTimeInMillis(), alarm(0));
	}

	@Test
	public void lunarDatesOnKnownDays() {
		// Gregorian days with their expected lunar labels, including a leap month and a year's
		// last day.
		String[][] days = { { "2024-02-10", "2024年正月初一" }, { "2023-03-22", "2023年闰二月初一" },
				{ "2024-09-17", "2024年八月十五" }, { "2024-02-29", "2024年正月二十" }, { "2024-12-31", "2024年腊月初一" } };
		for (String[] day : days) {
			Calendar c = Calendar.getInstance();
			c.setTime(java.sql.Date.valueOf(day[0]));
			assertEquals(day[1], new CalendarUtil(c).getDay());
		}
	}

	@Test
	public void aTimeTakenTwiceIsRefusedAndADayListsOnlyItsOwn() throws Exception {
		open(at(2, 8), "第一次");
		open(at(3, 8), "第二天");
		ScheduleList l = open(at(2, 8), "第二次");
		// A second schedule at the same day and time is refused with this toast and arms nothing.
		// Two alarms remain: day 2 at 8:00 and day 3.
		assertEquals("设置=-1", ShadowToast.getTextOfLatestToast());
		assertEquals(2, alarms.getScheduledAlarms().size());
		// Day 2's list shows only its own schedule, not day 3's.
		assertEquals("8时0分 第一次", row(list(l, 1), 0));
	}
}
