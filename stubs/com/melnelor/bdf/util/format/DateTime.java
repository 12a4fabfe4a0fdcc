// Stand-in for the platform framework's date formatting helper (outside this module).
package com.melnelor.bdf.util.format;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {

	public static String toDateString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
