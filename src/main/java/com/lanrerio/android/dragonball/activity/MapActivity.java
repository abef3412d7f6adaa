/*
 * Reads the parcelable "location" extra, puts a marker icon at its latitude and longitude on the
 * Baidu map, and animates the map centre to that point over 300 ms. The MapView is kept in a field
 * so onDestroy can release it.
 */
package com.lanrerio.android.dragonball.activity;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.Location;

/**
 * Shows the extra "location" (Baidu coordinates) with a marker in the middle of the map.
 */
public class MapActivity extends BaseActivity {

	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		mapView = (MapView) findViewById(R.id.bmapView);
		Location location = getIntent().getParcelableExtra("location");
		// The caller must supply the "location" extra. Its coordinates go into LatLng as they are,
		// and its type field is not consulted here.
		LatLng pt = new LatLng(location.getLatitude(), location.getLongitude());
		BaiduMap map = mapView.getMap();
		map.addOverlay(new MarkerOptions().position(pt).icon(BitmapDescriptorFactory
				.fromResource(R.drawable.icon_map_location)));
		map.animateMapStatus(MapStatusUpdateFactory.newLatLng(pt), 300);
	}

	@Override
	protected void onDestroy() {
		// The map view is released before super.onDestroy, while the activity still holds it.
		mapView.onDestroy();
		super.onDestroy();
	}
}
