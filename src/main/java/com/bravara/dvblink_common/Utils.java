package com.bravara.dvblink_common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.util.Log;

/** Time helpers: times are UTC seconds, shown in the device's time zone and locale. */
public class Utils {
	public static long CurrentUtc() {
		return System.currentTimeMillis() / 1000;
	}

	/** Clock time, 12 or 24 hours as the device is set. */
	public static String UtcToShortTimeString(Context context, long utc) {
		return android.text.format.DateFormat.getTimeFormat(context).format(new Date(utc * 1000));
	}

	/** Short date of the default locale; DateFormat.getDateInstance(SHORT) parses it back. */
	public static String UtcToShortDateString(Context context, long utc) {
		return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(utc * 1000));
	}

	/** Day and month only. */
	public static String UtcToShortestDateString(Context context, long utc) {
		String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "dM");
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(utc * 1000));
	}

	public static String UtcToMediumDateString(Context context, long utc) {
		return android.text.format.DateFormat.getMediumDateFormat(context).format(new Date(utc * 1000));
	}

	public static void trace(String message) {
		Log.d("trace", message);
	}
}
