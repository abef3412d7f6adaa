/*
 * Builds the login request body from a phone number and a password. Each value is encoded by
 * NetUtil.urlEncodeParameter, mobileNo first and then passwd, and the two pairs are joined by an
 * ampersand.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.utils.NetUtil;

public class LogInRequest implements IHttpRequest {

    private String phone;
    private String pwd;
    
    public LogInRequest(String phone, String pwd) {
        this.phone = phone;
        this.pwd = pwd;
    }
    
    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        sb.append(NetUtil.urlEncodeParameter("mobileNo", phone))
            .append("&")
            .append(NetUtil.urlEncodeParameter("passwd", pwd));
        return sb.toString();
    }

}
