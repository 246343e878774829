// Stand-in for the obfuscated class b of the Google Maps SDK (camera update and its factory).
// b.a(LatLng, float) builds a camera update holding a centre and a zoom; c.a(b) applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class b {
	final LatLng target;
	final float zoom;

	private b(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	/** A camera update that centres the map on target at the given zoom. */
	public static b a(LatLng target, float zoom) {
		return new b(target, zoom);
	}
}
