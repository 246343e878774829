// Stand-in for the obfuscated interface a.h of the Google Maps SDK: the map-click listener
// that the map's internal delegate (c.a) holds. k adapts a c.b to it.
package com.google.android.gms.maps.a;

import com.google.android.gms.maps.model.LatLng;

public interface h {
	void a(LatLng point);
}
