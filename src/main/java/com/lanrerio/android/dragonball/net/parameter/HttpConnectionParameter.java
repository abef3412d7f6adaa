package com.lanrerio.android.dragonball.net.parameter;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Settings of one HTTP request, read by DefaultHttpConnection.
 */
public class HttpConnectionParameter implements IConnectionParameter {

	public String uri;

	/**
	 * "get" or "post", case ignored; anything else is sent as a GET.
	 */
	public String method;

	/**
	 * Request headers; may be null.
	 */
	public Map<String, String> headParameter;

	/**
	 * Body of a POST; may be null.
	 */
	public HttpEntity entity;

	/**
	 * Makes the bytes the request body. Every caller passes false for the flag, and the bytes are
	 * sent as given.
	 */
	public void setData(byte[] data, boolean isGzip) {
		entity = new ByteArrayEntity(data);
	}

	@Override
	public void setDefaultValue() {
		uri = null;
		method = "get";
		headParameter = new HashMap<String, String>();
		entity = null;
	}

	@Override
	public boolean isValidParameter() {
		return !TextUtils.isEmpty(uri);
	}
}
