// Stand-in for the Google Maps v1 add-on (com.google.android.maps, not served by any registry):
// no tiles, a plain background, and a real Mercator projection that the overlays draw through.
package com.google.android.maps;

import android.graphics.Point;

/** Converts between geo points and pixels of a MapView for its current centre and zoom. */
public interface Projection {

	/** Pixel position of in, written to out (a new Point when out is null) and returned. */
	Point toPixels(GeoPoint in, Point out);

	/** Geo point shown at pixel (x, y) of the map view. */
	GeoPoint fromPixels(int x, int y);
}
