/*
 * Builds the paged list of events for one group. The group id and page from the constructor go
 * into the params JSON, which follows the signed-in user's id in the body.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 桌子活动列表
 */
public class GroupEventListRequest implements IHttpRequest {
    /**
     * The default of 1 is always replaced by the constructor's page argument.
     */
    private int page = 1;
    private String groupid;

    public GroupEventListRequest(String groupid, int page){
        this.groupid = groupid;
        this.page = page;
    }

    private String getParameter() {
        JSONObject json = new JSONObject();
        try {
            // The group id goes out under the key gtid; a null groupid drops the key.
            json.put("gtid", groupid);
            json.put("page", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        // The user id is read when the body is built.
        sb.append(NetUtil.urlEncodeParameter("userid", UserManager.getInstance().getUserId()))
                .append("&")
                .append(NetUtil.urlEncodeParameter("params", getParameter()));
        return sb.toString();
    }
}
