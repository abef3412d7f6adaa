/*
 * Builds the body for removing one user from a team. The signed-in user's id goes in the outer
 * userid pair, and the team id and target user go inside the params JSON.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除桌子人员
 */
public class DeleteTeamUserRequest implements IHttpRequest {

    private String teamid;
    /**
     * The user being removed, which is separate from the signed-in user id sent outside params.
     */
    private String userid;

    public DeleteTeamUserRequest(String teamid, String userid){
        this.teamid = teamid;
        this.userid = userid;
    }

    /**
     * Null teamid or userid values are dropped by JSONObject.put, so the key is absent from
     * params.
     */
    private String getParameter() {
        JSONObject json = new JSONObject();
        try {
            json.put("teamid", teamid);
            json.put("userid", userid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        // Two different userid values are sent: the signed-in user here and the target user inside
        // params.
        sb.append(NetUtil.urlEncodeParameter("userid", UserManager.getInstance().getUserId()))
                .append("&")
                .append(NetUtil.urlEncodeParameter("params", getParameter()));
        return sb.toString();
    }
}
