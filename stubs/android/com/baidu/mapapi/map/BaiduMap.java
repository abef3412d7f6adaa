package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's BaiduMap. Nothing is rendered: markers and the info window are
 * child views of the MapView, placed around the map centre at a fixed scale, and a tap on the
 * MapView is reported as the point under it.
 */
public class BaiduMap {
	/** Degrees of latitude or longitude per pixel, about one metre. */
	private static final double DEGREES_PER_PIXEL = 0.00001;

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);

		boolean onMapPoiClick(MapPoi mapPoi);
	}

	private static class Pin {
		View view;
		LatLng at;
		int yOffset;
	}

	private final MapView mapView;
	private final List<Pin> pins = new ArrayList<Pin>();
	private Pin infoPin;
	private LatLng center = new LatLng(22.54, 114.06);
	private OnMapClickListener clickListener;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	public void clear() {
		mapView.removeAllViews();
		pins.clear();
		infoPin = null;
	}

	public void addOverlay(OverlayOptions options) {
		MarkerOptions marker = (MarkerOptions) options;
		ImageView icon = new ImageView(mapView.getContext());
		icon.setImageResource(marker.icon.resId);
		addPin(icon, marker.position, 0);
	}

	public void showInfoWindow(InfoWindow window) {
		if (infoPin != null) {
			mapView.removeView(infoPin.view);
			pins.remove(infoPin);
		}
		infoPin = addPin(window.view, window.position, window.yOffset);
	}

	public void animateMapStatus(MapStatusUpdate update, int durationMs) {
		center = update.target;
		for (Pin pin : pins) {
			place(pin);
		}
	}

	/** Called by the MapView with the tap's offset in pixels from the view's centre. */
	void onTap(float dx, float dy) {
		if (clickListener != null) {
			clickListener.onMapClick(new LatLng(center.latitude - dy * DEGREES_PER_PIXEL,
					center.longitude + dx * DEGREES_PER_PIXEL));
		}
	}

	private Pin addPin(View view, LatLng at, int yOffset) {
		Pin pin = new Pin();
		pin.view = view;
		pin.at = at;
		pin.yOffset = yOffset;
		pins.add(pin);
		mapView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		place(pin);
		return pin;
	}

	private void place(Pin pin) {
		pin.view.setTranslationX((float) ((pin.at.longitude - center.longitude) / DEGREES_PER_PIXEL));
		pin.view.setTranslationY((float) ((center.latitude - pin.at.latitude) / DEGREES_PER_PIXEL)
				+ pin.yOffset);
	}
}
