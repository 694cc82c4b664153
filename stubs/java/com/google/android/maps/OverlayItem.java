// Stand-in for the Google Maps v1 add-on (com.google.android.maps, not served by any registry):
// no tiles, a plain background, and a real Mercator projection that the overlays draw through.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** One marker of an ItemizedOverlay. */
public class OverlayItem {

	private final GeoPoint mPoint;
	private Drawable mMarker;

	/** The title and snippet are never shown by this stand-in (the app passes null). */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		// The title and snippet are dropped, while the add-on keeps them for getTitle() and
		// getSnippet().
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	/** The marker's bounds are relative to the item's point. Null means the overlay's default marker. */
	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/** The same marker for every state: this stand-in has no focused or pressed look. */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}
}
