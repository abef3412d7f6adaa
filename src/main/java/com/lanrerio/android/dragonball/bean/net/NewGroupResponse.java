/*
 * Reply to group creation that carries the new group's id.
 */
package com.lanrerio.android.dragonball.bean.net;

public class NewGroupResponse  extends DBHttpResponse {
    public String groupid;
}
