/*
 * Empty interface with no methods, so it places no requirement on implementers.
 */
package com.lanrerio.android.dragonball.net.session;

public interface ISession {
}
