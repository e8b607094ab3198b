package com.cloud.reader.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a time with one pattern for today and another for other days. In the today pattern
 * "##" stands for the word "today": with ("## HH:mm", "MM-dd HH:mm") a time of today gives
 * "今天 09:30" and any other day "03-14 09:30".
 */
public class DateFormatter {

	private static final String TODAY = "今天";

	private final SimpleDateFormat todayFormat;
	private final SimpleDateFormat otherFormat;

	public DateFormatter(String todayPattern, String otherPattern) {
		// The word is quoted so that SimpleDateFormat takes it as literal text.
		todayFormat = new SimpleDateFormat(todayPattern.replace("##", "'" + TODAY + "'"), Locale.getDefault());
		otherFormat = new SimpleDateFormat(otherPattern, Locale.getDefault());
	}

	public String format(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		boolean today = now.get(Calendar.YEAR) == day.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
		return (today ? todayFormat : otherFormat).format(date);
	}
}
