/*
 * Builds a form-encoded body of the phone number, password and SMS code as mobileNo, passwd and
 * smsCode, joined with "&" in that order; unlike most requests here it sends no user id.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.utils.NetUtil;

public class RegisteRequest implements IHttpRequest {
	private String phone;
	private String pwd;
	private String smsCode;
	public RegisteRequest(String phone, String pwd, String smsCode){
		this.phone = phone;
		this.pwd = pwd;
		this.smsCode = smsCode;
	}
	
	@Override
	public String getHttpContent() {
		StringBuilder builder = new StringBuilder();
		builder
			.append(NetUtil.urlEncodeParameter("mobileNo", phone)).append("&")
			.append(NetUtil.urlEncodeParameter("passwd", pwd)).append("&")
			.append(NetUtil.urlEncodeParameter("smsCode", smsCode));
		return builder.toString();
	}
}
