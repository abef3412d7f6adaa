package com.lanrerio.android.dragonball.net.filter;

import com.lanrerio.android.dragonball.net.session.ISession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads a stream to its end and decodes it with the given charset; anything other than an
 * InputStream passes through unchanged.
 */
public class ConnectionToStringFilter implements IConnectionFilter {

	private String charset;

	/**
	 * Read buffer size in bytes; 0 or less takes the default.
	 */
	private int bufferSize;

	public ConnectionToStringFilter(String charset, int bufferSize) {
		this.charset = charset;
		this.bufferSize = bufferSize > 0 ? bufferSize : 4096;
	}

	@Override
	public Object doFilter(int command, Object arg, ISession session,
			Object recevicedObject) throws Exception {
		if (recevicedObject instanceof InputStream) {
			InputStream is = (InputStream) recevicedObject;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[bufferSize];
			int len;
			try {
				while ((len = is.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				is.close();
			}
			// Decoded as a whole, so a character split across two reads stays intact.
			return new String(out.toByteArray(), charset);
		}
		return recevicedObject;
	}
}
