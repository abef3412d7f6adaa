/*
 * Downloads a URL into a file on a background thread through ConnectionProxy.httpGetFile,
 * optionally resuming. On the main thread it calls onException(0, null, 0) on failure or onSuccess
 * with the File on success.
 */
package com.lanrerio.android.dragonball.thread;

import android.os.AsyncTask;

import com.lanrerio.android.dragonball.net.proxy.ConnectionProxy;

import java.io.File;

public class DownloadFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
    
    @SuppressWarnings("unused")
    private static final String TAG = "DownloadFileAsyncTask";
    
	private String url;
	private String filePath;
	private boolean resume;
	private ConnectionListener listener;
	
	public DownloadFileAsyncTask(String url, String filePath, boolean resume, ConnectionListener listener){
		this.filePath = filePath;
		this.url = url;
		this.resume = resume;
		this.listener = listener;
	}
	
	
	protected Boolean doInBackground(Void... params) {
		return ConnectionProxy.httpGetFile(url, filePath, null, resume);
	}
	
	protected void onPostExecute(Boolean result) {
		if (null != listener) {
            // A false result carries no status code, so 0 is passed.
            if (!result) {
                listener.onException(0, null, 0);
            } else {
                listener.onSuccess(0, null, new File(filePath));
            }
        }
	}
}
