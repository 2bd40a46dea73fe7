/*
 * Runs when a scheduled alarm fires: it looks up the schedule whose alarm time is the intent's
 * action, plays a looping sound, vibrates and shows a dialog that cannot be cancelled. The
 * dialog's button is the only way out: it cancels the pending alarm for that time, finishes the
 * activity, releases the player and calls TipHelper.close().
 */
package com.oblevik.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.oblevik.schedule.db.Schedule;
import com.oblevik.schedule.db.ScheduleDb;
import com.oblevik.schedule.view.TipHelper;
import com.welrinor.babydiary.R;

/*
 * 闹钟提醒Dialog   */

public class AlarmAlert extends Activity {

	private MediaPlayer mMediaPlayer;

	/**
	 * Loaded once in onCreate and kept so the dialog's button handler can read its time after the
	 * database is closed.
	 */
	Schedule sch;

	
	public AlarmAlert(){
		this.mMediaPlayer = null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String time=getIntent().getAction();
		ScheduleDb db=new ScheduleDb(this);
		db.open();
		// AlarmHelper set the action to the alarm time in milliseconds as text, so the row is
		// found by that time; an action that is not a number throws NumberFormatException here.
		sch= db.getSch(Long.parseLong(time));
		
		mMediaPlayer = MediaPlayer.create(this,R.raw.in_call_alarm);
		   // create() returns a player that is already prepared; stopping it puts it in the
		   // stopped state, which is why prepare() below must run again before start().
		   if (mMediaPlayer != null)
             mMediaPlayer.stop();
	    TipHelper.vibrate(this,10000L);
   
	        try {
	        	// If create() returned null, the exception thrown here is caught and no sound
	        	// plays; the dismiss button then has no player to release.
	        	mMediaPlayer.prepare();
	        	mMediaPlayer.start();
	        	mMediaPlayer.setLooping(true);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }		
		
		Toast.makeText(this, "闹铃响吧", 4).show();
		final AlarmHelper al=new AlarmHelper(this);
		// setCancelable(false) is applied to the shown dialog, so touches outside it and the back
		// key do not close it and the button stays the only exit.
		new AlertDialog.Builder(this).setIcon(R.drawable.clock)
		.setTitle("当前时间："+sch.getDayTime()).setMessage("日程："+sch.getCon())
		.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
				al .closeAlarm( sch.getTime());
				finish();
				if (mMediaPlayer != null) {
					mMediaPlayer.pause();
					mMediaPlayer.release();
				}
				TipHelper.close();
				
			}
		}).show().setCancelable(false);
		
		// The schedule is already in memory, so closing the database here does not affect the
		// dialog.
		db.close();
	}

	/**
	 * The superclass handler is never called, so key presses, back included, get none of the
	 * default activity handling.
	 */
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
   
		 return false;
	 }
	
	
}
