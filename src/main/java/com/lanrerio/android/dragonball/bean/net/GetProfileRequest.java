/*
 * Builds the body for fetching a contact's profile. The contact id and, when present, the
 * signed-in user id are put into one JSON object, which is sent as the single params pair.
 */
package com.lanrerio.android.dragonball.bean.net;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取用户详细信息：
 */

public class GetProfileRequest implements IHttpRequest{
    private String uid;
    /**
     * Captured once in the constructor, so a sign-in or sign-out after construction is not
     * reflected in the body.
     */
    private String userId;

    public GetProfileRequest(String uid){
        this.uid = uid;
        // Reads the current user id at construction time rather than when the body is sent.
        userId = UserManager.getInstance().getUserId();
    }

    @Override
    public String getHttpContent() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null uid is dropped by JSONObject.put, leaving params without contactsid.
            jsonObject.put("contactsid", uid);
            // The userid key appears only for a non-empty id, so an anonymous request sends
            // contactsid alone.
            if(!TextUtils.isEmpty(userId)) {
                jsonObject.put("userid", userId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(NetUtil.urlEncodeParameter("params", jsonObject.toString()));
        return sb.toString();
    }
}
