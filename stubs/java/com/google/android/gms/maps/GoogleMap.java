// Stand-in for the Google Maps SDK class GoogleMap (the map that MapView hands out).
// It keeps the camera (centre and zoom) and the map type, makes projections (Projection) from the
// camera and the view's size, and holds the two listeners: the map-click listener, set by
// setOnMapClickListener, which MapView calls on a tap, and the camera-move listener, called when
// the camera moves. b() is a no-argument call of the app's whose meaning its code does not
// show, so it keeps the name the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {
	/** The map type of satellite images, for setMapType. */
	public static final int MAP_TYPE_SATELLITE = 2;

	/** Called after each camera move. */
	public interface OnCameraMoveListener {
		void onCameraMove();
	}

	/** Map-click listener: receives the tapped position. */
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private LatLng target = new LatLng(0.0, 0.0);
	private float zoom;
	private int mapType;
	private OnCameraMoveListener cameraMoveListener;
	OnMapClickListener clickListener;

	GoogleMap(MapView view) {
		this.view = view;
	}

	/** The current camera. */
	public final CameraPosition getCameraPosition() {
		return CameraPosition.fromLatLngZoom(target, zoom);
	}

	/** Moves the camera and tells the camera-move listener. */
	public final void moveCamera(CameraUpdate update) {
		target = update.target;
		zoom = update.zoom;
		if (cameraMoveListener != null) {
			cameraMoveListener.onCameraMove();
		}
	}

	/** Sets the map type (kept only: nothing draws a base map here). */
	public final void setMapType(int type) {
		mapType = type;
	}

	public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
		cameraMoveListener = listener;
	}

	/** Sets the listener that MapView calls on a tap; null removes it. */
	public final void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	/** No-argument call whose meaning the app's code does not show; does nothing here. */
	public void b() {
	}

	/** The UI settings. */
	public final UiSettings getUiSettings() {
		return uiSettings;
	}

	/** A projection for the current camera and view size. */
	public final Projection getProjection() {
		return new Projection(target, zoom, view.getWidth(), view.getHeight());
	}
}
