/*
 * Runs a Cipher over a byte array and returns Base64 text, splitting input longer than maxSize
 * into separately finished blocks whose encodings are joined by "#".
 */
package com.lanrerio.android.dragonball.encrypt;

import android.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

public abstract class CipherUtil {

	/**
	 * 加解密信息操作
	 * 
	 * @param cipher
	 * @param maxSize
	 * @param msg
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws ShortBufferException
	 */
	public static String process(Cipher cipher, int maxSize, byte[] msg)
			throws IllegalBlockSizeException, BadPaddingException,
			ShortBufferException {
		String content = "";
		if (msg.length <= maxSize) {
			// 没有超过每次执行的最大值
			byte[] resultBytes = cipher.doFinal(msg);
			StringBuffer buffer = new StringBuffer();
			buffer.append(new String(Base64.encode(resultBytes, Base64.DEFAULT)));
			content = buffer.toString();
		} else {
			// 切割加解密
			StringBuffer buffer = new StringBuffer();
			int prev = 0;
			byte[] resultBytes = null;
			// Each full block is finished on its own, e.g. 250 bytes with maxSize 117 gives blocks
			// at 0 and 117, leaving prev at 234 for the last 16 bytes.
			for (prev = 0; prev + maxSize < msg.length; prev = prev + maxSize) {
				resultBytes = cipher.doFinal(msg, prev, maxSize);
				buffer.append((new String(Base64.encode(resultBytes,
						Base64.DEFAULT))) + "#");
			}
			// The tail is never empty and never longer than maxSize, because the loop exits once
			// prev + maxSize reaches msg.length while prev itself is still below it.
			resultBytes = cipher.doFinal(msg, prev, msg.length - prev);
			buffer.append(new String(Base64.encode(resultBytes, Base64.DEFAULT)));
			content = buffer.toString();
		}
		return content;
	}

}
