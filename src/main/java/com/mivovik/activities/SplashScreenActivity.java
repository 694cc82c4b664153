/*
 * Shows the splash layout with a shortened version string, starts the app service and the sound
 * and music managers, and leaves the rest of the startup to doStuffInBackground, which the base
 * class runs off the UI thread. That method saves the user's ringer mode and notification volume,
 * then applies the app's own volume. It also opens the shared database and waits until
 * WopataAppService reports running, which depends on the startWopataService call made in onCreate.
 * The base class then calls startNextActivity, which opens WarningActivity and finishes the
 * splash.
 */
package com.mivovik.activities;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.KeyEvent;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.core.Database;
import com.mivovik.core.contextwrappers.WopataAppService;
import com.mivovik.core.managers.ManagerHandler;
import com.mivovik.managers.MusicManager;
import com.mivovik.managers.SoundManager;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;

import java.util.StringTokenizer;

import roboguice.activity.RoboSplashActivity;
import roboguice.application.RoboApplication;

/**
 * First Activity opened when the application starts (splash screen, then goes to the warning screen)
 * 
 *
 */
public class SplashScreenActivity extends RoboSplashActivity {

	// =====================================================================
	// Context
	// =====================================================================
	
	private final String LOG_NAME = getClass().getSimpleName();
	
	// =====================================================================
	// Activity
	// =====================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		DebugUtils.log(LOG_NAME, "onCreate");
		
		// Force preference language
		WikangoAndroidApp.forcePreferenceLanguage(this.getApplicationContext());

		// Set before super.onCreate so the base class keeps the splash shown for at least 2000 ms.
		minDisplayMs = 2000;

		super.onCreate(savedInstanceState);

		String version = "v" + this.getFormattedVersionName();

		setContentView(R.layout.splashscreen);

		((TextView) findViewById(R.id.version_text)).setText(version);

		// Start wopata service
		((WikangoAndroidApp) getApplication()).startWopataService();

		// Create and start audio manager
 		Bundle soundManagerData = new Bundle();
 		// SoundManager receives an empty bundle, while MusicManager receives null.
 		ManagerHandler.createAddAndStartManager(getApplicationContext(), SoundManager.class, soundManagerData);
 		ManagerHandler.createAddAndStartManager(getApplicationContext(), MusicManager.class, null);
	}

	// =====================================================================
	// Hardware button
	// =====================================================================

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts at true so the back branch, which does not set it, also reports the key as
		// consumed.
		boolean returned = true;
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			// Volume keys are consumed
			returned = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sends the task to the background instead of finishing, so the splash and its
			// background work carry on; with false this only acts when this activity is the root
			// of its task.
			moveTaskToBack(false);
		} else {
			returned = super.onKeyDown(keyCode, event);
		}
		return returned;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean returned = false;
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			returned = true;
		} else {
			returned = super.onKeyUp(keyCode, event);
		}
		return returned;
	}

	// =====================================================================
	// [PRIVATE oo DATA oo OBJECT] Splash screen version
	// =====================================================================

	/** Formatted version name **/
	private String getFormattedVersionName() {
		String versionName = ((WikangoAndroidApp) getApplication()).getApplicationVersion(this);
		// Format (remove build number)
		StringBuilder formattedVersion = new StringBuilder();
		StringTokenizer tokens = new StringTokenizer(versionName, ".");
		int count = tokens.countTokens();
		while ((tokens.hasMoreTokens()) && (count > 1)) {
			formattedVersion.append(tokens.nextToken());
			if ((count - 1) > 1) {
				formattedVersion.append(".");
			}
			count--;

		}
		return formattedVersion.toString();
	}

	// =====================================================================
	// [PROTECTED] Activity - override
	// =====================================================================

	@Override
	protected void doStuffInBackground(RoboApplication app) {
		super.doStuffInBackground(app);

		// ===== Check available space =====
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		if (stat != null) {
			// Both factors are cast to double before multiplying, so a large card cannot overflow
			// int. Dividing by 1073741824 (2^30) gives GiB: 2,000,000 blocks of 4096 bytes log
			// about 7.63.
			double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
		    double giga = sdAvailSize / 1073741824;
		    DebugUtils.log("SPACE", "AVAILABLE ["+giga+"]");
		}

		// ===== Sound data =====

		// Get current ringer mode
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			// Default sound
			PersistentDataUtils.setDefaultSound(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));

			// Recover information on sound
			PersistentDataUtils.setUserSoundProfil(getApplicationContext(), audioManager.getRingerMode());
			// The user's ringer mode and notification volume are stored before the lines below
			// change them.
			PersistentDataUtils.setUserSoundVolume(getApplicationContext(), audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

			// Set normal ringer mode
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			
			// Set volume depending on what the user want to use
			int soundVolume = (PersistentDataUtils.getSoundActivated(getApplicationContext())) ? PersistentDataUtils.getSoundVolume(getApplicationContext()) : 0;
			// When sound is off in the app settings, the notification stream is set to 0; flags 0
			// shows no volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, soundVolume, 0);
		}

		// ===== DATABASE ===== 

		// opening database
		if (WikangoAndroidApp.sDatabase == null) {
			// The database lives in a static field and is created at most once per process, but it
			// is opened on every splash start.
			WikangoAndroidApp.sDatabase = new Database(getApplicationContext());
		}

		WikangoAndroidApp.sDatabase.openDb();

		// ===== Wait service =====

		while (!WopataAppService.isRunning()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				DebugUtils.log(LOG_NAME, "doStuffInBackground() - "+e.getMessage());
			}
		}

	}

	@Override
	protected void startNextActivity() {
		Intent intent = new Intent(SplashScreenActivity.this, WarningActivity.class);
		// If WarningActivity is already in the task, it is brought to the front instead of being
		// created again.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		andFinishThisOne();
	}



}
