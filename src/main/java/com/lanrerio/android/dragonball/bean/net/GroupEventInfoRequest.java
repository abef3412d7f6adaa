/*
 * Builds a body holding only the url-encoded geventid pair, with no user id.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.utils.NetUtil;

/**
 * 桌子详情
 */
public class GroupEventInfoRequest implements IHttpRequest {

    private String geventid;

    public GroupEventInfoRequest(String geventid){
        this.geventid = geventid;
    }


    @Override
    public String getHttpContent() {
        return NetUtil.urlEncodeParameter("geventid", geventid);
    }
}
