// Stand-in for the obfuscated interface f of the Google Maps SDK: the map-ready callback.
// d.a(f) hands it the map (c).
package com.google.android.gms.maps;

public interface f {
	void a(c map);
}
