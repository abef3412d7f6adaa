/*
 * Builds a body from the signed-in user id and a geventid as two plain pairs, with no params JSON.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

public class GroupEventRequest implements IHttpRequest {
    private String geventid;

    public GroupEventRequest(String geventid) {
        this.geventid = geventid;
    }


    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        sb.append(NetUtil.urlEncodeParameter("userid", UserManager.getInstance().getUserId()))
                .append("&")
                .append(NetUtil.urlEncodeParameter("geventid", geventid));
        return sb.toString();
    }
}
