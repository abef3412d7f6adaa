/*
 * Wraps the Baidu location client in one shared instance that fetches a single valid position and
 * then stops. startLocationUpdating stores the caller's callback, builds the client on first use
 * with gcj02 coordinates and a 1000 ms scan span, and starts it. The listener keeps each fix that
 * passes MapUtil's validity check as recentLocation, hands its latitude and longitude to the
 * callback, and stops the client, so a later call starts a fresh request.
 */
package com.lanrerio.android.dragonball.location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.bean.Location;
import com.lanrerio.android.dragonball.utils.LogUtil;
import com.lanrerio.android.dragonball.utils.MapUtil;

/**
 * 
 * 处理定位的类。
 */
public class LocationServer {
	private final static String TAG = LocationServer.class.getSimpleName();

	private static final LocationServer INSTANCE = new LocationServer();

	private LocationUpdateCallback callback;

	private LocationClient locationClient;
	private Location recentLocation;

	public interface LocationUpdateCallback {
		public void onLocationUpdate(double latitude, double longitude);
	}

	public static LocationServer getInstance() {
		return INSTANCE;
	}

	public void startLocationUpdating(LocationUpdateCallback callback) {
		this.callback = callback;

		if (locationClient == null) {
			locationClient = new LocationClient(
					DragonBallApplication.getInstance());
			locationClient.registerLocationListener(mBdLocationListener);

			LocationClientOption option = new LocationClientOption();
			option.setCoorType("gcj02");
			option.setScanSpan(1000);
			locationClient.setLocOption(option);
		} else if (locationClient.isStarted()) {
			return;
		}

		locationClient.start();
	}

	private void stopLocationUpdating() {

		if (locationClient != null && locationClient.isStarted()) {
			locationClient.stop();
		}
	}

	public Location getRecentLocation() {
		return recentLocation;
	}
	
	private BDLocationListener mBdLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored and the client keeps scanning until a valid one arrives.
			if (location != null) {

				double lat = location.getLatitude();// 纬度
				double lon = location.getLongitude();// 经度
				LogUtil.d(TAG, "latitude:" + lat + "|longitude:" + lon);

				// 判断帅选定位数据有效性
				if (MapUtil.isLocationValid(location)) {
					recentLocation = new Location(location);
					if (callback != null) {
						callback.onLocationUpdate(lat, lon);
					}

					// 成功后断开定位
					stopLocationUpdating();
				}
			}
		}
	};

}
