/*
 * Shows a volume screen for the notification stream and then closes back to the caller. The seek
 * bar and the volume keys change the system notification volume through AudioManager, and each
 * change plays a test sound unless the ringer is silent or on vibrate. On back, or after 15
 * seconds without input, saveNewVolume stores the current level and whether sound is on.
 * goToMainMenuActivity then finishes with RESULT_OK or the timeout result. The inactivity timer is
 * created in onResume and torn down in onStop, and onResume also re-syncs the seek bar with the
 * current volume and ringer mode.
 */
package com.mivovik.activities.menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.contextwrappers.WopataBaseActivity;
import com.mivovik.media.MediaPlayer;
import com.mivovik.media.WikangoSoundItem;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SoundMenuActivity extends WopataBaseActivity
{
	private final String LOG_NAME = getClass().getSimpleName();
	
	/**
	 * Time of the last key press or touch; onKeyDown and onUserInteraction reset it, and the timer
	 * thread compares against it.
	 */
	private long mStartTime; //menu state management
	private Timer mUserInactivityTimer; //menu state management
	private TimerTask mUserInactivityTimerTask; //menu state management
	
	private final long mTimeout = 1000 * 15; //menu state management
	
	/**
	 * Set by showSoundView during onCreate and cleared only by returnToMainMenu just before
	 * finishing, so key handling normally takes the volume-screen branch.
	 */
	private boolean mSettingsVolumeDisplayed = false;
	
	private SeekBar mSeekBar;
	private AudioManager mAudioManager;
	
    /**
     * Cancels the inactivity timer so it cannot save or finish while the activity is stopped;
     * onResume schedules a fresh one.
     */
    public void onStop() {
        super.onStop();
        
        if( mUserInactivityTimerTask != null) {
        	mUserInactivityTimerTask.cancel();
        	mUserInactivityTimerTask = null;
        }
        
        if( mUserInactivityTimer != null) {
        	mUserInactivityTimer.cancel();
        	mUserInactivityTimer.purge();
        	mUserInactivityTimer = null;
        }	
    }
	
	public void onResume() {
		WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
		
		super.onResume();
		
		mStartTime = System.currentTimeMillis();
		// A pause without a stop leaves the previous timer running, so it is cancelled here.
		if( mUserInactivityTimer != null) mUserInactivityTimer.cancel();
		mUserInactivityTimer = new Timer();
		mUserInactivityTimerTask = new UserInactivityTimerTask();
		mUserInactivityTimer.scheduleAtFixedRate(mUserInactivityTimerTask, 0, 1000 );
		
		// The volume or ringer mode may have changed while the activity was paused, so the seek
		// bar's maximum, position and enabled state are read again; the null checks skip this sync
		// when either lookup fails.
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mSeekBar = (SeekBar) findViewById(R.id.seekbar_soud);
        if (mSeekBar != null) {
        	if (mAudioManager != null) {
              	mSeekBar.setMax(PersistentDataUtils.getDefaultSound());
        		mSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        		mSeekBar.setEnabled(!isSilentOrVibrateMode());
        	}
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
		super.onCreate(savedInstanceState);
        showSoundView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		mStartTime = System.currentTimeMillis();

		// Handled keys return true without reaching the superclass; unhandled ones fall through to
		// super.onKeyDown at the end.
		boolean ret = true; 
		if (mSettingsVolumeDisplayed) {
		    switch(keyCode) {
		    	case KeyEvent.KEYCODE_BACK:
		    		// Volume is stored before closing, because returnToMainMenu finishes the
		    		// activity.
		    		saveNewVolume();
					returnToMainMenu();
					return ret;
		    	// Left and right are consumed here without changing anything.
		    	case KeyEvent.KEYCODE_DPAD_RIGHT:
		    	case KeyEvent.KEYCODE_DPAD_LEFT:
		    		return ret;
		    	case KeyEvent.KEYCODE_DPAD_CENTER:
					if (!isSilentOrVibrateMode()) {
			    		playTestSound();
					}
		    		return ret;
		        // Raising runs even in silent or vibrate mode, re-enables the seek bar and syncs
		        // it to the new stream level; lowering is skipped in those modes.
		        case KeyEvent.KEYCODE_VOLUME_UP:
					mAudioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_RAISE, 0);
					mSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
					mSeekBar.setEnabled(true);
		        	return ret;	
		        case KeyEvent.KEYCODE_VOLUME_DOWN:
		        	if (!isSilentOrVibrateMode()) {
		        		mAudioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_LOWER, 0);
		        		mSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		        	}
		        	return ret;
		        default:
		        	break;
		    }
		} else {	
		    // Reached only after returnToMainMenu has cleared the flag: back finishes with
		    // RESULT_OK, and volume keys are consumed unless the ringer is silent or on vibrate,
		    // in which case they go to the superclass.
		    switch(keyCode) {
		    	case KeyEvent.KEYCODE_BACK:
		        	goToMainMenuActivity(false);
		    		return ret;
		        case KeyEvent.KEYCODE_VOLUME_DOWN:
		        	if (!isSilentOrVibrateMode()) {
		        		return ret;
		        	}
		        	break;
		        case KeyEvent.KEYCODE_VOLUME_UP:
		        	if (!isSilentOrVibrateMode()) {
		        		return ret;
		        	}
		        	break;
		    }
		}
		ret = super.onKeyDown(keyCode, event);

	    return ret;
	}
	
	public void onUserInteraction() {
		// called when user hit key!
		mStartTime = System.currentTimeMillis();
		super.onUserInteraction();
	}
	
	/**
	 * Follows the same rule as onKeyDown for volume keys: consumed unless the ringer is silent or
	 * on vibrate.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {	

	    switch(keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        	if (!isSilentOrVibrateMode()) {
	        		return true;
	        	}
	        	break;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        	if (!isSilentOrVibrateMode()) {
	        		return true;
	        	}
	        	break;
	    }
	    
	    return super.onKeyUp(keyCode, event);
	}
	
	private void showSoundView(){
		mSettingsVolumeDisplayed = true;
		setContentView(R.layout.settings_sound);
		setSoundView();
	}
	
	private void setSoundView() {
		
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mSeekBar = (SeekBar) findViewById(R.id.seekbar_soud);
        final TextView contentText = (TextView)findViewById(R.id.content);

      	// The seek bar runs from 0 to the stored default level and starts at the current
      	// notification volume; it is disabled while the ringer is silent or on vibrate.
      	mSeekBar.setMax(PersistentDataUtils.getDefaultSound());
		mSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		mSeekBar.setEnabled(!isSilentOrVibrateMode());
		mSeekBar.setOnSeekBarChangeListener(
			      new SeekBar.OnSeekBarChangeListener() {
			        // Also fires for setProgress calls made by the volume keys, because fromUser
			        // is ignored, so every level change plays the test sound.
			        public void onProgressChanged(SeekBar seekBar, 
			                                      int progress, boolean fromUser) {
			        	if (!isSilentOrVibrateMode()) {
				    		playTestSound();
			        	}
			        }
			 
			        public void onStartTrackingTouch(SeekBar seekBar) {
			        }
			 
			        // The system volume is written only when a drag ends, not at each step of it.
			        public void onStopTrackingTouch(SeekBar seekBar) {
			          int progress = seekBar.getProgress();
			          DebugUtils.log(LOG_NAME, "setOnSeekBarChangeListener onStopTrackingTouch onKeyDown: " + progress);
	    			  mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, progress, 0);
			        }
			      });
		setTitle( getResources().getString(R.string.soundVolumeTitleLabel) );
		contentText.setText( getResources().getString(R.string.soundVolumeTitleLabel) );
	}

	private void playTestSound() {
		// The music volume is saved and faded to 0 before the single test item is sent as a
		// sounds-received broadcast.
		MediaPlayer.saveMusicVolume();
		MediaPlayer.fadeVolume(0);
		
    	final ArrayList<WikangoSoundItem> testSounds = new ArrayList<WikangoSoundItem>();
    	testSounds.add(new WikangoSoundItem(this, "100", false, 0, null));
		WikangoBroadcastHandler.sendSoundsReceivedBroadcast(getApplicationContext(), testSounds, 2);
	}
	
	private void returnToMainMenu() {
		mSettingsVolumeDisplayed = false;
		goToMainMenuActivity( false );
	}

	private class UserInactivityTimerTask extends TimerTask
	{
		@Override
		public void run() 
		{
			long currentTime = System.currentTimeMillis();
			if( currentTime >= mStartTime + mTimeout ) {
				saveNewVolume();
				goToMainMenuActivity( true );
			}
		}
	}
	
	private void goToMainMenuActivity(boolean forTimeOut) 
	{
		if(forTimeOut)
			setResult(MainMenuActivity.RESULT_TIMEOUT); // closed after user inactivity
		else
			setResult(Activity.RESULT_OK);
		finish();
	}
	
	private void saveNewVolume() {
		// A level of 0 marks sound as off but leaves the stored volume unchanged: level 0 stores
		// only activated false, while level 5 stores activated true and volume 5.
		int newVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		boolean active = newVolume > 0;
		DebugUtils.log(LOG_NAME, "saveNewVolume" + active);
		PersistentDataUtils.setSoundActivated(getApplicationContext(), active);
		if (active) {
			PersistentDataUtils.setSoundVolume(getApplicationContext(), newVolume);
		}
	}
	
	private boolean isSilentOrVibrateMode() {
    	// Starts as true, so a missing AudioManager counts as silent or vibrate, which disables
    	// the seek bar and the test sounds.
    	boolean vibrate = true;
    	AudioManager audioManager  = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null)
		{
			int soundMode = audioManager.getRingerMode();
			if(soundMode == AudioManager.RINGER_MODE_VIBRATE || soundMode == AudioManager.RINGER_MODE_SILENT) 
				vibrate = true;
			else 
				vibrate = false;
		}
		return vibrate;
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
}
