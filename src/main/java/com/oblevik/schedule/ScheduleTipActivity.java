/*
 * Entry screen where the user picks a date, types a schedule and picks a time. The custom title
 * must be requested in onCreate, before onResume builds the layout and sets it. The date picker
 * stores year, month and day in fields; the set_clock button then opens a time picker and starts
 * ScheduleList with the Calendar, the text and openTiming set, so that screen saves the entry.
 * setSchedule opens the same list for a day without creating anything, and isSetRed uses the
 * database opened in onResume.
 */
package com.oblevik.schedule;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.oblevik.schedule.db.ScheduleDb;
import com.welrinor.babydiary.R;
import com.welrinor.util.ChangeSizeUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/*
 * 主Activity
 */

public class ScheduleTipActivity extends Activity {
	EditText setTip = null;
	TextView et_setDate;
	Calendar mCalendar = Calendar.getInstance();
	/**
	 * Opened on each resume, and closed on the next resume or in onDestroy.
	 */
	ScheduleDb db;
	/**
	 * The selected date; month is zero-based as in Calendar.
	 */
	private int year;
	private int month;
	private int day;

	@Override
	protected void onResume() {
		super.onResume();
			// The layout is rebuilt on every resume. This resets the shown date to today and
			// clears the typed text. The connection of the calendar it replaces is closed first.
			if (db != null) {
				db.close();
			}
			db = new ScheduleDb(this);
			db.open();

			setContentView(R.layout.schedule);
			
			// setFeatureInt only works because FEATURE_CUSTOM_TITLE was requested in onCreate
			// before any content view was set.
			this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mycustomtitle);
			
			ObjectPool.mAlarmHelper = new AlarmHelper(this);
			
			Date date = new Date(System
					.currentTimeMillis());
			
			 Log.i("TAG", "date===="+date.toString());
			
			/*
			 * 设置提醒日期
			 */
			et_setDate = (TextView) findViewById(R.id.et_setDate);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
			et_setDate.setText(sdf.format(date));
			setTip = (EditText) findViewById(R.id.set_tip);

			 // Resetting the fields to today keeps them in step with the shown text, so a date
			 // picked before the activity paused is dropped.
			 Calendar cal = Calendar.getInstance();
			 cal.setTime(date);
			 year = cal.get(Calendar.YEAR);
			 month =cal.get(Calendar.MONTH);
			 day=cal.get(Calendar.DATE);
			 
			 DisplayMetrics dm = new DisplayMetrics();  
				this.getWindowManager().getDefaultDisplay().getMetrics(dm);   
				int widthPixels= dm.widthPixels;   
				int heightPixels= dm.heightPixels;   
				float density=dm.density;   
				ChangeSizeUtil.changeViewSize((ViewGroup) this.findViewById(R.id.sch),
						(int)(widthPixels/density),(int)(heightPixels/density));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.close();
		}
	}

/**
 * 判断日期是否有事件，有事件则 返回true 否则 false 
 * @param date
 * @return 
 */
	public boolean isSetRed(String date) {

		Cursor cr = db.getSchList(date);
		// True only when a non-null cursor holds at least one row for the day.
		if (cr != null && cr.getCount()>0 ) {
			return true;
		}
		return false;
	}

	/**
	 *设置闹钟提醒
	 */
	public void setClock(View v) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// One click handler serves both views; the view's id decides between the date picker and
		// the time picker.
		switch (v.getId()) {
		case R.id.et_setDate:

			// The picker gets the remembered year but today's month and day.
			int monthOfYear = calendar.get(Calendar.MONTH);
			int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
			// 年份取当前选中的年份
			new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					// monthOfYear is zero-based, so 1 is added for display: 0 shows as 1月.
					et_setDate.setText(year+"年"+( 1+monthOfYear)+"月"+dayOfMonth+"日");
					ScheduleTipActivity.this.year = year;
					ScheduleTipActivity.this.month=monthOfYear;
					ScheduleTipActivity.this.day=dayOfMonth;
				}
				
			}, year, monthOfYear, dayOfMonth).show();
			break;

		case R.id.set_clock:
			final String str = setTip.getText().toString();
			if(str.equals("")){
				Toast.makeText(this, "日程不能为空", 4).show();
			}else{
			
			int mHour = calendar.get(Calendar.HOUR_OF_DAY);
			int mMinute = calendar.get(Calendar.MINUTE);

			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener(){

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay,
						int minute) {
					Log.i("TAG", "设置日期++++");
					// Joins the picked date and time into mCalendar with seconds set to 0.
					mCalendar.set(year, month, day, hourOfDay, minute, 0);
					Intent in=new Intent();
					in.putExtra("date", mCalendar);
					in.putExtra("str", str);
					// With openTiming true, ScheduleList saves the entry and sets its alarm as
					// soon as it is created.
					in.putExtra("openTiming", true);
					in.setClass(ScheduleTipActivity.this,ScheduleList.class);
					startActivity(in);
				}
			}, mHour, mMinute, true).show();
			}
				

			break;
		}

	}

	public void setSchedule(int year, int month, int day) {
		Toast.makeText(this, "设置日程：" + year + "年" + (month + 1) + "月" + day + "日",
				4).show();
		// Only the date fields change; the time fields of mCalendar keep their earlier values.
		mCalendar.set(year, month, day);
		final Intent intent = new Intent();
		intent.putExtra("date", mCalendar);
		intent.setClass(this, ScheduleList.class);
		startActivity(intent);

	}

}
