// Stand-in for the obfuscated class d of the Google Maps SDK (the map view).
// A plain FrameLayout with no base map: a(f) hands its map (c) to the callback, and a tap
// (ACTION_UP) is turned back into a position through the projection and passed to the map's
// click listener. The lifecycle calls (create, saveState, delegate) do nothing, except
// delegate.refresh(), which redraws the view.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class d extends FrameLayout {
	public final class Delegate {
		public void destroy() {
		}

		public void lowMemory() {
		}

		public void refresh() {
			invalidate();
		}
	}

	public final Delegate delegate = new Delegate();

	private c googleMap;

	public d(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Hands the map to the callback, at once; the same map on every call. */
	public void a(f callback) {
		if (googleMap == null) {
			googleMap = new c(this);
		}
		callback.a(googleMap);
	}

	public void create(Bundle savedInstanceState) {
	}

	public void saveState(Bundle outState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && googleMap != null
				&& googleMap.clickListener != null) {
			Point point = new Point((int) event.getX(), (int) event.getY());
			googleMap.clickListener.a(googleMap.d().a(point));
		}
		return true;
	}
}
