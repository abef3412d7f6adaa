/*
 * Builds the form body that creates a game. The GameInfo given to the constructor is read only
 * when getHttpContent runs, so edits made to it after construction still reach the request. Its
 * fields are copied into a JSON object, and that object goes out as the params pair after the
 * current user's id.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *建桌
 */
public class CreateGameRequest implements IHttpRequest {
    /**
     * Kept by reference and read on each getHttpContent call; a null GameInfo makes getParameter
     * throw NullPointerException.
     */
    private GameInfo gameInfo;

    public CreateGameRequest(GameInfo info) {
        this.gameInfo = info;
    }

    /**
     * Sends ten GameInfo fields; anum, photo, ctype, cname, ballid and userid are never copied.
     * JSONObject.put drops a key whose value is null, so unset String fields are left out rather
     * than sent as null.
     */
    private String getParameter() {
        JSONObject json = new JSONObject();
        try {
            json.put("cid", gameInfo.cid);
            json.put("bdate", gameInfo.bdate);
            json.put("btime", gameInfo.btime);
            json.put("pnum", gameInfo.pnum);
            json.put("fee", gameInfo.fee);
            json.put("feecon", gameInfo.feecon);
            json.put("feetype", gameInfo.feetype);
            json.put("brule", gameInfo.brule);
            json.put("breq", gameInfo.breq);
            json.put("bintro", gameInfo.bintro);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        // The userid pair comes first, then an & and the params pair; the user id is looked up
        // when this runs, not when the request is built.
        sb.append(NetUtil.urlEncodeParameter("userid", UserManager.getInstance().getUserId()))
                .append("&")
                .append(NetUtil.urlEncodeParameter("params", getParameter()));
        return sb.toString();
    }
}
