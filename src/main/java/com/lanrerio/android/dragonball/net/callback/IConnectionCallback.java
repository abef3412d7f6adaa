/*
 * Receives a request's outcome, echoing the caller's request code and object.
 */
package com.lanrerio.android.dragonball.net.callback;

public interface IConnectionCallback {

	public void handleNetInput(int requestCode, Object requestObj,
			int responseCode, Object responseObj);

}
