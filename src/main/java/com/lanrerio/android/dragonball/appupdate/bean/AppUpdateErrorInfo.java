/*
 * Plain holder pairing a numeric error code with its description text.
 */
package com.lanrerio.android.dragonball.appupdate.bean;

public class AppUpdateErrorInfo {
	
	/**
	 * 错误码
	 */
	public int	code;
	
	/**
	 * 错误描述
	 */
	public String	msg;
	
}
