// Stand-in for the Google Maps v1 add-on (com.google.android.maps, not served by any registry):
// no tiles, a plain background, and a real Mercator projection that the overlays draw through.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Shows the user's position. While enabled it listens to GPS fixes from the LocationManager; the
 * last fix is kept after disabling.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {

	private static final long MIN_TIME_MS = 1000;

	private final LocationManager mLocationManager;
	private final MapView mMapView;
	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Location mLastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mMapView = mapView;
		mDotPaint.setColor(0xFF2473D6);
	}

	/** Starts GPS updates; false when GPS cannot be used (no provider or no permission). */
	public boolean enableMyLocation() {
		try {
			// Only the GPS provider is asked here, while the add-on also listens to the network
			// provider, so no fix arrives indoors or with GPS off.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, this);
			return true;
		} catch (SecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		mLastFix = location;
		mMapView.postInvalidate();
	}

	/** The last fix as a GeoPoint, or null before the first one. */
	public GeoPoint getMyLocation() {
		final Location fix = mLastFix;
		if (fix == null)
			return null;
		return new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		final Location fix = mLastFix;
		if (!shadow && fix != null)
			drawMyLocation(canvas, mapView, fix, getMyLocation(), System.currentTimeMillis());
	}

	/** Draws a blue dot at myLocation. */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		// The fix's accuracy is ignored: this stub draws no accuracy circle around the dot, unlike
		// the add-on.
		final Point at = mapView.getProjection().toPixels(myLocation, null);
		canvas.drawCircle(at.x, at.y, 6 * mapView.getResources().getDisplayMetrics().density, mDotPaint);
	}
}
