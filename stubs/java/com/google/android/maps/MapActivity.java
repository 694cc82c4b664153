// Stand-in for the Google Maps v1 add-on (com.google.android.maps, not served by any registry):
// no tiles, a plain background, and a real Mercator projection that the overlays draw through.
package com.google.android.maps;

import android.app.Activity;

/** The activity a MapView lives in. */
public abstract class MapActivity extends Activity {

	/** Whether the activity shows route information (the add-on's terms ask for it). */
	protected abstract boolean isRouteDisplayed();
}
