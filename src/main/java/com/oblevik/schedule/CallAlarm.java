/*
 * Handles boot completion and alarm broadcasts. After a reboot it passes the current time to
 * ScheduleDb.setSchReceiver and stops there; for any other action it starts AlarmAlert with the
 * same action.
 */
package com.oblevik.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblevik.schedule.db.ScheduleDb;

/*
 * 闹钟到时，打开 AlarmAlert；action 是闹钟的时间。开机时重设未到的闹钟
 */
public class CallAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			ScheduleDb db = new ScheduleDb(context);
			db.open();
			db.setSchReceiver(System.currentTimeMillis());
			db.close();
			return;
		}
		Intent alert = new Intent(context, AlarmAlert.class);
		alert.setAction(intent.getAction());
		// A receiver is not an Activity, so starting an activity from it requires a new task.
		alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(alert);
	}
}
