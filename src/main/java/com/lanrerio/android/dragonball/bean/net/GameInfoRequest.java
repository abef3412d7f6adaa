/*
 * Builds the body for one game's details from the signed-in user id and the ballid given to the
 * constructor.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

public class GameInfoRequest implements IHttpRequest{

    private String ballId;
    
    public GameInfoRequest(String ballId) {
        this.ballId = ballId;
    }

    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        // The user id is read when the body is built; a null ballId is passed straight to the
        // encoder.
        sb.append(NetUtil.urlEncodeParameter("userid", UserManager.getInstance().getUserId()))
          .append("&")
          .append(NetUtil.urlEncodeParameter("ballid", ballId));
        return sb.toString();
    }
}
