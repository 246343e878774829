// Stand-in for the Google Maps SDK class CameraUpdateFactory: only the factory method the app
// uses, newLatLngZoom(LatLng, float).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	/** A camera update that centres the map on latLng at the given zoom. */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
