/*
 * Replays a route stored as a raw JSON resource and sends one Location to a listener for each
 * object read. start opens the resource and launches a background thread that streams the JSON
 * with a Jackson parser. The thread builds each fix from the object's lat, lng, speed and bearing
 * fields, then sleeps mLocationDelay milliseconds before the next one. The thread is held in a
 * static field, so only one replay runs across all instances until stop interrupts it and clears
 * that field. Missing fields fall back to zero coordinates, a random speed, and a bearing computed
 * from the previous fix.
 */
package com.mivovik.location;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;

import com.mivovik.utils.DebugUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class JSONFileLocationProvider implements GPSProvider {

	private final String LOG_NAME = this.getClass().getSimpleName();

	private static final String FAKE_LAT_KEY = "lat";
	private static final String FAKE_LNG_KEY = "lng";
	private static final String FAKE_SPEED_KEY = "speed";
	private static final String FAKE_BEARING_KEY = "bearing";
	/**
	 * The random speed range includes both ends, 25 to 39.
	 */
	private static final int FAKE_MIN_SPEED = 25;
	private static final int FAKE_MAX_SPEED = 39;


	private LocationListener listener;
	private String provider;
	private static Thread sLocationChangedThread = null;
	private int mFakeRoad;
	/**
	 * Milliseconds between fixes; the one-argument constructor keeps 1000.
	 */
	private int mLocationDelay = 1000;
	private Location mLastLocation = null;

	private InputStream mInputStream = null;
	private InputStreamReader mInputReader = null;
	private BufferedReader mBuffReader = null;
	private JsonParser mParser = null;

	
	
	public JSONFileLocationProvider(int fakeRoad){
		mFakeRoad = fakeRoad;
	}
	
	public JSONFileLocationProvider(int jsonFileRoadResourceId,int locationDelay){
		mFakeRoad = jsonFileRoadResourceId;
		mLocationDelay = locationDelay;

	}

	@Override
	public void start(LocationListener locationListener, String providerName, Context context) {
		try{
			listener = locationListener;
			provider = providerName;
			mInputStream = context.getResources().openRawResource(
					mFakeRoad);
			
			mInputReader = new InputStreamReader(mInputStream);
			mBuffReader = new BufferedReader(mInputReader);

			// No new thread starts while one is already held in the static field.
			startFakeEvents();

		} catch (Resources.NotFoundException err) {
			DebugUtils.log(LOG_NAME,"Resources.NotFoundException :" + err);
		}
	}

	@Override
	public void stop() {
		// The interrupt ends a pending sleep with InterruptedException, which the thread logs
		// before closing the streams again in its finally block.
		closeAllStream();
		if (sLocationChangedThread != null)
			sLocationChangedThread.interrupt();
		sLocationChangedThread = null;

	}

	private void closeAllStream() {
		try {
			if (mInputStream != null)
				mInputStream.close();
			if (mInputReader != null)
				mInputReader.close();
			if (mBuffReader != null)
				mBuffReader.close();
			if (mParser != null)
				mParser.close();
		} catch (IOException err) {
		}
	}

	private void postNewLocation(double lat, double lng, float speed,
			float bearing, float acc) {
		Location loc = new Location(provider);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setAccuracy(acc);
		loc.setSpeed(speed);
		// No bearing given: derive it from the previous location
		if (bearing == -1){
			if(mLastLocation != null){
				// bearingTo gives degrees east of true north from the previous fix to this one;
				// the first fix has no predecessor and faces 180, due south.
				loc.setBearing(mLastLocation.bearingTo(loc));
			} else {
				loc.setBearing(180);
			}
		} else {
			loc.setBearing(bearing);
		}
		mLastLocation = loc;
		listener.onLocationChanged(loc);

	}

	private void startFakeEvents() {
		if (sLocationChangedThread == null) {
			
			 sLocationChangedThread = new Thread(){
				 @Override
				 public void run() {
					 try {
						// Each object resets these values, so a field missing from one object
						// never carries over from the object before it.
						double latitude = 0.0, longitude = 0.0;
						float speed = 0, bearing = -1;
						int count = 0;
						float accuracy = 0;
						mParser = new JsonFactory().createJsonParser(mBuffReader);
						// Only START_OBJECT tokens produce a fix, so an enclosing array and any
						// tokens between objects are stepped over.
						while (mParser.nextToken() != null) {
							if (mParser.getCurrentToken() == JsonToken.START_OBJECT) {
								latitude = 0.0;
								longitude = 0.0;

								// Draws a whole number from 25 to 39: Math.random times 15 gives 0
								// to just under 15, then adding 25 and truncating does the rest. A
								// speed field in the object overrides this value.
								speed = (int) ((Math.random() * (FAKE_MAX_SPEED - FAKE_MIN_SPEED + 1)) + FAKE_MIN_SPEED);
								DebugUtils.log("trololo","JSON Speed : " + speed);

								bearing = -1;
								// Precise fixes for the first part of each cycle, coarse ones after
								accuracy = count < 70 ? 5.f : 250.f;

								// count takes the values 0 to 151 and then wraps. Of every 152
								// objects, the first 70 (count 0 to 69) get accuracy 5 and the
								// other 82 get 250.
								if (count > 150) {
									count = 0;
								} else {
									count++;
								}

								// Scans the object's tokens up to its closing brace. Unknown field
								// names and their values match no branch and are passed over.
								while (mParser.nextToken() != JsonToken.END_OBJECT) {
									if (mParser.getCurrentToken() == JsonToken.FIELD_NAME
											&& mParser.getCurrentName().equals(
													FAKE_LAT_KEY)) {
										// Advance from the field name to its value before reading
										// the number.
										mParser.nextToken();
										latitude = mParser.getDoubleValue();
									} else if (mParser.getCurrentToken() == JsonToken.FIELD_NAME
											&& mParser.getCurrentName().equals(
													FAKE_LNG_KEY)) {
										mParser.nextToken();
										longitude = mParser.getDoubleValue();
									} else if (mParser.getCurrentToken() == JsonToken.FIELD_NAME
											&& mParser.getCurrentName().equals(
													FAKE_SPEED_KEY)) {
										mParser.nextToken();
										speed = mParser.getFloatValue();
									} else if (mParser.getCurrentToken() == JsonToken.FIELD_NAME
											&& mParser.getCurrentName().equals(
													FAKE_BEARING_KEY)) {
										mParser.nextToken();
										bearing = mParser.getFloatValue();
									}
								}
								postNewLocation(latitude, longitude,
										speed, bearing, accuracy);

								// This is Thread.sleep on the replay thread, so an interrupt from
								// stop ends it here.
								sleep(mLocationDelay);

							}
						}
					} catch (IOException ie) {
						DebugUtils.log(LOG_NAME,"IOException e:" + ie.getMessage());
					} catch (InterruptedException err) {
						DebugUtils.log(LOG_NAME,"InterruptedException e:"
								+ err.getMessage());
					} finally {
						// Streams are closed whether the file ends, the parser fails or the thread
						// is interrupted. sLocationChangedThread stays set after the file ends, so
						// a later start launches no new replay until stop clears it.
						closeAllStream();
					}
				}
			 };
			 sLocationChangedThread.start();
		}
	}

}
