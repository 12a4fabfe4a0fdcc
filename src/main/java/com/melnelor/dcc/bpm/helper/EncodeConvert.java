package com.melnelor.dcc.bpm.helper;

import java.nio.charset.Charset;
import java.util.Base64;

public class EncodeConvert {

	/**
	 * Base64 of the text's GBK bytes, as the BPM server reads Basic credentials.
	 */
	public static String Base64EncodeUTF8ToGBK(String text) {
		// A null text throws. Characters GBK cannot hold become GBK's replacement byte, '?'.
		return Base64.getEncoder().encodeToString(text.getBytes(Charset.forName("GBK")));
	}
}
