/*
 * Runs one HTTP request described by an HttpConnectionParameter. connect builds a GET or POST,
 * adds the headers and executes it on a client created lazily. On 200 or 206 it feeds the body
 * stream through each filter in turn, and the final object goes to the callback and into the
 * returned ConnectionResponse. The client is kept between calls until close releases it.
 */
package com.lanrerio.android.dragonball.net.connection;

import com.lanrerio.android.dragonball.net.callback.ConnectionResponse;
import com.lanrerio.android.dragonball.net.callback.IConnectionCallback;
import com.lanrerio.android.dragonball.net.filter.ConnectionFilterChain;
import com.lanrerio.android.dragonball.net.filter.IConnectionFilter;
import com.lanrerio.android.dragonball.net.parameter.HttpConnectionParameter;
import com.lanrerio.android.dragonball.net.parameter.IConnectionParameter;
import com.lanrerio.android.dragonball.net.session.HttpSession;
import com.lanrerio.android.dragonball.net.session.ISession;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class DefaultHttpConnection implements IURLConnection {

	private static final String TAG = DefaultHttpConnection.class
			.getSimpleName();

	/**
	 * Created on the first connect and reused after that. close resets it to null, so the next
	 * connect creates a new one.
	 */
	private AndroidHttpClient client;

	@Override
	public HttpConnectionParameter getParameter() {
		// Returns a new empty parameter for the caller to fill in and pass back to connect.
		return new HttpConnectionParameter();
	}

	@Override
	public ConnectionResponse connect(final int requestCode,
			final Object requestObject, IConnectionParameter parameter,
			final ConnectionFilterChain filters, final IConnectionCallback callback) {
		if (!(parameter instanceof HttpConnectionParameter)
				|| !parameter.isValidParameter()) {
			try {
				throw new IllegalArgumentException();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		HttpConnectionParameter parm = (HttpConnectionParameter) parameter;
		if (client == null) {
			client = AndroidHttpClient.newInstance("");
		}

		// obj stays null for any status other than 200 or 206, so the callback gets the code with
		// no body.
		int responseCode = 0;
		Object obj = null;
		try {
			HttpUriRequest request = getHttpUriRequest(parm);
			// Request headers
			if (parm.headParameter != null) {
				for (Map.Entry<String, String> entry : parm.headParameter
						.entrySet()) {
					request.addHeader(entry.getKey(), entry.getValue());
				}
			}
			HttpResponse response = client.execute(request);
			responseCode = response.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == responseCode
					|| HttpStatus.SC_PARTIAL_CONTENT == responseCode) {
				obj = response.getEntity().getContent();
				if (filters != null) {
					try {
						// If any filter throws, the partial result is discarded and obj becomes
						// null, while the status code is still reported.
						filters.init();
						ISession session = new HttpSession(parm.uri, response);
						// Each filter receives the previous filter's output
						while (filters.hasNext()) {
							IConnectionFilter filter = filters.next();
							obj = filter.doFilter(requestCode, requestObject,
									session, obj);
						}
					} catch (Exception e) {
						obj = null;
						e.printStackTrace();
					}
				}
			}
			if (callback != null) {
				callback.handleNetInput(requestCode, requestObject,
						responseCode, obj);
			}
			return new ConnectionResponse(requestCode, requestObject,
					responseCode, obj);
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException from building or executing the request reports -3 in place of a
			// status code, and the callback is not called in that case.
			return new ConnectionResponse(requestCode, requestObject,
					-3, null);
		}
	}

	private HttpUriRequest getHttpUriRequest(final HttpConnectionParameter param)
			throws IOException {
		HttpUriRequest request = null;
		// The method name is matched case-insensitively. Anything other than get or post,
		// including null, falls back to GET.
		if ("get".equalsIgnoreCase(param.method)) {
			request = new HttpGet(param.uri);
		} else if ("post".equalsIgnoreCase(param.method)) {
			request = new HttpPost(param.uri);
			if (param.entity != null) {
				((HttpPost) request).setEntity(param.entity);
			}
		} else {
			request = new HttpGet(param.uri);
		}
		return request;
	}

	@Override
	public void close() {
		if (client != null) {
			client.close();
			client = null;
		}
	}

}
