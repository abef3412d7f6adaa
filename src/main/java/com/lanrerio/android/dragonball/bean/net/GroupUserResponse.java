/*
 * Group member list response whose rows are MultichatContact entries.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.bean.MultichatContact;

import java.util.List;

public class GroupUserResponse extends DBHttpResponse {

    public List<MultichatContact> rows;
}
