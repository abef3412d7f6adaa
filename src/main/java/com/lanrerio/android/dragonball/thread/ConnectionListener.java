/*
 * Callbacks the async tasks use on the main thread: success with the parsed object, a server error
 * body, or a status code.
 */
package com.lanrerio.android.dragonball.thread;

import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;

public interface ConnectionListener {
	
	void onSuccess(int requestCode, Object requestObj, Object receivedObject);
	
	void onError(int requestCode, Object requestObj, DBHttpResponse response);
	
	void onException(int requestCode, Object requestObj, int statusCode);
}
