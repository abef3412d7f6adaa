/*
 * Tracks named HandlerThreads in a static map, so a caller can start a looper thread, post work
 * through the returned Handler and later quit it by name.
 */
package com.lanrerio.android.dragonball.thread;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;

public class ThreadManager {
  
    private static final HashMap<String, HandlerThread> threadMap = new HashMap<String, HandlerThread>();
    
    public static synchronized Handler startHandlerThread(String threadName, Handler.Callback callback) {
        // A name already in use yields null, not a second Handler, so callers must check the
        // result.
        if (threadMap.containsKey(threadName)) {
            return null;
        }
        
        HandlerThread handlerThread = new HandlerThread(threadName);
        // Must start before getLooper, which waits for the looper and returns null for an
        // unstarted thread.
        handlerThread.start();
        threadMap.put(threadName, handlerThread);
        
        Handler h = new Handler(handlerThread.getLooper(), callback);
        return h;
    }
    
    public static synchronized void stopHandlerThread(String threadName) {
        // Unknown names are ignored; quit drops messages still queued.
        HandlerThread handlerThread = threadMap.remove(threadName);
        if (null != handlerThread) {
            handlerThread.quit();
        }
    }
}
