/*
 * Builds a room creation body from the current user id and the ids of the other users. They are
 * sent as a params pair whose JSON wraps each id in its own object.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewRoomRequest implements IHttpRequest {

    private String[] oppositeIds;

    public NewRoomRequest(String[] oppositeIds) {
        this.oppositeIds = oppositeIds;
    }

    /**
     * For ids a and b this produces {"users":[{"userid":"a"},{"userid":"b"}]}. An empty array
     * gives {"users":[]}, and the current user is not added to the list.
     */
    private String getParameter() {
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject subJson = null;
        try {
            // A null array throws NullPointerException here, and the JSONException handler does
            // not catch it.
            int length = oppositeIds.length;
            for (int i = 0; i < length; i++) {
                subJson = new JSONObject();
                subJson.put("userid", oppositeIds[i]);
                jsonArray.put(subJson);
            }
            json.put("users", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        sb.append(NetUtil.urlEncodeParameter("userid", UserManager.getInstance().getUserId()))
                .append("&").append(NetUtil.urlEncodeParameter("params", getParameter()));
        return sb.toString();
    }

}
