/*
 * Saves an HTTP response body stream to a file, appending when a resume is still valid, and
 * reports bytes written against the expected total to the progress callback. Any received object
 * that isn't an InputStream is returned unchanged, so the filter can sit anywhere in a chain.
 */
package com.lanrerio.android.dragonball.net.filter;

import com.lanrerio.android.dragonball.net.callback.IProgressCallback;
import com.lanrerio.android.dragonball.net.session.HttpSession;
import com.lanrerio.android.dragonball.net.session.ISession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 描述：文件下载时回调进度
 */

public class ConnectionDownloadFileFilter implements IConnectionFilter{

    /**
     * Target file; its parent directories are created when the file doesn't exist yet.
     */
    private String filePath;
    private IProgressCallback progressCallback;
    /**
     * Decides append versus overwrite; doFilter sets it to false on a 200 reply, and that change
     * stays on this instance.
     */
    private boolean isResume;

    public ConnectionDownloadFileFilter(String filePath, IProgressCallback progressCallback, boolean isResume){

        this.filePath = filePath;
        this.progressCallback = progressCallback;
        this.isResume = isResume;

    }

    @Override
    public Object doFilter(int command, Object arg, ISession session,
                           Object recevicedObject) throws Exception {
        if (recevicedObject instanceof InputStream) {
            InputStream is = (InputStream) recevicedObject;
            File fileOut = new File(filePath);

            if (!fileOut.exists()) {
                fileOut.getParentFile().mkdirs();
            }

            int len = 0;
            long progress = 0;
            long maxlength = 0;

            // A server that ignores the Range header answers 200 with the whole file, which then
            // replaces what is on disk instead of following it.
            if (session instanceof HttpSession && ((HttpSession) session).statusCode == 200) {
                isResume = false;
            }

            if (isResume) {
                // Resuming starts the count at the bytes already on disk: 1000 on disk plus a
                // Content-Length of 500 reports 1000 of 1500.
                progress = fileOut.length();
                maxlength += progress;
            }

            if (session instanceof HttpSession) {
                maxlength += ((HttpSession)session).contentLength;
            }

            if(progressCallback != null){
                // One report before any read, so the callback sees the starting offset even when
                // the body is empty.
                progressCallback.onProgress(command, arg, progress, maxlength);
            }

            FileOutputStream out = null;
            try {

                // With append false the stream truncates the file, so a fresh download never mixes
                // with old bytes.
                out = new FileOutputStream(fileOut, isResume);
                byte[] buf = new byte[1024 * 4];

                while ((len = is.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    progress += len;

                    if(progressCallback != null){
                        progressCallback.onProgress(command, arg, progress, maxlength);
                    }
                }
                // The File is returned only once the stream reaches end of input; an exception
                // while reading or writing is printed and gives null instead.
                return fileOut;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    // Closed in finally so the file handle is released on both the success and the
                    // failure path.
                    out.close();
                }
            }

            return null;
        }

        return recevicedObject;
    }

}
