// Stand-in for the Google Maps SDK class MapView.
// A plain FrameLayout with no base map: getMapAsync hands its map (GoogleMap) to the callback,
// and a tap (ACTION_UP) is turned back into a position through the projection and passed to the
// map's click listener. The lifecycle calls (onCreate, onSaveInstanceState, onDestroy,
// onLowMemory) do nothing, except onResume(), which redraws the view.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private GoogleMap googleMap;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Hands the map to the callback, at once; the same map on every call. */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (googleMap == null) {
			googleMap = new GoogleMap(this);
		}
		callback.onMapReady(googleMap);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onResume() {
		invalidate();
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && googleMap != null
				&& googleMap.clickListener != null) {
			Point point = new Point((int) event.getX(), (int) event.getY());
			googleMap.clickListener.onMapClick(googleMap.getProjection().fromScreenLocation(point));
		}
		return true;
	}
}
