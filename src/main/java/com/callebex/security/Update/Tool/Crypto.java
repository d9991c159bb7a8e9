package com.callebex.security.Update.Tool;

import com.callebex.security.Exception.GameGuardException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the update file's header and body (AES/ECB, no padding).
 */
public class Crypto {
	public static String unscramble(String str) {
		return GameGuardException.unscramble(str);
	}

	public static String decode(String str) {
		return GameGuardException.unscramble(str);
	}

	public static String decryptString(String str) {
		return GameGuardException.unscramble(str);
	}

	/**
	 * @return the plain header, or null when the key or the data is not valid.
	 */
	public static byte[] decryptHeader(byte[] key, byte[] data) {
		return decrypt(key, data);
	}

	/**
	 * @return the plain body, or null when the key or the data is not valid.
	 */
	public static byte[] decryptBody(byte[] key, byte[] data) {
		return decrypt(key, data);
	}

	private static byte[] decrypt(byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}
}
