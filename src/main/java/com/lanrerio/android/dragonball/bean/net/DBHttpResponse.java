/*
 * Base response fields result and msg, which the response classes here extend.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.build.UnProguardable;

/**
 * 网络请求的基类响应
 */
public class DBHttpResponse implements UnProguardable {
    public String result;
    public String msg;
}
