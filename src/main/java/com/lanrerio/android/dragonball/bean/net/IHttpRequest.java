/*
 * Contract for each request type: getHttpContent returns the finished body string.
 */
package com.lanrerio.android.dragonball.bean.net;

public interface IHttpRequest {

    String getHttpContent();

}
