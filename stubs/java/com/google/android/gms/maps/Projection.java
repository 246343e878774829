// Stand-in for the Google Maps SDK class Projection (from GoogleMap.getProjection()).
// Web Mercator with a world of 256 * 2^zoom pixels and the camera target at the view's centre,
// taken from the camera and the view size when the projection is made.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private final double worldSize;
	private final double centerX;
	private final double centerY;
	private final int width;
	private final int height;

	Projection(LatLng target, float zoom, int width, int height) {
		worldSize = 256 * Math.pow(2, zoom);
		centerX = worldX(target.longitude);
		centerY = worldY(target.latitude);
		this.width = width;
		this.height = height;
	}

	/** The screen point (view pixels) of a position. */
	public Point toScreenLocation(LatLng position) {
		return new Point((int) Math.round(worldX(position.longitude) - centerX + width / 2.0),
				(int) Math.round(worldY(position.latitude) - centerY + height / 2.0));
	}

	/** The position at a screen point: the inverse of toScreenLocation. */
	public LatLng fromScreenLocation(Point point) {
		double x = point.x - width / 2.0 + centerX;
		double y = point.y - height / 2.0 + centerY;
		double longitude = x / worldSize * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
		return new LatLng(latitude, longitude);
	}

	private double worldX(double longitude) {
		return (longitude + 180) / 360 * worldSize;
	}

	private double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
