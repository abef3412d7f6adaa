package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

/**
 * Stand-in for the Baidu search SDK's GeoCoder. A reverse lookup answers on the main looper with
 * the requested point and an address written from its coordinates, e.g. "N22.54000 E114.06000".
 */
public class GeoCoder {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public void reverseGeoCode(ReverseGeoCodeOption option) {
		final LatLng ll = option.location;
		final String address = String.format(Locale.US, "%s%.5f %s%.5f",
				ll.latitude < 0 ? "S" : "N", Math.abs(ll.latitude),
				ll.longitude < 0 ? "W" : "E", Math.abs(ll.longitude));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(ll, address));
				}
			}
		});
	}
}
