package com.baidu.mapapi.navi;

/**
 * Stand-in for the Baidu navigation SDK's BaiduMapAppNotSupportNaviException.
 */
public class BaiduMapAppNotSupportNaviException extends Exception {
	public BaiduMapAppNotSupportNaviException(String message) {
		super(message);
	}
}
