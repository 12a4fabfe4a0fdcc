// Stand-in for the platform framework's settings (outside this module): global.properties on the
// classpath; a JVM system property of the same key wins.
package com.melnelor.bdf.util.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class GlobalProperties {
	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream in = GlobalProperties.class.getResourceAsStream("/global.properties")) {
			if (in != null) {
				PROPERTIES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException("global.properties unreadable", e);
		}
	}

	public static String getProperty(String key) {
		return System.getProperty(key, PROPERTIES.getProperty(key));
	}

	public static String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	/** The schema of the BPM database. */
	public static String getDS_BPMDBA_User() {
		return getProperty("ds.bpmdba.user");
	}
}
