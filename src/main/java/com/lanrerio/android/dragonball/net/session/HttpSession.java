package com.lanrerio.android.dragonball.net.session;

import org.apache.http.HttpResponse;

/**
 * Context of one HTTP response, handed to every filter of the chain.
 */
public class HttpSession implements ISession {

	public String uri;

	/**
	 * Length of the response body in bytes, or -1 when the server did not send it.
	 */
	public long contentLength;

	public HttpSession(String uri, HttpResponse response) {
		this.uri = uri;
		this.contentLength = response.getEntity().getContentLength();
	}
}
