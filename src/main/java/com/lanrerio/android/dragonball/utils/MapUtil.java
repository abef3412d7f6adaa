/*
 * Opens map screens for a Location. It shows either a MapActivity view page or Baidu Map
 * navigation that starts from LocationServer's most recent fix. It falls back to the view page
 * when there is no fix or the Baidu Map app cannot navigate. isLocationValid screens raw
 * BDLocation results.
 */
package com.lanrerio.android.dragonball.utils;

import android.content.Context;
import android.content.Intent;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviPara;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.MapActivity;
import com.lanrerio.android.dragonball.bean.Location;
import com.lanrerio.android.dragonball.location.LocationServer;

public class MapUtil {

    public static final String BAIDU_LAT = "lnglat";

    public static final String GAODE_LAT = "gaodelnglat";

    /**
     * Passes the location under the "location" extra. If no activity resolves, the
     * no_available_app string is shown as a toast.
     */
    public static void startViewLoactionPage(Context context, Location location){

        Intent intent = new Intent(context, MapActivity.class);
        intent.putExtra("location", location);
        SystemUtil.startActivitySafely(context, intent, context.getString(R.string.no_available_app));
    }

    public static void startNavigationView(Context context, Location location){

        Location recentLocation = LocationServer.getInstance().getRecentLocation();

        // Without a recent fix there is no start point, so only the target is shown.
        if (recentLocation == null) {
            startViewLoactionPage(context,location);
        } else {
            LatLng startPt = new LatLng(recentLocation.getLatitude(),recentLocation.getLongitude());
            LatLng endPt = new LatLng(location.getLatitude(),location.getLongitude());
            NaviPara para = new NaviPara();
            para.startPoint = startPt;
            // These are fixed display labels for the route's start and end points.
            para.startName = "从这里开始";
            para.endPoint = endPt;
            para.endName = "到这里结束";
            try {
                BaiduMapNavigation.openBaiduMapNavi(para, context);
            } catch (BaiduMapAppNotSupportNaviException e) {
                startViewLoactionPage(context, location);
            }
        }
    }

    public static boolean isLocationValid(BDLocation location) {
        // Rejects null and any fix whose latitude plus longitude is within 1e-20 of zero, such as
        // (0, 0) and equally (10, -10).
        return location!=null && Math.abs(location.getLatitude()+location.getLongitude())>1e-20;
    }
}
