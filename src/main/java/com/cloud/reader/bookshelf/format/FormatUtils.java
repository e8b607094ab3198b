/*
 * Formats byte counts as "KB", "MB" or "GB" strings with two decimals in the default locale, and
 * turns epoch-millisecond timestamps or "yyyy-MM-dd HH:mm:ss" strings into short display times.
 * Both time methods are synchronized and share one DateFormatter, which is created on first use.
 */
package com.cloud.reader.bookshelf.format;

import com.cloud.logging.Logger;
import com.cloud.reader.util.DateFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {
	/**
	 * Shared by formatTimestamp and formatDateString; created lazily by whichever runs first, and
	 * guarded by their synchronized modifier.
	 */
	private static DateFormatter timeFormatter;

	/**
	 * 字节数转文件大小字符串
	 */
	public static String formatSize(float size){
		if (size < 1024 * 1024) {
			float kbSize = size / (1024);
			// Tiny sizes never print as "0.00 KB": for example 5 bytes gives about 0.0049 KB,
			// which is raised to 0.01.
			kbSize = Math.max(0.01f, kbSize);
			return String.format(Locale.getDefault(), "%.2f KB", kbSize);
		} else if (size < 1024 * 1024 * 1024) {
			float mbSize = size / (1024 * 1024);
			return String.format(Locale.getDefault(), "%.2f MB", mbSize);
		} else{
			float gbSize = size / (1024 * 1024 * 1024);
			return String.format(Locale.getDefault(), "%.2f GB", gbSize);
		}
	}		

	/**
	 * 时间转字符型
	 */
	public static synchronized String formatTimestamp(long time){
		if(timeFormatter == null){
			timeFormatter = new DateFormatter("## HH:mm", "MM-dd HH:mm");
		}
		return timeFormatter.format(new Date(time));
	}
	
	/**
	 * @CN:日期字符串转字符型
	 * @EN:Date format change.
	 */
	public static synchronized String formatDateString(String dateString){
		String timeFormatStr = null;
		// Lets '/'-separated dates parse with the dash pattern below.
		dateString = dateString.replace('/', '-');
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		try {
			Date date = format.parse(dateString);
			if(date != null){
				if(timeFormatter == null){
					timeFormatter = new DateFormatter("## HH:mm", "MM-dd HH:mm");
				}
				timeFormatStr = timeFormatter.format(date);
			}
		} catch (ParseException e) {
			Logger.error(e);
		}
		// Null when parsing fails; the exception is only logged.
		return timeFormatStr;
	}
}
