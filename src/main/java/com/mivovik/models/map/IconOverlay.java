/*
 * Turns a Location into a map item with no title or snippet, whose marker is shrunk by a density
 * ratio and anchored so the marker's bottom centre sits on the location. The ratio is 2.0 for
 * every density.
 */
package com.mivovik.models.map;

import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.mivovik.WikangoAndroidApp;

public class IconOverlay extends OverlayItem{
		
	public IconOverlay(Location location, Drawable marker) {
		
		// Degrees are scaled by 1E6 to the integer microdegrees GeoPoint takes; the int cast
		// truncates.
		super(new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6)), 
				null, // mTitle, it will never be displayed !
				null);// mSnippet, it will never be displayed !
		
		final WikangoAndroidApp.Density screenDensity = WikangoAndroidApp.getScreenDensity();
		
		float ratio = 2.0f;
		
		switch (screenDensity) {

			case XHDPI: 
				ratio = 2.0f;
			break;

			case HDPI: 
				ratio = 2.0f;
			break;
				
			case LDPI:
				ratio = 2.0f;
			break;

			default:
				ratio = 2.0f;
			break;
		}
		
		// Half-width on each side and twice the half-height above the point, e.g. a 40x60 marker
		// gives bounds (-20, -60, 20, 0).
		marker.setBounds((int)(-marker.getIntrinsicWidth()/ratio), 
				(int)(2*(-marker.getIntrinsicHeight()/ratio)), 
				(int)(marker.getIntrinsicWidth()/ratio), 
				(int)0);
		
		setMarker(marker);
	}
}
