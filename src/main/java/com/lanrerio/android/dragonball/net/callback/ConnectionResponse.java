package com.lanrerio.android.dragonball.net.callback;

/**
 * Result of one request: the caller's request code and object, the status (an HTTP status or a
 * negative local error code) and the object produced by the filters, or null.
 */
public class ConnectionResponse {

	private final int requestCode;
	private final Object requestObject;
	private final int responseCode;
	private final Object recevicedObject;

	public ConnectionResponse(int requestCode, Object requestObject,
			int responseCode, Object recevicedObject) {
		this.requestCode = requestCode;
		this.requestObject = requestObject;
		this.responseCode = responseCode;
		this.recevicedObject = recevicedObject;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public Object getRecevicedObject() {
		return recevicedObject;
	}
}
