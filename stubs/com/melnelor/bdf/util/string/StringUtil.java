// Stand-in for the platform framework's string helper (outside this module).
package com.melnelor.bdf.util.string;

public class StringUtil {

	public static String getEmpty() {
		return "";
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}
}
