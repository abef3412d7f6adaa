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

	/**
	 * The response's HTTP status: 206 for the part a Range asked for, 200 for the whole body.
	 */
	public int statusCode;

	public HttpSession(String uri, HttpResponse response) {
		this.uri = uri;
		this.contentLength = response.getEntity().getContentLength();
		this.statusCode = response.getStatusLine().getStatusCode();
	}
}
