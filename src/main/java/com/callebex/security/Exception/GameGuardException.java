/*
 * Declares a checked exception with message and cause constructors, plus a static helper that XORs
 * each character of a string with one of two keys.
 */
package com.callebex.security.Exception;

@SuppressWarnings("serial")
public class GameGuardException extends Exception {
	private static final long SERIAL_VERSION = 1L;

	public GameGuardException(String detailMessage) {
		super(detailMessage);
	}

	public GameGuardException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	/**
	 * Keys alternate counting from the end: for length 3, indexes 2 and 0 use EvenHex and index 1
	 * uses OddHex. Applying it twice restores the input.
	 */
	public static String unscramble(String str) {
		int OddHex = 0x001d;
		int EvenHex = 0x004f;
		
		int i;
		char[] chars = new char[str.length()];
		
		for (i = str.length() - 1; i >= 0; i--) {
			chars[i] = (char)(str.charAt(i) ^ EvenHex);
			if (--i >= 0)
				chars[i] = (char)(str.charAt(i) ^ OddHex);
			else
				break;
		}
		
		return new String(chars);
	}
}
