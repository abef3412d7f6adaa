/*
 * Builds a request body that names a group and, when one is known, a user. The one-argument
 * constructor takes the user from UserManager's current user id at construction time.
 */
package com.lanrerio.android.dragonball.bean.net;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

public class MultichatRequest implements IHttpRequest {

    private String groupid;
    private String userid;
    
    
    public MultichatRequest(String groupid, String userid){
        this.groupid = groupid;
        this.userid = userid;
    }
    
    /**
     * The user id is captured here once, so a later change of the logged-in user does not affect
     * this request.
     */
    public MultichatRequest(String groupid){
        this.groupid = groupid;
        this.userid = UserManager.getInstance().getUserId();
    }

    @Override
    public String getHttpContent() {

        StringBuilder sb = new StringBuilder();
        sb.append(NetUtil.urlEncodeParameter("groupid", groupid));
        // A null or empty user id drops the userid pair and its ampersand, which leaves only the
        // groupid pair in the body.
        if (!TextUtils.isEmpty(userid)) {
            sb.append("&").append(NetUtil.urlEncodeParameter("userid", userid));
        }
        return sb.toString();
    }
}
