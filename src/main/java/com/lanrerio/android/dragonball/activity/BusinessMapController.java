/*
 * Drives a Baidu map for picking a place and reports the pick to a listener. Construction hides
 * zoom controls and wires the MapDialogView, the geocoder and map clicks. It then starts a
 * location client whose first callback stops it and, if the fix is valid, reverse-geocodes it as
 * the current location. A map tap, a POI tap or showCurrentLocation clears the previous pick and
 * requests an address. The geocoder's answer goes to showLocation, which draws the marker and
 * dialog, centres the map and records title, address and point. The dialog's confirm click hands
 * those three to OnPoiSelectedListener, and the owner calls onDestroy when done.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.Activity;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.Location;
import com.lanrerio.android.dragonball.customview.MapDialogView;
import com.lanrerio.android.dragonball.utils.MapUtil;

public class BusinessMapController implements View.OnClickListener{

    public static final int POI_TYPE = 1;

    public static final int INFO_TYPE = 2;

    private Activity mContext;

    private MapView mMapView;

    private BaiduMap mBaiduMap;

    private MapDialogView mMapDialog;

    private LocationClient mLocClient;

    private GeoCoder mGeoCoder;

    private OnPoiSelectedListener mPoiSelectedListener;

    /**
     * On a POI tap this holds the POI name while the reverse geocode runs, and the result reuses
     * it as the dialog title; a plain map tap leaves it empty.
     */
    private String mTitle;

    private String mAddress;

    /**
     * Point of the last shown pick. It is null after resetInfo until showLocation succeeds, and
     * that null is what onClick reports meanwhile.
     */
    private Location mSelectedLocation;

    /**
     * Last valid fix; null until one arrives, so showCurrentLocation does nothing before then.
     */
    private Location mCurrentLocation;

    private MyLocationListener myListener = new MyLocationListener();

    public BusinessMapController(Activity context, MapView mapView) {
        mContext = context;
        mMapView = mapView;
        init();
    }

    private void init() {
        mMapView.showZoomControls(false);

        mMapDialog = new MapDialogView(mContext);
        mMapDialog.setConfirmListener(this);

        mGeoCoder = GeoCoder.newInstance();
        mGeoCoder.setOnGetGeoCodeResultListener(mGeoCoderListener);

        mBaiduMap = mMapView.getMap();
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (latLng != null) {
                    resetInfo();
                    reverseGecode(latLng);
                }
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                if (mapPoi != null) {
                    resetInfo();
                    mTitle = mapPoi.getName();
                    reverseGecode(mapPoi.getPosition());
                }
                return false;
            }
        });

        // Started last, after the dialog, geocoder and map that a received fix will use are set
        // up.
        startLocation();
    }

    public void onDestroy() {
        // mMapView is nulled afterwards so a location callback arriving later returns early in
        // onReceiveLocation.
        if(mLocClient.isStarted()) {
            mLocClient.stop();
        }

        mMapView.onDestroy();
        mMapView = null;
    }

    public void setPoiSelectedListener(OnPoiSelectedListener listener) {
        mPoiSelectedListener = listener;
    }

    private void resetInfo() {
        // Cleared before each lookup, so a confirm click while the geocoder is busy reports empty
        // text and a null location rather than the previous pick.
        mTitle = "";
        mAddress = "";
        mSelectedLocation = null;
    }

    private void reverseGecode(LatLng ll) {
        mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption()
                .location(ll));
    }

    public void showCurrentLocation() {
        if (mCurrentLocation != null) {
            resetInfo();
            reverseGecode(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
        }
    }

    private void showLocation(LatLng pt, String title, String address) {
        try{
            // Clearing first leaves a single marker on the map.
            mBaiduMap.clear();
            mBaiduMap.addOverlay(new MarkerOptions().position(pt).icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_map_location)));
            mMapDialog.setData(title, address);
            InfoWindow infoWindow = new InfoWindow(mMapDialog, pt, -47);
            mBaiduMap.showInfoWindow(infoWindow);

            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(pt);
            // Centres on the point with a 300 ms animation.
            mBaiduMap.animateMapStatus(u, 300);

            // The pick is recorded only after the drawing steps succeed; if one throws, the trace
            // is printed and the fields keep the values resetInfo left.
            Location myLocation = new Location();
            myLocation.setLatitude(pt.latitude);
            myLocation.setLongitude(pt.longitude);
            myLocation.setType("lnglat");
            mSelectedLocation = myLocation;
            mTitle = title;
            mAddress = address;
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void startLocation() {
        // The client is built and configured once; later calls only start it again.
        if (mLocClient == null) {
            mLocClient = new LocationClient(mContext);
            mLocClient.registerLocationListener(myListener);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            // Fixes come in the bd09ll coordinate system and are stored without conversion.
            option.setCoorType("bd09ll");
            option.setNeedDeviceDirect(true);
            // A 1000 ms scan span asks for repeated fixes, but onReceiveLocation stops the client
            // on the first one.
            option.setScanSpan(1000);
            mLocClient.setLocOption(option);
        }
        mLocClient.start();
    }

    @Override
    public void onClick(View view) {
        if (mPoiSelectedListener != null) {
            mPoiSelectedListener.onSelected(mTitle, mAddress, mSelectedLocation);
        }
    }

    private OnGetGeoCoderResultListener mGeoCoderListener = new OnGetGeoCoderResultListener() {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            // The marker goes at the point the result carries, titled with mTitle as it was set
            // before the request.
            LatLng ll = result.getLocation();
            showLocation(ll, mTitle, result.getAddress());
        }
    };

    private class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Stopped on every callback, valid or not, so each start is handled once.
            mLocClient.stop();
            if (mMapView == null) {
                return;
            }

            // Only a fix that MapUtil.isLocationValid accepts replaces mCurrentLocation and moves
            // the map there.
            if (MapUtil.isLocationValid(location)) {
                Location myLocation = new Location();
                myLocation.setLatitude(location.getLatitude());
                myLocation.setLongitude(location.getLongitude());
                myLocation.setType("lnglat");
                mCurrentLocation = myLocation;
                showCurrentLocation();
            }
        }
    }

    public interface OnPoiSelectedListener {
        /**
         * snippet receives the reverse-geocoded address; all three values may be empty or null if
         * confirm comes before a lookup finishes.
         */
        public void onSelected(String title, String snippet, Location location);
    }
}
