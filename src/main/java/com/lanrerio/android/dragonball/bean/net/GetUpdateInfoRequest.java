/*
 * Builds the update-check body from an int version code, which is sent as decimal text under
 * vcode, followed by a params pair.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.utils.NetUtil;

public class GetUpdateInfoRequest implements IHttpRequest {


    private String vnum;
    private String channel;

    /**
     * The version code becomes decimal text, so 12 becomes "12".
     */
    public GetUpdateInfoRequest(int vcode) {
        vnum = String.valueOf(vcode);
    }

    public void setChannel(String channel) {
    }

    private String getParameter() {
        return "";
    }

    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        sb.append(NetUtil.urlEncodeParameter("vcode", vnum))
                .append("&")
                .append(NetUtil.urlEncodeParameter("params", getParameter()));
        return sb.toString();
    }


}
