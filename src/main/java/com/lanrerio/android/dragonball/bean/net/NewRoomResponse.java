/*
 * Reply to room creation with the new room's group id and its name.
 */
package com.lanrerio.android.dragonball.bean.net;

public class NewRoomResponse extends DBHttpResponse {
    public String groupid; // 新创建的
    public String groupname;
}
