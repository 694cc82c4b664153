/*
 * Shows a one-button message whose content text is picked by an int type read from the launching
 * intent, then closes itself when the user presses back or the center key, or when a 3000 ms timer
 * fires. Each of these closing paths goes through resultForType. It writes a MainActivity.Step
 * ordinal as the stored live mode and returns the code passed to setResult, so the caller learns
 * the outcome both from the result and from persistent data. The timer is created in
 * setLiveOffViews and cancelled in onDestroy, so a pending task is stopped once the activity is
 * destroyed.
 */
package com.mivovik.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.core.contextwrappers.WopataBaseActivity;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * LiveOffActivity
 * 
 * 
 * This activity is launched if the Live Off for older versions is reached
 * 
 * 
 * 
 */
public class LiveOffActivity extends WopataBaseActivity {

	private final String LOG_NAME = getClass().getSimpleName();

	// =====================================================================
	// Intent data
	// =====================================================================

	/** Intent key for the live off type **/
	public static final String LIVE_OFF_TYPE = "messageType";

	// Different type of live off
	public static final int DEFAULT = 0;
	/**
	 * Values read from the LIVE_OFF_TYPE extra; any value not listed here is treated like DEFAULT,
	 * both for the message text and for the result.
	 */
	public static final int NEW_VERSION_NEEDED = 1; // Need to upgrade the application
	public static final int ACCOUNT_ALREADY_USED = 2; // The account is already used
	public static final int ACCOUNT_NO_PRODUCT = 3; // No product on this account
	public static final int ACCOUNT_SUB_EXPIRED = 4; // Subscription expired
	public static final int GPS_LIVE_OFF = 5; // GPS live off
	
	// Different returned state for switching activity
	public static final int LIVE_OFF = -1;
	/**
	 * Negative codes returned through setResult; GPS_LIVE_OFF instead returns its own type value
	 * 5.
	 */
	public static final int PERSISTENT_LIVE_OFF = -2;
	public static final int RECONNECT = -3;

	// =====================================================================
	// Override Activity
	// =====================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		DebugUtils.log(LOG_NAME, "onCreate()");

		super.onCreate(savedInstanceState);
		// The layout must be set before setLiveOffViews runs, since that method looks up the
		// title, content and button views in it.
		setContentView(R.layout.generic_message_one_button);

		// Get intent data
		mType = (getIntent().hasExtra(LIVE_OFF_TYPE)) ? getIntent().getExtras().getInt(LIVE_OFF_TYPE) : DEFAULT;

		setLiveOffViews(mType);
	}

	@Override
	protected void onDestroy() {
		unbindDrawables(findViewById(R.id.root_layout));
		// mTimer stays null until setLiveOffViews runs; cancelling stops a pending 3000 ms task
		// from calling finish after the activity is destroyed.
		if (mTimer != null) mTimer.cancel();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// =====================================================================
	// Hardware button
	// =====================================================================

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returned = false;
		// Back or center sets the result before finish so the caller receives it, and the key is
		// still passed on to the base class.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
			setResult(resultForType(mType));
			finish();
			returned = super.onKeyDown(keyCode, event);
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			// Volume keys are consumed on both down and up, so they do not change the volume while
			// this screen is shown.
			returned = true;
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
	// Activity / view
	// =====================================================================

	/**
	 * Store the live mode for the given type and return the activity result
	 */
	private int resultForType(int type) {
		// NEW_VERSION_NEEDED and ACCOUNT_SUB_EXPIRED store PERSISTENT_LIVE_OFF and return -2.
		// ACCOUNT_ALREADY_USED stores LIVE_OFF but returns RECONNECT (-3). GPS_LIVE_OFF stores its
		// own step and returns 5. Every other type, including DEFAULT and ACCOUNT_NO_PRODUCT,
		// stores LIVE_OFF and returns -1.
		int resultId = 0;
		if (type == GPS_LIVE_OFF) {
			PersistentDataUtils.setLiveMode(getApplicationContext(), MainActivity.Step.GPS_LIVE_OFF.ordinal());
			resultId = GPS_LIVE_OFF;
		} else if (type == NEW_VERSION_NEEDED) {
			PersistentDataUtils.setLiveMode(getApplicationContext(), MainActivity.Step.PERSISTENT_LIVE_OFF.ordinal());

			resultId = PERSISTENT_LIVE_OFF;
		} else if (type == ACCOUNT_ALREADY_USED) {
			PersistentDataUtils.setLiveMode(getApplicationContext(), MainActivity.Step.LIVE_OFF.ordinal());

			resultId = RECONNECT;
		} else if (type == ACCOUNT_SUB_EXPIRED) {
			PersistentDataUtils.setLiveMode(getApplicationContext(), MainActivity.Step.PERSISTENT_LIVE_OFF.ordinal());

			resultId = PERSISTENT_LIVE_OFF;
		} else {
			PersistentDataUtils.setLiveMode(getApplicationContext(), MainActivity.Step.LIVE_OFF.ordinal());
			resultId = LIVE_OFF;
		}
		return resultId;
	}

	/**
	 * Set up the live off message view
	 */
	private void setLiveOffViews(int type) {
		// Set view
		((TextView) findViewById(R.id.title)).setText(R.string.LiveOffTitle);
		final Button button = (Button) findViewById(R.id.button);
		button.setText(R.string.NEXT);
		button.setVisibility(View.INVISIBLE);
		int contentResourceId = R.string.LiveOffInfo;
		switch (type) {
			case NEW_VERSION_NEEDED:
				contentResourceId = R.string.ApplicationNotUpToDate;
				break;
			case ACCOUNT_ALREADY_USED:
				contentResourceId = R.string.DisconnectedErrorInfo;
				// ACCOUNT_ALREADY_USED is the only type that also changes the button label.
				button.setText(R.string.DisconnectedErrorButton);
				break;
			case ACCOUNT_NO_PRODUCT:
				contentResourceId = R.string.PurchaseInvalidLiveOffInfo;
				break;
			case ACCOUNT_SUB_EXPIRED:
				contentResourceId = R.string.SubscriptionExpiredContent;
				break;
			case GPS_LIVE_OFF:
				contentResourceId = R.string.GPSOffMessage;
				break;
			default:
				contentResourceId = R.string.LiveOffInfo;
				break;

		}
		((TextView) findViewById(R.id.content)).setText(contentResourceId);
		// Add listener
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabling the button first keeps a second tap from setting the result again
				// while finish is in progress.
				button.setEnabled(false);
				setResult(resultForType(mType));
				finish();
			}
		});

		// Set Timer
		mTimer = new Timer();
		// The task runs on the Timer's own thread after 3000 ms, unless onDestroy cancelled it.
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// setResult and finish are called here from the Timer's own thread, not from the
				// UI thread.
				setResult(resultForType(mType));
				finish();				
			}
		}, 3000);
	}

	// =====================================================================
	// Data
	// =====================================================================

	/** Current type **/
	private int mType;

	/**
	 * Created by each setLiveOffViews call and cancelled in onDestroy.
	 */
	private Timer mTimer;
}
