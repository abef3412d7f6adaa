/*
 * Uploads a multipart bitmap request on a background thread through
 * ConnectionProxy.httpUpdateData, asking for a MultipartBitmapResponse body. It then reports to
 * the ConnectionListener on the main thread. requestCode and requestObj go both to the proxy call
 * and back to the listener.
 */
package com.lanrerio.android.dragonball.thread;

import android.os.AsyncTask;

import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.MultipartBitmapRequest;
import com.lanrerio.android.dragonball.bean.net.MultipartBitmapResponse;
import com.lanrerio.android.dragonball.net.callback.ConnectionResponse;
import com.lanrerio.android.dragonball.net.proxy.ConnectionProxy;

public class UpdateDataAsyncTask extends AsyncTask<Void, Void, ConnectionResponse> {

	private MultipartBitmapRequest request;
	private String url;
	private int requestCode;
	private Object requestObj;
	
	private ConnectionListener listener;
	
	/**
	 * This form uses request code 0 and a null request object.
	 */
	public UpdateDataAsyncTask(String url, MultipartBitmapRequest requet, ConnectionListener listener){
		this(0, null, url, requet, listener);
	}
	
	public UpdateDataAsyncTask(int requestCode, Object requestObj, String url, MultipartBitmapRequest request, ConnectionListener listener){
		this.request = request;
		this.url = url;
		this.requestCode = requestCode;
		this.requestObj = requestObj;
		this.listener = listener;
	}
	
	@Override
	protected ConnectionResponse doInBackground(Void... params) {
		// The response class tells the proxy how to parse the body; onPostExecute still checks
		// that the result is a DBHttpResponse.
		ConnectionResponse response = ConnectionProxy.httpUpdateData(requestCode, requestObj, url, request, MultipartBitmapResponse.class);
		return response;
	}
	
	/**
	 * Non-200 status, or a missing or unparsed body, goes to onException with the status code. Otherwise result "S" goes to onSuccess
	 * with the parsed body, and any other result goes to onError.
	 */
	protected void onPostExecute(ConnectionResponse response) {
		if (null != listener) {
            // A null body fails the instanceof test, so it takes this branch and never reaches the
            // cast.
            if (response.getResponseCode() != 200 || !(response.getRecevicedObject() instanceof DBHttpResponse)) {
                listener.onException(requestCode, requestObj, response.getResponseCode());
            } else {
            	DBHttpResponse res = (DBHttpResponse) response.getRecevicedObject();
                // "S".equals also sends a null result to onError instead of throwing.
                if ("S".equals(res.result)) {
                    listener.onSuccess(requestCode, requestObj, response.getRecevicedObject());
                } else {
                	listener.onError(requestCode, requestObj, res);
                }
            }
        }
	}
}
