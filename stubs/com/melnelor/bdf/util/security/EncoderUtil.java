// Stand-in for the platform framework's encoding helper (outside this module).
package com.melnelor.bdf.util.security;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncoderUtil {

	public static String urlEncode(String text) throws UnsupportedEncodingException {
		return URLEncoder.encode(text, "UTF-8");
	}
}
