// Stand-in for the Google Maps SDK class CameraPosition: the camera's centre and zoom, as returned
// by the map (GoogleMap.getCameraPosition()); the map here has neither tilt nor bearing.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	private CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	/** A camera looking straight down at target, at the given zoom. */
	public static final CameraPosition fromLatLngZoom(LatLng target, float zoom) {
		return new CameraPosition(target, zoom);
	}
}
