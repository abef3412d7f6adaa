package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.build.UnProguardable;

/**
 * Picture entry of an event: its address and its caption text.
 */
public class EventPic implements UnProguardable {
    public String picaddr;
    public String picintro;
}
