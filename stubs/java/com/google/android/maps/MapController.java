// Stand-in for the Google Maps v1 add-on (com.google.android.maps, not served by any registry):
// no tiles, a plain background, and a real Mercator projection that the overlays draw through.
package com.google.android.maps;

/** Moves and zooms its MapView. There is no animation: animateTo moves at once. */
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.moveTo(point);
	}

	public void animateTo(GeoPoint point) {
		mMapView.moveTo(point);
	}

	/** Zoom 1 shows the equator 256 px long, each level doubles it; the level is kept in 1..21 and returned. */
	public int setZoom(int zoomLevel) {
		return mMapView.zoomTo(zoomLevel);
	}
}
