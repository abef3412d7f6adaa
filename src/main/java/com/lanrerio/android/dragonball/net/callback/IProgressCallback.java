/*
 * Reports progress against a total for a request identified by code and object.
 */
package com.lanrerio.android.dragonball.net.callback;

public interface IProgressCallback {

	public void onProgress(int requestCode, Object requestObj, long progress, long total);
	
}
