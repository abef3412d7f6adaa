/*
 * Lets the user pick a place on a map and returns it to the caller. BusinessMapController drives
 * the MapView and reports the pick through onSelected, which puts an address and a Location into
 * the result and finishes. The screen title comes from the "title" extra.
 */
package com.lanrerio.android.dragonball.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.mapapi.map.MapView;
import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.Location;
import com.lanrerio.android.dragonball.customview.TitleView;

public class GetLocationActivity extends BaseActivity implements BusinessMapController.OnPoiSelectedListener {
    
    private MapView mMapView;
    private BusinessMapController mMapController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_location);
		initView();
	}

	private void initView() {
		TitleView title = (TitleView) findViewById(R.id.title);
        String titleStr = getIntent().getStringExtra("title");
        title.setTitle(titleStr);
        mMapView = (MapView) findViewById(R.id.mv_map);
        mMapView.showZoomControls(false);
        mMapController = new BusinessMapController(this, mMapView);
        mMapController.setPoiSelectedListener(this);
	}

    @Override
    protected void onDestroy() {
        // The controller is released before the activity's own teardown.
        mMapController.onDestroy();
        super.onDestroy();
    }

    @Override
	public void onSelected(String title, String address, Location location) {
		Intent data = new Intent();
		// The "address" extra carries the place's title when there is one and falls back to the
		// street address only when the title is empty.
		if (TextUtils.isEmpty(title)) {
		    data.putExtra("address", address);
		} else {
		    data.putExtra("address", title);
		}
		data.putExtra("location", location);
    	setResult(RESULT_OK, data);
    	finish();
	}

}
