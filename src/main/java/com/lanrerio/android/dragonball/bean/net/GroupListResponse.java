/*
 * Group list response whose rows are MultiChatInfo entries.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.bean.MultiChatInfo;

import java.util.List;

public class GroupListResponse extends DBHttpResponse {

    public List<MultiChatInfo> rows;

}
