package com.lanrerio.android.dragonball.bean.net;

import java.util.List;

/**
 * 活动详情
 */
public class GroupEventInfoResponse extends DBHttpResponse {
    /**
     * 桌子详情
     */
    public GroupEventInfo detail;

    /**
     * 成员
     */
    public List<User> users;

}
