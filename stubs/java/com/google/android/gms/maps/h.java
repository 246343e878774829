// Stand-in for the obfuscated class h of the Google Maps SDK (the map's UI settings, from c.c()).
// The app calls a(), b(), c() and d() without arguments; there are no map controls here,
// so each does nothing.
package com.google.android.gms.maps;

public final class h {
	public void a() {
	}

	public void b() {
	}

	public void c() {
	}

	public void d() {
	}
}
