// Stand-in for the Google Maps SDK class LatLng: a position in degrees.
// The app reads the latitude and longitude through the obfuscated field names a and b.
package com.google.android.gms.maps.model;

public final class LatLng {
	/** Latitude in degrees. */
	public final double a;
	/** Longitude in degrees. */
	public final double b;

	public LatLng(double latitude, double longitude) {
		a = latitude;
		b = longitude;
	}
}
