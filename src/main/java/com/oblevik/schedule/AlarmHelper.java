/*
 * Schedules and cancels wake-up alarms that broadcast to CallAlarm at a given wall-clock time.
 * Both methods build the same intent, with the time in milliseconds as its action text, so
 * closeAlarm matches the PendingIntent that openAlarm registered and the receiver can recover the
 * time from the action.
 */
package com.oblevik.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/*

闹钟管理类  */

public class AlarmHelper {
	private Context context;
	private  AlarmManager mAlarmManager ;

	public AlarmHelper(Context cont) {
		super();
		this.context=cont;
	}


	/***闹钟添加*/
	public  void openAlarm(long time){
		 mAlarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		 Intent intent=new Intent();
		// The action carries the time and keeps alarms apart even though every PendingIntent uses
		// request code 0; a time of 5000 gives the action "5000".
		intent.setAction(time+"");
		intent.setClass(context, CallAlarm.class);
		// With FLAG_UPDATE_CURRENT, opening the same time twice reuses one PendingIntent, so the
		// second call replaces the first alarm instead of adding another.
		PendingIntent pi=PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, time, pi);
	}
	
	/****取消闹钟*/
	public void closeAlarm( long time ){
		 mAlarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		 Intent intent=new Intent();
		intent.setAction(time+"");
		intent.setClass(context, CallAlarm.class);
		PendingIntent pi=PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarmManager.cancel(pi);
	}
}
