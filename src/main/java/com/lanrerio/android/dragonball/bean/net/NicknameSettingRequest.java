/*
 * Builds a body that sets a nickname for another user. It sends the current user's id, the other
 * user's id as contactsid, and the nickname, in that order.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

public class NicknameSettingRequest implements IHttpRequest {
    private String userId;
    private String oppositeId;
    private String nickname;
    
    /**
     * The nickname comes first and the other user's id second. The current user id is fixed at
     * construction.
     */
    public NicknameSettingRequest(String nickname, String oppositeId) {
        this.nickname = nickname;
        this.oppositeId = oppositeId;
        this.userId = UserManager.getInstance().getUserId();
    }
    
    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        sb.append(NetUtil.urlEncodeParameter("userid", userId))
            .append("&")
            .append(NetUtil.urlEncodeParameter("contactsid", oppositeId))
            .append("&")
            .append(NetUtil.urlEncodeParameter("nickname", nickname));
        return sb.toString();
    }

}
