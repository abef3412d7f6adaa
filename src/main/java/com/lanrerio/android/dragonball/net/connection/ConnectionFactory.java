/*
 * Returns a new DefaultHttpConnection on each call; nothing is pooled.
 */
package com.lanrerio.android.dragonball.net.connection;

public class ConnectionFactory {
	public static DefaultHttpConnection openDefaultHttpConnection() {
		return new DefaultHttpConnection();
	}
}
