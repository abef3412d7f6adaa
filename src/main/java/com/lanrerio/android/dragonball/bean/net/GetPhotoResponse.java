/*
 * Photo list response whose rows are AvatarInfo entries.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.bean.AvatarInfo;

import java.util.List;

public class GetPhotoResponse extends DBHttpResponse{

    public List<AvatarInfo> rows;
}
