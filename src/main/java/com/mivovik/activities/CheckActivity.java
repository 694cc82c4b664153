/*
 * Chooses its screen in onCreate from the intent's action. The check action shows a connection
 * wheel and sends the account check through ServerConnection; the other actions show a one-button
 * message. The check's answer arrives in onCheckRequestSucceed or onCheckRequestError, which put
 * the response or the code into the result intent and finish. onCheckRequestError is also called
 * directly when there is no location, so MainActivity gets the same error shape either way.
 * onWindowFocusChanged starts and stops the wheel's frame animation.
 */
package com.mivovik.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.communication.ServerConnection;
import com.mivovik.communication.listeners.CheckRequestListener;
import com.mivovik.communication.responses.checkresponses.CheckRequestResponse;
import com.mivovik.core.contextwrappers.WopataBaseActivity;
import com.mivovik.managers.LocationManager;
import com.mivovik.utils.DebugUtils;

/**
 * CheckActivity
 *
 * Started by MainActivity for a result, with an action:
 * - 0: checks the account with the server behind a wheel. Success gives RESULT_OK with the
 *   CheckRequestResponse under RESPONSE_KEY, an error gives RESULT_ERROR (-2) with the code under
 *   ERROR_KEY.
 * - 1: tells that the account still has to be confirmed by mail. The button gives RESULT_OK and
 *   MainActivity goes on.
 * - 2: tells that the application must be updated. The button opens the store page. MainActivity
 *   quits whatever the result.
 * Back gives RESULT_CANCELED, which MainActivity treats as quit.
 */
public class CheckActivity extends WopataBaseActivity implements CheckRequestListener {

	/**
	 * Prefixes the keys below, so ACTION_KEY reads "CheckActivity.actionKey" and can't clash with
	 * another screen's extras.
	 */
	private static final String CLASS_NAME = CheckActivity.class.getSimpleName();

	// =====================================================================
	// Intent data
	// =====================================================================

	/** Intent key of the action (int) **/
	public static final String ACTION_KEY = CLASS_NAME + ".actionKey";
	/** Intent key of the Location sent with the check **/
	public static final String LOCATION_KEY = CLASS_NAME + ".locationKey";
	/** Result key of the CheckRequestResponse (Parcelable) **/
	public static final String RESPONSE_KEY = CLASS_NAME + ".responseKey";
	/** Result key of the error code (int) **/
	public static final String ERROR_KEY = CLASS_NAME + ".errorKey";

	private static final int ACTION_CHECK = 0;
	private static final int ACTION_UNCONFIRMED_ACCOUNT = 1;
	private static final int ACTION_NEED_UPDATE = 2;

	/**
	 * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a failed check
	 * from back.
	 */
	private static final int RESULT_ERROR = -2;

	/** Error code given when the check can't be sent (as the requests' own 9002) **/
	private static final int ERROR_NO_LOCATION = 9002;

	// =====================================================================
	// Override Activity
	// =====================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any layout or text is loaded, so the views below come in the preferred
		// language.
		WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());

		// An absent or unknown action falls to the default branch and runs the check.
		switch (getIntent().getIntExtra(ACTION_KEY, ACTION_CHECK)) {
			case ACTION_UNCONFIRMED_ACCOUNT:
				setMessageViews(R.string.ActivationHoursWithConfirmationMailExpiredTitle,
						R.string.ActivationHoursWithConfirmationMailExpiredContent, R.string.OK, false);
				break;
			case ACTION_NEED_UPDATE:
				setMessageViews(R.string.ApplicationNotUpToDateTitle, R.string.ApplicationNotUpToDate,
						R.string.ApplicationNotUpToDateButton, true);
				break;
			default:
				setConnectionViews();
				// The extra may be null; startCheck decides whether the check can still go out.
				startCheck((Location) getIntent().getParcelableExtra(LOCATION_KEY));
				break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The wheel's animation can only run once the window is shown.
		View wheel = findViewById(R.id.wheel);
		// findViewById returns null when the current layout has no wheel view, so the message
		// screens skip this.
		if (wheel != null) {
			Drawable background = wheel.getBackground();
			// Any other background, or none, is left alone.
			if (background instanceof AnimationDrawable) {
				if (hasFocus) {
					((AnimationDrawable) background).start();
				} else {
					((AnimationDrawable) background).stop();
				}
			}
		}
	}

	// =====================================================================
	// Check
	// =====================================================================

	private void startCheck(Location location) {
		// The request body falls back to the last known location, and fails without any.
		if (location == null && LocationManager.getLastLocation() == null) {
			DebugUtils.log(CLASS_NAME, "no location to check with");
			// Finishes synchronously from onCreate with RESULT_ERROR and 9002, without contacting
			// the server.
			onCheckRequestError(ERROR_NO_LOCATION);
		} else {
			ServerConnection.getInstance(this).startCheckingAccount(this, location, false);
		}
	}

	@Override
	public void onCheckRequestSucceed(CheckRequestResponse res) {
		// After back or an earlier finish, the answer is dropped and the result already set stays.
		if (isFinishing()) {
			return;
		}

		Intent data = new Intent();
		data.putExtra(RESPONSE_KEY, res);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onCheckRequestError(int responseCode) {
		DebugUtils.log(CLASS_NAME, "onCheckRequestError(" + responseCode + ")");
		// Logged before the guard, so even a late error shows in the log.
		if (isFinishing()) {
			return;
		}

		Intent data = new Intent();
		data.putExtra(ERROR_KEY, responseCode);
		setResult(RESULT_ERROR, data);
		finish();
	}

	// =====================================================================
	// Activity / view
	// =====================================================================

	private void setConnectionViews() {
		// The wheel layout; its animation starts in onWindowFocusChanged.
		setContentView(R.layout.generic_message_wheel);
		((TextView) findViewById(R.id.title)).setText(R.string.StartupConnectionTitle);
		((TextView) findViewById(R.id.content)).setText(R.string.StartupConnectionInfo);
	}

	/**
	 * Builds a one-button message; openStore is true only for the update action.
	 */
	private void setMessageViews(int titleId, int contentId, int buttonTextId, final boolean openStore) {
		setContentView(R.layout.generic_message_one_button);
		((TextView) findViewById(R.id.title)).setText(titleId);
		((TextView) findViewById(R.id.content)).setText(contentId);

		final Button button = (Button) findViewById(R.id.button);
		button.setText(buttonTextId);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled so a second tap can't finish twice.
				button.setEnabled(false);
				if (openStore) {
					// The store is opened before finishing. The result is RESULT_OK whether or not
					// a store exists, and MainActivity decides what follows.
					openStorePage();
				}
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private void openStorePage() {
		try {
			// A market: URI for this package. On a device with no app for it, the launch lands in
			// the catch and the screen still finishes.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} catch (ActivityNotFoundException e) {
			DebugUtils.log(CLASS_NAME, "no store application");
		}
	}
}
