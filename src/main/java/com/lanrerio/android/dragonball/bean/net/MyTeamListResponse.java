/*
 * Holds the rows of a team-list reply. Each TeamInfo can be converted into a MultiChatInfo, so a
 * team can be handled through the same type as other chats.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.bean.MultiChatInfo;

import java.util.List;

public class MyTeamListResponse extends DBHttpResponse {
    public class TeamInfo {
        public String teamid; // 队伍groupid
        public String tname; // 群组名称
        public int tstate;
        public int anum; // 队员数
        public String picaddr; // 队图像
        public String tintro; // 说明
        public String taddr; // 队所在地区
        public String tcapt; // 队长ID
        public String vcapt; // 副队长ID
        public String slogan;

        /**
         * Copies team fields onto chat fields one by one. The captain becomes the owner userid,
         * and the member count becomes gnum.
         */
        public MultiChatInfo transTo() {
            MultiChatInfo info = new MultiChatInfo();
            info.groupid = this.teamid;
            info.gname = this.tname;
            info.gaddr = this.taddr;
            info.gintro = this.tintro;
            info.picaddr = this.picaddr;
            info.gnum = this.anum;
            info.gstate = this.tstate;
            info.userid = tcapt;
            // The vice-captain becomes the only admin entry. A null vcapt still gives a
            // one-element array that holds null.
            info.admins = new String[] { this.vcapt };
            info.slogan = slogan;
            // Every converted team gets the fixed gtype value 3.
            info.gtype = 3;
            return info;
        }
    }

    public List<TeamInfo> rows;
}
