/*
 * Draws a Monday-first month grid with a title, a weekday header, day cells, a secondary date
 * label from CalendarUtil, a highlight for today, an event marker and a hint legend below the
 * grid. Horizontal flings move the shared Calendar by one month and redraw the view. A single tap
 * is matched against the DateRect bounds collected during the last onDraw, and the hit day is sent
 * to the host activity together with the year and month that were drawn. onDraw also changes cal:
 * it walks the month from day 1 and ends on the month's last day. Layout sizes come from
 * onSizeChanged.
 */
package com.oblevik.schedule.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.oblevik.schedule.ScheduleTipActivity;
import com.welrinor.babydiary.R;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarView extends View {
	private ScheduleTipActivity activity;// 宿主活动
	private GestureDetector mGestureDetector;
	private int leftPadding = 0;// x轴起始位置
	private int topPadding = 70;// y轴起始位置
	private int colPadding;
	private int rowPadding;// 每一天的行列距离
	private final Paint tPaint, cPaint, todayBgPaint, titleBgPaint, weekBgPaint, dayBgPaint;// 画日期的
	// 画笔
	private Calendar cal = Calendar.getInstance();
	public static final int INVALID_POSITION = -1;
	/**
	 * cal keeps this time of day through month and date arithmetic, so cal.equals(today) in onDraw
	 * becomes true on today's cell.
	 */
	private Calendar today = (Calendar) cal.clone();
	/**
	 * Rebuilt on every onDraw and null before the first draw.
	 */
	private List<DateRect> rects;
	String hintText;

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast means this view can only be inflated inside ScheduleTipActivity.
		activity = (ScheduleTipActivity) context;
		setFocusable(true);
		setFocusableInTouchMode(true);

		cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		cPaint.setColor(Color.RED);
		cPaint.setTextSize(25);

		todayBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		todayBgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// 214, 220, 244
		todayBgPaint.setColor(Color.rgb(214, 220, 244));
		todayBgPaint.setTextSize(20);

		titleBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titleBgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		titleBgPaint.setColor(Color.WHITE);
		titleBgPaint.setTextSize(20);

		weekBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		weekBgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// 93, 104, 167
		weekBgPaint.setColor(Color.rgb(93, 104, 167));
		weekBgPaint.setTextSize(20);

		// 229, 231, 243
		dayBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dayBgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		dayBgPaint.setColor(Color.rgb(229, 231, 243));
		dayBgPaint.setTextSize(20);

		tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		tPaint.setColor(Color.BLACK);
		tPaint.setTextSize(40);
		this.setBackgroundColor(Color.WHITE);

		mGestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// Swiping right to left moves forward one month and left to right moves
						// back; equal x positions change nothing, but the event is still consumed.
						if (e1.getX() > e2.getX()) {
							cal.add(Calendar.MONTH, 1);
							invalidate();
						}

						if (e1.getX() < e2.getX()) {
							cal.add(Calendar.MONTH, -1);
							invalidate();
						}
						return true;
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// year and month come from the last onDraw, and month is zero-based as
						// Calendar returns it.
						day = getDay(e.getX(), e.getY());
						if (day != INVALID_POSITION) {
							activity.setSchedule(year, month, day);
						}
						return true;
					}
				});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: w=720 gives 720/7+1 = 103, so the seven columns span 721 px; h=1000 gives
		// (1000-70-30)/7 = 128 per row.
		colPadding = (w - leftPadding) / 7 + 1;
		rowPadding = (h - topPadding - 30) / 7;
	}

	private int year, month, day;

	@Override
	protected void onDraw(Canvas canvas) {
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		int daySize = 7;

		int weekDays;
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.setred);
		bitmap = Bitmap.createBitmap(bitmap);
		// 日程说明

		tPaint.setTextSize(20);
		hintText = "提示：左右滑动切换年月；";
		canvas.drawText(hintText, 10, rowPadding * daySize + 30 + topPadding
				- 40, tPaint);

		// The swatch position estimates the text width as 15 px per character.
		Rect rect = new Rect(hintText.length() * 15 + 70, rowPadding
				* daySize + 15 + topPadding - 40, hintText.length() * 15 + 90,
				rowPadding * daySize + 30 + topPadding - 40);
		canvas.drawRect(rect, todayBgPaint);

		hintText = "代表当天日期；";
		canvas.drawText(hintText, rect.right + 10, rowPadding * daySize + 30
				+ topPadding - 40, tPaint);

		canvas.drawBitmap(TipHelper.zoomBitmap(bitmap, 30, 30), 0, rowPadding
				* daySize + 5 + topPadding, todayBgPaint);

		hintText = "代表该天有事件；点击日期设置事件";
		canvas.drawText(hintText, 30, rowPadding * daySize + 20 + topPadding,
				tPaint);

		tPaint.setColor(Color.rgb(220, 226, 242));

		// Eight lines each way bound seven rows and seven columns, shifted 30 px up from the text
		// baselines.
		for (int i = 0; i < 8; i++) {

			canvas.drawLine(leftPadding / 2, rowPadding * i + topPadding - 30,
					colPadding * daySize + leftPadding / 2, rowPadding * i
							+ topPadding - 30, tPaint);
			canvas.drawLine(colPadding * i + leftPadding / 2, topPadding - 30,
					colPadding * i + leftPadding / 2, rowPadding * daySize
							+ topPadding - 30, tPaint);
		}
		tPaint.setColor(Color.rgb(57, 55, 79));

		String yearMonth = String.valueOf(year) + "年" + (month + 1) + "月";
		tPaint.setTextSize(40);

		Rect rect1 = new Rect(0, 10, colPadding * daySize, 80);
		canvas.drawRect(rect1, titleBgPaint);
		canvas.drawText(yearMonth, colPadding * daySize / 2 - 105, 50, tPaint);
		tPaint.setTextSize(25);

		tPaint.setColor(Color.WHITE);
		String[] weekStr = new String[] { "周一", "周二", "周三", "周四", "周五", "周六",
				"周日" };
		for (int i = 0; i < weekStr.length; i++) {
			int startX = leftPadding + colPadding * i + colPadding / 4;
			Rect rect2 = new Rect(startX - colPadding / 4 - leftPadding / 2
					+ 2, topPadding - 10 + 2, startX - colPadding / 4
					- leftPadding / 2 + colPadding - 2, topPadding - 30
					+ rowPadding - 2);
			canvas.drawRect(rect2, weekBgPaint);
			canvas.drawText(weekStr[i], leftPadding - 10 + colPadding * i
					+ colPadding / 4, topPadding + 20, tPaint);
		}

		tPaint.setColor(Color.BLACK);
		// Starting on day 1 and adding one day per pass draws exactly the days of the shown month.
		cal.set(Calendar.DATE, 1);

		int tempMonth = cal.get(Calendar.MONTH);

		int x;
		int day;
		weekDays = 1;
		rects = new ArrayList<CalendarView.DateRect>();
		while (cal.get(Calendar.MONTH) == tempMonth) {
			tPaint.setTextSize(25);
			day = cal.get(Calendar.DATE);
			// Maps DAY_OF_WEEK (Sunday=1 … Saturday=7) to Monday-first columns 1..7: Monday 2→1,
			// Saturday 7→6, Sunday 1→7.
			x = cal.get(Calendar.DAY_OF_WEEK);
			if (x == Calendar.SUNDAY) {
				x = 7;
			} else {
				x = x - 1;
			}
			// 日期的坐标 dx dy
			int dx = leftPadding + (x - 1) * colPadding + colPadding / 4;
			// weekDays starts at 1 because row 0 holds the weekday header.
			int dy = topPadding + rowPadding * weekDays;

			// The hit box covers the whole cell: for colPadding=103 and x=3 it spans left 206 to
			// right 309, and from dy-30 down one rowPadding.
			rects.add(new DateRect(dx, dy, day, topPadding + rowPadding
					* weekDays - 30, topPadding + rowPadding * (weekDays + 1)
					- 30, leftPadding / 2 + (x - 1) * colPadding, leftPadding
					/ 2 + x * colPadding));
			if (cal.equals(today)) {
				Rect rect2 = new Rect(dx - colPadding / 4 - leftPadding / 2
						+ 2, dy - 30 + 2, dx - colPadding / 4 - leftPadding / 2
						+ colPadding - 2, dy - 30 + rowPadding - 2);
				canvas.drawRect(rect2, todayBgPaint);
				canvas.drawText(day + "", dx, dy, tPaint);
			} else {
				Rect rect2 = new Rect(dx - colPadding / 4 - leftPadding / 2
						+ 2, dy - 30 + 2, dx - colPadding / 4 - leftPadding / 2
						+ colPadding - 2, dy - 30 + rowPadding - 2);
				canvas.drawRect(rect2, dayBgPaint);
				canvas.drawText(day + "", dx, dy, tPaint);
			}
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				// Sunday numbers are redrawn in red on top of the black text.
				canvas.drawText(day + "", dx, dy, cPaint);
				// 阳历
			}

			// 阴历
			CalendarUtil cu = new CalendarUtil(cal);
			// Keeps the text after 月; when that text is 初一, it shows the part between 年 and 月
			// instead.
			String strDate = cu.getDay().substring(
					cu.getDay().indexOf("月") + 1);
			if (strDate.equals("初一")) {
				strDate = cu.getDay().substring(
						cu.getDay().indexOf("年") + 1,
						cu.getDay().indexOf("月") + 1);
			}
			tPaint.setTextSize(15);
			canvas.drawText(strDate, dx - 12, dy + 25, tPaint);

			tPaint.setColor(Color.BLACK);
			// 是否画事件
			if (activity.isSetRed(new Date(cal.getTimeInMillis())
					.toString())) {
				canvas.drawBitmap(TipHelper.zoomBitmap(bitmap, colPadding,
						rowPadding), dx - colPadding / 4 - leftPadding / 2 - 2,
						dy - 30 + 2, todayBgPaint);
			}
			// After the Sunday column the next day starts a new row.
			if (x == 7) {
				weekDays++;
			}
			cal.add(Calendar.DATE, 1);
		}
		// The loop stops on the first day of the next month, so stepping back keeps cal inside the
		// shown month for the next fling.
		cal.add(Calendar.DATE, -1);

	}

	public static class DateRect {
		private int x;
		private int y;
		private int day;
		// 日期按钮的位置和大小
		private int rectL, rectR, rectT, rectB;
		public static int rectSize = 20;
		public static int diff = 10;

		public DateRect(int x, int y, int day, int top, int bottom, int left,
				int right) {
			this.x = x;
			this.y = y;
			rectL = left;
			rectR = right;
			rectT = top;
			rectB = bottom;
			this.day = day;
		}

		// 判断是否选中
		public boolean isSelected(float ax, float ay) {
			// Bounds are inclusive, so a point on a shared edge matches both neighbours, and
			// getDay returns the earlier one in drawing order.
			if (ax >= rectL && ax <= rectR && ay >= rectT && ay <= rectB) {
				return true;
			} else {
				return false;
			}
		}

		public int getX() {
			return x;
		}

		public void setX(int x) {
			this.x = x;
		}

		public int getY() {
			return y;
		}

		public void setY(int y) {
			this.y = y;
		}

		public int getDay() {
			return day;
		}

		public void setDay(int day) {
			this.day = day;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning true for every event, including ACTION_DOWN, keeps the whole gesture flowing
		// to the detector so flings and taps can be recognised.
		mGestureDetector.onTouchEvent(event);

		return true;
	}

	private int getDay(float x, float y) {

		// Checks cells in drawing order and returns the first one containing the point.
		for (DateRect rect : rects) {
			if (rect.isSelected(x, y)) {
				return rect.getDay();
			}
		}
		// INVALID_POSITION means the tap hit no date cell, such as the header, blank cells or hint
		// text.
		return INVALID_POSITION;
	}

}
