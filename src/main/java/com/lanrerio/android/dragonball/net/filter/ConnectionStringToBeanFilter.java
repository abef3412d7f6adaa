package com.lanrerio.android.dragonball.net.filter;

import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.session.ISession;

/**
 * Turns a response string into the adapter's bean; anything else passes through unchanged. Parse
 * errors are thrown to the caller.
 */
public class ConnectionStringToBeanFilter implements IConnectionFilter {

	private AbsConnectionAdapter adapter;

	public ConnectionStringToBeanFilter(AbsConnectionAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public Object doFilter(int command, Object arg, ISession session,
			Object recevicedObject) throws Exception {
		if (recevicedObject instanceof String) {
			return adapter.stringToBean((String) recevicedObject);
		}
		return recevicedObject;
	}
}
