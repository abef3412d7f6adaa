/*
 * Hashes a string with MD5 and returns the digest as hex text.
 */
package com.lanrerio.android.dragonball.encrypt;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class MD5Util {

	/**
	 * 32 lower-case hex digits of the MD5 of s in UTF-8.
	 */
	public static String getMD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns a byte such as -1 into 255, printed ff; %02x pads 10 to 0a, so
				// each byte gives two digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

}
