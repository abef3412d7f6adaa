/*
 * Location lookup response carrying a province id and province name.
 */
package com.lanrerio.android.dragonball.bean.net;

public class GetLocationResponse extends DBHttpResponse {

    public String provinceid;
    public String provincename;
}
