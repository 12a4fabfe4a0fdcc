// Stand-in for the platform framework's data helper (outside this module).
package com.melnelor.bdf.util.data;

public class DataUtil {

	public static boolean isNullOrEmpty(Object value) {
		return value == null || value.toString().isEmpty();
	}
}
