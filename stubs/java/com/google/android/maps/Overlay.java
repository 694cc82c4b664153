// Stand-in for the Google Maps v1 add-on (com.google.android.maps, not served by any registry):
// no tiles, a plain background, and a real Mercator projection that the overlays draw through.
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over a MapView, which draws all its overlays with shadow=true, then all with shadow=false. */
public abstract class Overlay {

	/** Draws nothing; subclasses draw through mapView.getProjection(). */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap at p; returning true stops it reaching the overlays beneath. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
