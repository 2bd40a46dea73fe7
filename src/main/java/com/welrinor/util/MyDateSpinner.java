package com.welrinor.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A date field: shows a date as "yyyy-MM-dd", today at first; a tap opens a date picker on the
 * shown date and shows the picked one.
 */
public class MyDateSpinner extends TextView implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener {
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	public MyDateSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText(format.format(new Date()));
		setOnClickListener(this);
	}

	public void setText(Context context, String date) {
		setText(date);
	}

	@Override
	public void onClick(View v) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(format.parse(getText().toString()));
		} catch (Exception e) {
			// not a date: start from today
		}
		new DatePickerDialog(getContext(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.set(year, month, day);
		setText(format.format(c.getTime()));
	}
}
