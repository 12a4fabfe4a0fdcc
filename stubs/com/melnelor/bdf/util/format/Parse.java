// Stand-in for the platform framework's value parsing helper (outside this module).
package com.melnelor.bdf.util.format;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class Parse {
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	/** Letters given, in order, to the digit groups of a sample date. */
	private static final String DATE_FIELDS = "yMdHmsS";

	public static Date getDate(Object value) {
		return getDate(value, null);
	}

	/**
	 * Reads the BPM server's ISO-8601 times (with or without an offset) and "yyyy-MM-dd HH:mm:ss".
	 */
	public static Date getDate(Object value, Date defaultValue) {
		if (value instanceof Date) {
			return (Date) value;
		}
		String text = getString(value, "").trim();
		if (text.isEmpty()) {
			return defaultValue;
		}
		try {
			return Date.from(OffsetDateTime.parse(text).toInstant());
		} catch (RuntimeException e) {
			// not with an offset
		}
		ZoneId zone = ZoneId.systemDefault();
		try {
			return Date.from(LocalDateTime.parse(text).atZone(zone).toInstant());
		} catch (RuntimeException e) {
			// not ISO local
		}
		try {
			return Date.from(LocalDateTime.parse(text, DateTimeFormatter.ofPattern(DATE_TIME)).atZone(zone).toInstant());
		} catch (RuntimeException e) {
			// not the plain form
		}
		try {
			return Date.from(LocalDate.parse(text).atStartOfDay(zone).toInstant());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static String getString(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}

	public static int getInt(Object value, int defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return (int) Double.parseDouble(getString(value, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static double getDouble(Object value, double defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			return Double.parseDouble(getString(value, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean getBoolean(Object value, boolean defaultValue) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String text = getString(value, "").trim();
		if (text.equalsIgnoreCase("true") || text.equals("1")) {
			return true;
		}
		if (text.equalsIgnoreCase("false") || text.equals("0")) {
			return false;
		}
		return defaultValue;
	}

	/**
	 * A SimpleDateFormat pattern read off a sample date text: its digit groups become year, month,
	 * day, hour, minute, second and millisecond in turn, other letters are quoted. For example
	 * "2024/01/31 10:20" gives "yyyy/MM/dd HH:mm".
	 */
	public static String getDateFormatString(String sample, String defaultValue) {
		if (sample == null || sample.trim().isEmpty()) {
			return defaultValue;
		}
		StringBuilder pattern = new StringBuilder();
		int field = 0;
		for (int i = 0; i < sample.length(); i++) {
			char c = sample.charAt(i);
			if (Character.isDigit(c)) {
				if (i > 0 && Character.isDigit(sample.charAt(i - 1))) {
					pattern.append(pattern.charAt(pattern.length() - 1));
				} else if (field < DATE_FIELDS.length()) {
					pattern.append(DATE_FIELDS.charAt(field++));
				} else {
					return defaultValue;
				}
			} else if (Character.isLetter(c)) {
				pattern.append('\'').append(c).append('\'');
			} else {
				pattern.append(c);
			}
		}
		try {
			new SimpleDateFormat(pattern.toString()).parse(sample);
			return pattern.toString();
		} catch (ParseException | IllegalArgumentException e) {
			return defaultValue;
		}
	}
}
