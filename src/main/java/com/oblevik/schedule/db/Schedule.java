/*
 * Plain holder for one schedule entry with no logic of its own; each field is stored and returned
 * exactly as set.
 */
package com.oblevik.schedule.db;

import java.sql.Date;

/**
 * 一条日程：内容、日期、提醒时间（毫秒）、标志和当天的几点几分。
 */
public class Schedule {
	private String con;
	/**
	 * This is java.sql.Date, as imported, not java.util.Date.
	 */
	private Date day;
	private long time;
	/**
	 * Only stored here; what each flag value means is decided by the callers.
	 */
	private int flag;
	private String dayTime;

	public String getCon() {
		return con;
	}

	public void setCon(String con) {
		this.con = con;
	}

	public Date getDay() {
		return day;
	}

	public void setDay(Date day) {
		this.day = day;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getDayTime() {
		return dayTime;
	}

	public void setDayTime(String dayTime) {
		this.dayTime = dayTime;
	}
}
