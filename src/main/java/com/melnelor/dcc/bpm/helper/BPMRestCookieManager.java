/*
 * Caches session cookies per user name in static maps that every thread shares, so REST calls made
 * as the same user reuse the server session. setCookie captures JSESSIONID from a response, and
 * also LtpaToken2 when that flag is on. loadCookie writes the cached values back as the Cookie
 * header of the next request. containsUser reports whether every enabled cookie kind is cached for
 * a user.
 */
package com.melnelor.dcc.bpm.helper;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BPMRestCookieManager {

	private static boolean JSESSIONID_enable = true;
	private static boolean LtpaToken2_enable = false;

	private static Map<String, String> cookie_JSESSIONID_Map = new ConcurrentHashMap<String, String>();
	private static Map<String, String> cookie_LtpaToken2_Map = new ConcurrentHashMap<String, String>();

	public static void setCookie(RestApiUserCheck restApiUserCheck, HttpURLConnection connection) {
		Map<String, List<String>> header = connection.getHeaderFields();
		if (header.containsKey("Set-Cookie")) {
			// The header list is turned into its bracketed string form and split on ';', and each
			// piece holding a wanted name is stored from that name onward, so '[JSESSIONID=abc'
			// becomes 'JSESSIONID=abc'. A later match for the same user replaces the earlier one.
			String cookies = header.get("Set-Cookie").toString();
			String[] values = cookies.split(";");
			for (String cookie : values) {
				setCookie(restApiUserCheck, cookie);
			}
		}
	}

	private static String setCookie(RestApiUserCheck restApiUserCheck, String cookie) {
		if (cookie != null && JSESSIONID_enable && cookie.contains("JSESSIONID")) {
			cookie_JSESSIONID_Map.put(restApiUserCheck.getUserName(),
					cookie.substring(cookie.indexOf("JSESSIONID")));
		}
		if (cookie != null && LtpaToken2_enable && cookie.contains("LtpaToken2")) {
			cookie_LtpaToken2_Map.put(restApiUserCheck.getUserName(),
					cookie.substring(cookie.indexOf("LtpaToken2")));
		}
		return "";
	}

	public static void loadCookie(RestApiUserCheck restApiUserCheck, HttpURLConnection connection) {
		connection.setRequestProperty("Cookie", getCookie(restApiUserCheck.getUserName()));
	}

	private static String getCookie(String userName) {
		String cookies = "";
		if (JSESSIONID_enable && cookie_JSESSIONID_Map.containsKey(userName)) {
			cookies = cookie_JSESSIONID_Map.get(userName);
		}
		if (LtpaToken2_enable && cookie_LtpaToken2_Map.containsKey(userName)) {
			// When both kinds of cookie are enabled and cached, they are joined with ';' into one
			// header value.
			cookies += (cookies.length() > 0 ? ";" : "") + cookie_LtpaToken2_Map.get(userName);
		}
		return cookies;
	}

	public static boolean containsUser(String userName) {
		return (!JSESSIONID_enable || cookie_JSESSIONID_Map.containsKey(userName))
				&& (!LtpaToken2_enable || cookie_LtpaToken2_Map.containsKey(userName));
	}
}
