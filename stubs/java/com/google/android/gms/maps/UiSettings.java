// Stand-in for the Google Maps SDK class UiSettings (the map's UI settings, from
// GoogleMap.getUiSettings()). The app calls a(), b(), c() and d() without arguments, and its code
// does not show what each stands for, so they keep the names the app calls; there are no map
// controls here, so each does nothing.
package com.google.android.gms.maps;

public final class UiSettings {
	public void a() {
	}

	public void b() {
	}

	public void c() {
	}

	public void d() {
	}
}
