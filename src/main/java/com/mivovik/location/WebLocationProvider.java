/*
 * Lazily created singleton that passes fixes received by a CommunicationThread to a
 * LocationListener. The first start launches the server thread, and later starts only hand it the
 * new Context. stop detaches the listener but leaves the server running, so lines that arrive
 * afterwards are dropped.
 */
package com.mivovik.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

public class WebLocationProvider implements GPSProvider {

	private LocationListener mListener;
	private String mProvider;

	private static WebLocationProvider sInstance = null;

	private CommunicationThread mCommunicationThread = null;

	public static WebLocationProvider getInstance() {
		if (sInstance == null)
			sInstance = new WebLocationProvider();
		return sInstance;
	}

	@Override
	public void start(LocationListener listener, String provider, Context ctx) {
		mListener = listener;
		mProvider = provider;

		if (mCommunicationThread == null) {
			mCommunicationThread = new CommunicationThread();
			Thread cThread = new Thread(mCommunicationThread);
			cThread.start();
		}

		// Set on every start so the server checks provider state through the latest Context and
		// posts to this instance.
		mCommunicationThread.setContext(ctx);
		mCommunicationThread.setProvider(this);
	}

	@Override
	public void stop() {
		mListener = null;
		mProvider = null;
	}

	public void postNewLocation(double lat, double lng, float speed,
			float bearing, float acc) {
		Location loc = new Location(mProvider);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setAccuracy(acc);
		loc.setSpeed(speed);
		// The bearing is used as sent, with no derivation from earlier fixes.
		loc.setBearing(bearing);
		// stop() may clear the listener while this runs on the communication thread.
		LocationListener listener = mListener;
		if (listener != null)
			listener.onLocationChanged(loc);
	}
}
