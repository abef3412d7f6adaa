/*
 * Reply to team creation that carries the id of the new team.
 */
package com.lanrerio.android.dragonball.bean.net;

public class NewTeamResponse extends DBHttpResponse {
    public String teamid; // 新创建的
}
