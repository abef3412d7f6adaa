/*
 * One step of a response chain: gets the previous step's output and returns the next step's input.
 */
package com.lanrerio.android.dragonball.net.filter;

import com.lanrerio.android.dragonball.net.session.ISession;

public interface IConnectionFilter
{
    Object doFilter(int command, Object arg, ISession session, Object recevicedObject) throws Exception;
}
