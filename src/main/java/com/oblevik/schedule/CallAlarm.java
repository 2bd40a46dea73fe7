package com.oblevik.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * 闹钟到时，打开 AlarmAlert；action 是闹钟的时间
 */
public class CallAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent alert = new Intent(context, AlarmAlert.class);
		alert.setAction(intent.getAction());
		alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(alert);
	}
}
