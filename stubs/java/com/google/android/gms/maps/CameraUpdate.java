// Stand-in for the Google Maps SDK class CameraUpdate: a camera update holding a centre and a
// zoom, built by CameraUpdateFactory.newLatLngZoom; GoogleMap.moveCamera applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
