/*
 * Sends one HTTP request through ConnectionProxy.httpRequest with the given adapter on a
 * background thread. On the main thread it sorts the response into the three ConnectionListener
 * callbacks, echoing requestCode and requestObj so callers can tell requests apart.
 */
package com.lanrerio.android.dragonball.thread;

import android.os.AsyncTask;

import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.net.callback.ConnectionResponse;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.ConnectionProxy;

public class NetAsyncTask extends AsyncTask<Void, Void, ConnectionResponse> {

	private AbsConnectionAdapter adapter;
	private String url;
	private int requestCode;
	private Object requestObj;
	
	private ConnectionListener listener;
	
	public NetAsyncTask(String url, AbsConnectionAdapter adapter, ConnectionListener listener){
		// This form tags the callbacks with code 0 and a null request object.
		this(0, null, url, adapter, listener);
	}
	
	public NetAsyncTask(int requestCode, Object requestObj, String url, AbsConnectionAdapter adapter, ConnectionListener listener){
		this.adapter = adapter;
		this.url = url;
		this.requestCode = requestCode;
		this.requestObj = requestObj;
		this.listener = listener;
	}
	
	@Override
	protected ConnectionResponse doInBackground(Void... params) {
		ConnectionResponse response = ConnectionProxy.httpRequest(0, null, url, adapter, false);
		return response;
	}
	
	protected void onPostExecute(ConnectionResponse response) {
		if (null != listener) {
            // Any status other than 200 goes to onException before the body is examined.
            if (response.getResponseCode() != 200) {
                listener.onException(requestCode, requestObj, response.getResponseCode());
            } else {
            	// A 200 whose body is not a DBHttpResponse, including a null body, still goes to
            	// onException, with status 200.
            	if (!(response.getRecevicedObject() instanceof DBHttpResponse)) {
            		listener.onException(requestCode, requestObj, response.getResponseCode());
                } else {
                	DBHttpResponse res = (DBHttpResponse) response.getRecevicedObject();
                    // Only a result of exactly "S" counts as success; writing "S".equals sends a
                    // null result to onError instead of throwing.
                    if ("S".equals(res.result)) {
                        listener.onSuccess(requestCode, requestObj, response.getRecevicedObject());
                    } else {
                        listener.onError(requestCode, requestObj, res);
                    }
                }
            }
        }
	}

}
