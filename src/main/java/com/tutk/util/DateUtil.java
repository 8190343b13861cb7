package com.tutk.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts in the default time zone. Parsing takes fields with or without leading zeros
 * ("2024-3-5 7:8:9") and returns 0 for a text it cannot read; formatting gives ASCII digits.
 */
public class DateUtil {

	public static long getString(String text, String pattern) {
		if (text == null) {
			return 0;
		}
		Date date = new SimpleDateFormat(pattern, Locale.US).parse(text, new ParsePosition(0));
		return date == null ? 0 : date.getTime();
	}

	public static String getString(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
	}

	public static String getString(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}
}
