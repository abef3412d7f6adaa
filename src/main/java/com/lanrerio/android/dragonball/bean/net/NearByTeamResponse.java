/*
 * Nearby-teams reply with a page of team rows. Each row has an id, a name, a member count, a
 * distance as text, a picture, an intro, a region, captain and vice-captain ids, and a slogan.
 */
package com.lanrerio.android.dragonball.bean.net;

import java.util.List;

public class NearByTeamResponse extends DBHttpResponse {
    public class NearByTeamInfo {
        public String teamid; // 队伍groupid
        public String tname; // 群组名称
        public int anum; // 队员数
        public String distance; // 距离
        public String picaddr; // 队图像
        public String tintro; // 说明
        public String taddr; // 队所在地区
        public String tcapt; // 队长ID
        public String vcapt; // 副队长ID
        public String slogan;
    }

    public List<NearByTeamInfo> rows;
}
