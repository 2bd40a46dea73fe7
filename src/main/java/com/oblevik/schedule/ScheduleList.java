/*
 * Manages the schedules of one day, passed in as the Calendar extra "date". A new entry takes the
 * typed text and a picked time; openTiming stores it and, only on a successful insert, registers
 * its alarm through the shared AlarmHelper. MyThread queries the day's rows off the main thread
 * and posts the cursor to handler, which builds the list adapter on the main thread. mCalendar is
 * the shared state: its date part picks the day listed and its time part becomes the alarm time.
 */
package com.oblevik.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.oblevik.schedule.db.Schedule;
import com.oblevik.schedule.db.ScheduleDb;
import com.welrinor.babydiary.R;
import com.welrinor.util.ChangeSizeUtil;

import java.sql.Date;
import java.util.Calendar;

public class ScheduleList extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Screen size and density come from onCreate; the adapter uses them to scale each row it
	 * creates.
	 */
	int heightPixels;
	int widthPixels;
	float density;
	Calendar mCalendar = Calendar.getInstance();
	Calendar mCa = Calendar.getInstance();
	ListView lv = null;
	/*
	 * 输入提醒内容
	 */
	EditText setTip = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_list);

		// Both launch paths in ScheduleTipActivity put this extra; without it mCalendar is null
		// and the title line below fails.
		mCalendar = (Calendar) this.getIntent().getSerializableExtra("date");
		setTip = (EditText) findViewById(R.id.set_tip);
		ObjectPool.mAlarmHelper = new AlarmHelper(this);
		/* 设置标题 */
		this.setTitle("管理" + new Date(mCalendar.getTimeInMillis()).toString()
				+ "的日程");
		
		// 开启某一时刻的提醒
		Intent intent = this.getIntent();
		// When opened with openTiming, mCalendar already carries the chosen day and time, so the
		// schedule is saved right away. A re-creation (rotation) brings the same intent back with
		// savedInstanceState and saves nothing again.
		if (savedInstanceState == null && intent.getExtras() != null) {
			if (intent.getExtras().getBoolean("openTiming")) {

				Log.i("TAG", "设置日期" + 12);

				// The entry is saved before MyThread first starts, so the new row is already in
				// the first list load.
				openTiming(intent.getExtras().getString("str"), new Date(mCalendar.getTimeInMillis()));
			}
		}
		lv = (ListView) findViewById(R.id.sch_list);

		lv.setOnItemClickListener(this);
		new MyThread().start();
		
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);   
		widthPixels= dm.widthPixels;   
		heightPixels= dm.heightPixels;   
		density=dm.density;   
		// Pixels are divided by density to get dp sizes; for example, 1080 px at density 3.0 gives
		// 360.
		ChangeSizeUtil.changeViewSize((ViewGroup) this.findViewById(R.id.schedule_list),
				(int)(widthPixels/density),(int)(heightPixels/density));
	}

	/**
	 * 响应设置提醒按钮事件
	 */
	public void setClock(View v) {
		final String str = setTip.getText().toString();
		// An empty entry is rejected with a toast and no time picker opens.
		if (str.equals("")) {
			Toast.makeText(this, "日程不能为空", 4).show();
		} else {
			
			// The picker opens at the current hour and minute; the day stays the one held by
			// mCalendar.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			int mHour = c.get(Calendar.HOUR_OF_DAY);
			int mMinute = c.get(Calendar.MINUTE);
			
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay,
						int minute) {
					mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					mCalendar.set(Calendar.MINUTE, minute);
					// Seconds and milliseconds are zeroed so the stored time and the alarm time
					// are the same whole minute; picking 08:30 gives a time part of 08:30:00.000.
					mCalendar.set(Calendar.SECOND,0);
					mCalendar.set(Calendar.MILLISECOND,0);
					Date date = new Date(mCalendar.getTimeInMillis());
					Log.i("TAG", "date===="+date.toString()+"time"+mCalendar.get(Calendar.HOUR_OF_DAY)+"---mCalendar.getTimeInMillis()---"+mCalendar.getTimeInMillis());

					openTiming(str, date);
					// The date part of mCalendar is unchanged, so the reload still lists the same
					// day, now including the new row.
					new MyThread().start();
				}
			}, mHour, mMinute, true).show();
		}
	}
