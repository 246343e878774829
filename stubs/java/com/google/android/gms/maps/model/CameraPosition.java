// Stand-in for the Google Maps SDK class CameraPosition: the camera's centre, zoom, tilt and
// bearing, as returned by the map (GoogleMap.getCameraPosition()); the map here has neither
// tilt nor bearing, so they stay 0.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	/** A camera looking straight down at target, at the given zoom. */
	public static final CameraPosition fromLatLngZoom(LatLng target, float zoom) {
		return new CameraPosition(target, zoom, 0, 0);
	}
}
