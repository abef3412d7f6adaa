/*
 * Builds the SMS verification-code request body from a phone number and a VerifyAction. The enum
 * is translated into the text sent to the server, and the body carries the mobileNo and action
 * fields.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.utils.NetUtil;

public class VerificationCodeRequest implements IHttpRequest {
    private static final String ACTION_NEW = "NEW";
    private static final String ACTION_UPDATE = "UPDATE";

    /**
     * 获得短信验证码的行为<br/>
     * <b>ACTION_NEW</b> - 新的手机号<br/>
     * <b>ACTION_UPDATE</b> - 已绑定的手机号
     */
    public enum VerifyAction {
        ACTION_NEW, ACTION_UPDATE
    }

    private String phone;
    private String action;

    /**
     * action must not be null, because a switch on a null enum throws NullPointerException.
     * ACTION_NEW becomes "NEW" and ACTION_UPDATE becomes "UPDATE".
     */
    public VerificationCodeRequest(String phoneNumber, VerifyAction action) {
        phone = phoneNumber;
        switch (action) {
        case ACTION_NEW:
            this.action = ACTION_NEW;
            break;
        case ACTION_UPDATE:
            this.action = ACTION_UPDATE;
            break;
        default:
            break;
        }
    }

    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        sb.append(NetUtil.urlEncodeParameter("mobileNo", phone)).append("&")
                .append(NetUtil.urlEncodeParameter("action", action));
        return sb.toString();
    }
}