/***保存到数据库*/
	private void openTiming(String str, Date date) {
		Schedule sche = new Schedule();
		sche.setCon(str);
		sche.setDay(date);
		// The stored time comes from mCalendar, the same milliseconds that AlarmAlert later uses
		// to find this row.
		sche.setTime(mCalendar.getTimeInMillis());
		sche.setFlag(1);
		ScheduleDb db = new ScheduleDb(this);
		db.open();
		long rowId= db.insert(sche);
		Toast.makeText(this, "设置=" +rowId, 4).show();
		// Only a positive row id counts as a successful insert, so a failed insert never leaves an
		// alarm behind.
		if(rowId>0){
			ObjectPool.mAlarmHelper.openAlarm(mCalendar.getTimeInMillis());
		}
		db.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The id and time come from the row's text views, which the adapter fills from the "_id"
		// and "time" columns.
		final TextView tv = (TextView) view.findViewById(R.id.sche_id_txt);
		final TextView tvTime = (TextView) view.findViewById(R.id.sch_time_txt);
		TextView tvDayTime = (TextView) view.findViewById(R.id.sch_daytime_txt);
		TextView tvCon = (TextView) view.findViewById(R.id.sch_con_txt);

		new AlertDialog.Builder(this)
					.setTitle(
							tvDayTime.getText().toString() + "    "
									+ tvCon.getText().toString())
					.setItems(new String[] { "删除" },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									long id = Long.parseLong(tv.getText()
											.toString());
									ScheduleDb db=new ScheduleDb(ScheduleList.this);
									db.open();
									if(db.deleteOne(id)>0){
										// The time text must equal the milliseconds given to
										// openAlarm, or the cancel matches no alarm.
										ObjectPool.mAlarmHelper.closeAlarm(Long.parseLong(tvTime.getText().toString()));
										Toast.makeText(ScheduleList.this, "删除成功", 4).show();
										// The list is reloaded only when a row was deleted.
										new MyThread().start();
									}else{
										Toast.makeText(ScheduleList.this, "删除失败", 4).show();
									}
									db.close();
									
								}
							}).create().show();
					
	}
/**
 * The handler is created on the main thread with the activity, so handleMessage runs there and may
 * touch the ListView.
 */
Handler handler=new Handler(){
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		 
		// The four columns map in order onto the four text views; SimpleCursorAdapter needs the
		// "_id" column.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(ScheduleList.this,
				R.layout.schedule_item, (Cursor) msg.obj, new String[] {
						"_id", "time", "daytime", "con" },
				new int[] { R.id.sche_id_txt, R.id.sch_time_txt,
						R.id.sch_daytime_txt, R.id.sch_con_txt }) {
			// Each row the list makes is sized to the screen like the rest of it.
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				View v=super.newView(context, cursor, parent);
				ChangeSizeUtil.changeViewSize(
						(ViewGroup) v.findViewById(R.id.schedule_item),
						(int)(widthPixels/density),(int)(heightPixels/density));
				return v;
			}
		};
		 
		lv.setAdapter(adapter);
	};
};
/**
 * Runs the day's query off the main thread and hands the cursor to handler; every add, delete and
 * the first load start a new instance.
 */
class MyThread extends Thread{

	@Override
	public void run() {
		super.run();
		ScheduleDb db=new ScheduleDb(ScheduleList.this);
		db.open();
		 // java.sql.Date.toString gives the day as yyyy-mm-dd, which is used as the lookup key.
		 Cursor cursor = db.getSchList(new Date(mCalendar.getTimeInMillis()).toString());
			Message msg=new Message();
			msg.obj=cursor;
			// startManagingCursor hands the cursor's lifecycle to the activity.
			ScheduleList.this.startManagingCursor(cursor);	
		handler.sendMessage(msg);
	}
}
}
