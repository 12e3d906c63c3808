/*
 * Stand-in for Google Play's licensing library (LVL): the exception its Base64 decoder throws.
 */
package com.google.android.vending.licensing.util;

public class Base64DecoderException extends Exception {
	public Base64DecoderException(String message) {
		super(message);
	}
}
