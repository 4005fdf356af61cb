/*
 * Converts between dates and text in the default time zone: a day-only format, a minute-precision
 * format, and parsing a day string into a java.sql.Date at midnight.
 */
package com.qualero.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {
	public static String formatDateToStr(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static String formatTimestampToStr1(Timestamp time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time);
	}

	/**
	 * Parsing is lenient and reads only a leading yyyy-MM-dd, so trailing text is ignored;
	 * unreadable input throws ParseException.
	 */
	public static java.sql.Date getDateByStr(String str) throws ParseException {
		return new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd").parse(str).getTime());
	}
}
