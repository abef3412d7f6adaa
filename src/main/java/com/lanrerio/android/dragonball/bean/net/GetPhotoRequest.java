/*
 * Builds the body for fetching the album of the user whose id is given. A PhotoType enum value
 * chosen by the caller is mapped to the filetype code sent alongside that user id.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.utils.NetUtil;

/**
 *获取用户相册
 */

public class GetPhotoRequest implements IHttpRequest{
    /**
     * Wire code sent as filetype for PhotoType.PHOTOWALL.
     */
    public static final String PHOTO_TYPE_PHOTOWALL = "1";
    private String oppositeId;
    private String photoType;

    /**
     * PHOTOWALL is the only constant, so the switch below always sets photoType.
     */
    public enum PhotoType {
        PHOTOWALL,//相册
    }

    /**
     * oppositeId is the album owner and goes out under the key userid, not the signed-in user.
     */
    public GetPhotoRequest(String oppositeId, PhotoType type) {
        this.oppositeId = oppositeId;
        // Maps the enum to its wire code; a null type makes this switch throw
        // NullPointerException.
        switch (type){
            case PHOTOWALL:
                photoType = PHOTO_TYPE_PHOTOWALL;
                break;
            default:
                break;
        }

    }

    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        sb.append(NetUtil.urlEncodeParameter("userid", oppositeId))
                .append("&")
                .append(NetUtil.urlEncodeParameter("filetype", photoType));
        return sb.toString();
    }
}
