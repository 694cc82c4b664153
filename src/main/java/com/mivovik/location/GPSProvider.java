/*
 * Contract for the fake sources: start begins delivering fixes to a listener, and stop ends it.
 */
package com.mivovik.location;

import android.content.Context;
import android.location.LocationListener;

public interface GPSProvider {
	public void start(LocationListener listener, String provider, Context context);
	public void stop();
}
