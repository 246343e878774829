// Stand-in for the obfuscated class c of the Google Maps SDK (the map that d hands out).
// It keeps the camera (centre and zoom) and the map type, makes projections (g) from the camera
// and the view's size, and holds the two listeners: the map-click listener, set by
// setOnMapClickListener, which d calls on a tap, and the no-argument listener c.a, called when
// the camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class c {
	/** No-argument listener, called after each camera move. */
	public interface a {
		void a();
	}

	/** Map-click listener: receives the tapped position. */
	public interface b {
		void a(LatLng point);
	}

	private final d view;
	private final h uiSettings = new h();
	private LatLng target = new LatLng(0.0, 0.0);
	private float zoom;
	private int mapType;
	private c.a cameraListener;
	c.b clickListener;

	c(d view) {
		this.view = view;
	}

	/** The current camera. */
	public CameraPosition a() {
		return new CameraPosition(target, zoom);
	}

	/** Moves the camera and tells the camera listener. */
	public void a(com.google.android.gms.maps.b update) {
		target = update.target;
		zoom = update.zoom;
		if (cameraListener != null) {
			cameraListener.a();
		}
	}

	/** Sets the map type (kept only: nothing draws a base map here). */
	public void a(int type) {
		mapType = type;
	}

	public void a(c.a listener) {
		cameraListener = listener;
	}

	/** Sets the listener that d calls on a tap; null removes it. */
	public final void setOnMapClickListener(c.b listener) {
		clickListener = listener;
	}

	/** No-argument call whose meaning the app's code does not show; does nothing here. */
	public void b() {
	}

	/** The UI settings. */
	public h c() {
		return uiSettings;
	}

	/** A projection for the current camera and view size. */
	public g d() {
		return new g(target, zoom, view.getWidth(), view.getHeight());
	}
}
