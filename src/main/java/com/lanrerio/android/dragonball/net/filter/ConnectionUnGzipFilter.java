/*
 * Wraps a received InputStream in a GZIPInputStream so later filters read decompressed bytes;
 * other objects pass through.
 */
package com.lanrerio.android.dragonball.net.filter;

import com.lanrerio.android.dragonball.net.session.ISession;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class ConnectionUnGzipFilter implements IConnectionFilter
{
    @Override
    public Object doFilter(int command, Object arg, ISession session, Object recevicedObject)
			throws IOException
    {
        if (recevicedObject instanceof InputStream)
        {
            InputStream responsePayLoad = (InputStream) recevicedObject;
            // The constructor reads the gzip header at once, so a non-gzip body throws IOException
            // here.
            recevicedObject = new GZIPInputStream(responsePayLoad);
        }
        
        return recevicedObject;
    }
    
}
