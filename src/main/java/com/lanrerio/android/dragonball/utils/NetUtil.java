package com.lanrerio.android.dragonball.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanrerio.android.dragonball.DragonBallApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NetUtil {

    /**
     * Returns name=value for a form body, with the value URL-encoded as UTF-8. A null value is
     * sent as an empty one.
     */
    public static String urlEncodeParameter(String name, String value) {
        if (value == null) {
            value = "";
        }
        try {
            return name + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same check as DefaultGetUpdateInfoStrategy's: an active network that is connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) DragonBallApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                return true;
            }
        }
        return false;
    }
}
