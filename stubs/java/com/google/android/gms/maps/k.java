// Stand-in for the obfuscated class k of the Google Maps SDK: wraps a map-click listener (c.b)
// as the listener type the map's internal delegate takes (a.h).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class k implements com.google.android.gms.maps.a.h {
	private final c.b listener;

	public k(c.b listener) {
		this.listener = listener;
	}

	@Override
	public void a(LatLng point) {
		listener.a(point);
	}
}
