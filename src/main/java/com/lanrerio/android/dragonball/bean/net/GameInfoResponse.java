/*
 * Game detail response: the GameInfo record plus the list of players in that game.
 */
package com.lanrerio.android.dragonball.bean.net;

import java.util.List;

public class GameInfoResponse extends DBHttpResponse{

    /**
     * 球局模块
     */
    public GameInfo detail;
    /**
     * 参与人模块
     */
    public List<Player> player;

    /**
     * Non-static inner class; each player holds only name, id and photo.
     */
    public class Player {
        public String uname;
        public String userid;
        public String photo;
    }

}
