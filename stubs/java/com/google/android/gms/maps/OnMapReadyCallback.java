// Stand-in for the Google Maps SDK interface OnMapReadyCallback.
// MapView.getMapAsync hands it the map (GoogleMap).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
