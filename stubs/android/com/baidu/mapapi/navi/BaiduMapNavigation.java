package com.baidu.mapapi.navi;

import android.content.Context;

/**
 * Stand-in for the Baidu navigation SDK's BaiduMapNavigation. It answers as on a phone without the
 * Baidu Map app: navigation is not supported.
 */
public class BaiduMapNavigation {
	public static void openBaiduMapNavi(NaviPara para, Context context)
			throws BaiduMapAppNotSupportNaviException {
		throw new BaiduMapAppNotSupportNaviException("Baidu Map app not installed");
	}
}
