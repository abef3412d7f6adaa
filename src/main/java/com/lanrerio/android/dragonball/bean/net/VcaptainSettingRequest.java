/*
 * Builds the form-encoded body for a team request naming one user and one team. The logged-in
 * user's id is sent as a top-level userid field. The constructor's user and team are packed into a
 * JSON string sent as the params field.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class VcaptainSettingRequest implements IHttpRequest {
    private String teamid;
    private String userid;

    /**
     * @param teamid 团队id
     * @param userid 用户id
     */
    public VcaptainSettingRequest(String teamid, String userid) {
        this.teamid = teamid;
        this.userid = userid;
    }

    /**
     * Produces a JSON object holding the keys userid and teamid. A null argument leaves its key
     * out. On JSONException the partly filled object is still serialized.
     */
    private String getParameter() {
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userid);
            json.put("teamid", teamid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        // The outer userid is the current user from UserManager, not the constructor's userid. The
        // two pairs are joined as userid=…&params=….
        sb.append(NetUtil.urlEncodeParameter("userid", UserManager.getInstance()
                        .getUserId())).append("&")
        .append(NetUtil.urlEncodeParameter("params", getParameter()));
        return sb.toString();
    }
}
