/*
 * Checks the Utils conversions of UTC seconds to short, shortest, medium and time strings under
 * the Berlin zone, in both the US and German locales. The test changes the JVM-wide default locale
 * and time zone, so the fields capture both when the test object is built and restore() puts them
 * back after each test.
 */
package com.bravara.dvblink_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

/** The localized date and time strings of UTC seconds. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	final Locale locale = Locale.getDefault();
	final TimeZone zone = TimeZone.getDefault();

	@After
	public void restore() {
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
	}

	@Test
	public void dateStringsAreLocalAndShortDateParsesBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		long utc = 1797550200L; // 2026-12-17 23:30 UTC: 2026-12-18 00:30 in Berlin
		for (Locale l : new Locale[] { Locale.US, Locale.GERMANY }) {
			Locale.setDefault(l);
			String shortDate = Utils.UtcToShortDateString(context, utc);
			Calendar parsed = Calendar.getInstance();
			parsed.setTime(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).parse(shortDate));
			// Parsing with the locale's SHORT format and packing year, month and day as 20261218
			// checks the local date (the 18th, not the UTC 17th), whatever order the locale prints
			// them in.
			assertEquals(shortDate, 2026 * 10000 + 12 * 100 + 18,
					parsed.get(Calendar.YEAR) * 10000 + (parsed.get(Calendar.MONTH) + 1) * 100 + parsed.get(Calendar.DAY_OF_MONTH));
			String shortest = Utils.UtcToShortestDateString(context, utc);
			// The shortest form must leave out the year, so "26" may not appear.
			assertTrue(shortest, shortest.contains("18") && shortest.contains("12") && !shortest.contains("26"));
		}
		assertTrue(Utils.UtcToMediumDateString(context, utc).contains("18"));
		// The locale is still German from the loop's last pass, but either form is accepted: 00:30
		// in 24-hour style or 12:30 AM in 12-hour style.
		assertTrue(Utils.UtcToShortTimeString(context, utc), Utils.UtcToShortTimeString(context, utc).matches("00:30|12:30.?AM"));
		// Allows one second for the clock to tick between the two reads.
		assertTrue(Math.abs(Utils.CurrentUtc() - System.currentTimeMillis() / 1000) <= 1);
	}
}
