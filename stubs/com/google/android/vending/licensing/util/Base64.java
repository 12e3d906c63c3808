/*
 * Stand-in for Google Play's licensing library (LVL): its Base64 helper, handing on to the JDK.
 * encode writes standard Base64 with padding and no line breaks; decode skips white space (such as
 * line ends) before decoding.
 */
package com.google.android.vending.licensing.util;

import java.nio.charset.StandardCharsets;

public class Base64 {
	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", "").getBytes(StandardCharsets.US_ASCII));
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
