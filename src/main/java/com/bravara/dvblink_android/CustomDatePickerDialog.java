/*
 * A date picker dialog whose title stays the caller's text instead of following the picked date.
 */
package com.bravara.dvblink_android;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * Date picker that keeps its given title when the date changes.
 */
public class CustomDatePickerDialog extends DatePickerDialog {

	private String title;

	public CustomDatePickerDialog(Context context, String title, int theme, OnDateSetListener listener,
			int year, int monthOfYear, int dayOfMonth) {
		super(context, theme, listener, year, monthOfYear, dayOfMonth);
		this.title = title;
		setTitle(title);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);
		// Set again after the base handling of the change, so the stored title is what stays on
		// screen.
		setTitle(title);
	}
}
