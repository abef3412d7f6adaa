/*
 * Builds a body holding only the current user's id, which is read from UserManager each time
 * getHttpContent runs.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

public class MyTeamListRequest implements IHttpRequest {

    @Override
    public String getHttpContent() {
        String userid = UserManager.getInstance().getUserId();
        String ret= "";
        ret += NetUtil.urlEncodeParameter("userid",userid);
        return ret;
    }

}
