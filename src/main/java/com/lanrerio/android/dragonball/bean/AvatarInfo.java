/*
 * Holds one user avatar; compareTo sorts avatars by ascending order, for example order 1 before
 * order 3.
 */
package com.lanrerio.android.dragonball.bean;

import android.net.Uri;

/**
 * 用户头像
 */
public class AvatarInfo implements Comparable<AvatarInfo> {
    public String path;//服务器路径
    public int order;//显示顺序
    public Uri local;//本地临时存放路径
    public String userid;//用户id

    @Override
    public int compareTo(AvatarInfo another) {
        return order - another.order;
    }
}
