/*
 * Startup splash screen shown for at least 4 seconds before the main screen. It registers and
 * starts the location and GPS managers, then in the background plays an intro sound and listens
 * for location broadcasts. When the splash ends it opens MainActivity at the ADS step, passing the
 * last received location if any, restores the music volume and unregisters the listener.
 */
package com.mivovik.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.config.GPSConfig;
import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.core.managers.ManagerHandler;
import com.mivovik.managers.GpsManager;
import com.mivovik.managers.LocationManager;
import com.mivovik.media.MediaPlayer;
import com.mivovik.media.WikangoSoundItem;
import com.mivovik.utils.DebugUtils;

import java.util.ArrayList;

import roboguice.activity.RoboSplashActivity;
import roboguice.application.RoboApplication;

public class WarningActivity extends RoboSplashActivity
{
	private final String					LOG_NAME				= getClass().getSimpleName();

	/**
	 * Last location received by broadcast; stays null if none arrives before the next screen
	 * starts.
	 */
	private Location						mLocation 			= null;

	private WpBroadcastReceiver mLocationReceiver	= new WpBroadcastReceiver("locationChangedBroadcast")
																{
																	@Override
																	public void onBroadcastReceived(Context context, Intent intent)
																	{
																		mLocation = intent.getParcelableExtra("locationChangedBroadcast.locationData");
																	}
																};


	@Override
	protected void onCreate(Bundle saveInstanceState)
	{
		WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
		// Stored in the splash base class's minDisplayMs before super.onCreate runs.
		setMinSplashScreenDelay(4000);

		super.onCreate(saveInstanceState);

		setContentView(R.layout.generic_message_centered);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.StartupWarningTitle);

		TextView content = (TextView) findViewById(R.id.content);
		content.setText(R.string.StartupWarningInfo);

		// Managers are added before they are started.
		addLocationManager();
		startLocationManager();

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean processed = false;

		if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
		{
			// do nothing here !!!
			processed = true;
		}
		else if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			// Back sends the whole task to the background instead of closing the splash.
			moveTaskToBack( false );	 
			processed = true;
		}
		else
		{
			processed = super.onKeyDown(keyCode, event);
		}

		return processed;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean processed = false;

		if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
		{
			processed = true;
		}
		else
		{
			processed = super.onKeyUp(keyCode, event);
		}

		return processed;
	}

	private void playSoundIntro()
	{

		DebugUtils.log(LOG_NAME, "playSoundIntro");
		DebugUtils.log(LOG_NAME, "playSoundIntro: "+getApplicationContext());
		MediaPlayer.setAudioPlayer(this);
		// The music volume is saved and faded to zero before the intro plays; startNextActivity
		// restores it.
		MediaPlayer.saveMusicVolume();
		MediaPlayer.fadeVolume(0f);

		ArrayList<WikangoSoundItem> sounds = new ArrayList<WikangoSoundItem>();
		WikangoSoundItem introSound = new WikangoSoundItem(this, "100", false, 0f, null);
		sounds.add(introSound);
		WikangoBroadcastHandler.sendSoundActionReceivedBroadcast(getApplicationContext(), 4, 0.7f);
		WikangoBroadcastHandler.sendSoundsReceivedBroadcast(getApplicationContext(), sounds, 2);
	}

	private void addLocationManager()
	{
		LocationManager locationManager = new LocationManager();
		GpsManager gpsManager = new GpsManager();

		ManagerHandler.addManager(locationManager);
		ManagerHandler.addManager(gpsManager);
	}

	private void startLocationManager()
	{
		Bundle initData = new Bundle();
		// The location manager gets its minimum time and distance between updates from GPSConfig;
		// the GPS manager starts with an empty bundle.
		initData.putLong(LocationManager.MIN_TIME, GPSConfig.GPS_UPDATE_MIN_TIME);
		initData.putFloat(LocationManager.MIN_DISTANCE, GPSConfig.GPS_UPDATE_MIN_DISTANCE);

		ManagerHandler.startManager(getApplicationContext(), LocationManager.class, initData);
		ManagerHandler.startManager(getApplicationContext(), GpsManager.class, new Bundle());
	}

	private void setMinSplashScreenDelay(int delay)
	{
		minDisplayMs = delay;
	}

	@Override
	protected void doStuffInBackground(RoboApplication app)
	{
		super.doStuffInBackground(app);
		playSoundIntro();

		// Registered after the intro starts and unregistered in andFinishThisOne, so locations are
		// only collected while the splash is running.
		WikangoBroadcastHandler.registerReceiver(getApplicationContext(), mLocationReceiver);
	}
	
	@Override
	protected void andFinishThisOne()
	{
		WikangoBroadcastHandler.unregisterReceiver(getApplicationContext(), mLocationReceiver);
		super.andFinishThisOne();
	}
	
	@Override
	protected void startNextActivity()
	{
		Intent i = new Intent(this, MainActivity.class);
		// Reuses an existing MainActivity by bringing it to the front instead of stacking a new
		// one.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if( mLocation != null )
		{
			i.putExtra(MainActivity.STEP_KEY, MainActivity.Step.ADS);
			i.putExtra(MainActivity.LOCATION_KEY, mLocation);
		}
		else
		{
			// Without a location, the ADS step is also passed as the next step inside a separate
			// bundle.
			i.putExtra(MainActivity.STEP_KEY, MainActivity.Step.ADS);
			Bundle nextStepData = new Bundle();
			nextStepData.putSerializable(MainActivity.STEP_KEY, MainActivity.Step.ADS);
			i.putExtra(MainActivity.NEXT_STEP_BUNDLE_KEY, nextStepData);
		}

		MediaPlayer.restoreMusicVolume();

		startActivity(i);

		andFinishThisOne();
	}
}
