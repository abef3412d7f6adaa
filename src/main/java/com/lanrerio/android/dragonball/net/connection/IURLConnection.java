/*
 * Describes a connection that supplies its own parameter object and runs a request through a
 * filter chain, reporting to an optional callback. The object returned by getParameter is the one
 * connect expects back; close releases the connection's resources.
 */
package com.lanrerio.android.dragonball.net.connection;

import com.lanrerio.android.dragonball.net.callback.ConnectionResponse;
import com.lanrerio.android.dragonball.net.callback.IConnectionCallback;
import com.lanrerio.android.dragonball.net.filter.ConnectionFilterChain;
import com.lanrerio.android.dragonball.net.parameter.IConnectionParameter;

import java.io.IOException;

public interface IURLConnection {
	public IConnectionParameter getParameter();

	public ConnectionResponse connect(int requestCode, Object requestObject,
			IConnectionParameter parameter, ConnectionFilterChain filterChain,
			IConnectionCallback callback) throws IllegalArgumentException, IOException;
	
	public void close() ;
}
