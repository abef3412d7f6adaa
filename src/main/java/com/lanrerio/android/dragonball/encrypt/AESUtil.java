package com.lanrerio.android.dragonball.encrypt;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with a key made from the SHA-256 of the key string. The result is the random IV in
 * Base64 (24 characters) followed by CipherUtil's Base64 of the cipher text.
 */
public abstract class AESUtil {
	private static final int IV_TEXT_LENGTH = 24;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encrypt(String key, String clear) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		byte[] clearBytes = clear.getBytes(UTF8);
		return Base64.encodeToString(iv, Base64.NO_WRAP)
				+ CipherUtil.process(cipher(Cipher.ENCRYPT_MODE, key, iv), clearBytes.length, clearBytes);
	}

	/**
	 * Throws if encrypted was not made by encrypt with this key.
	 */
	public static String decrypt(String key, String encrypted) throws Exception {
		byte[] iv = Base64.decode(encrypted.substring(0, IV_TEXT_LENGTH), Base64.NO_WRAP);
		byte[] data = Base64.decode(encrypted.substring(IV_TEXT_LENGTH), Base64.DEFAULT);
		return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data), UTF8);
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
