package com.mivovik.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.activities.fragments.MyCarFragment;
import com.mivovik.communication.listeners.UpdateCarRequestListener;
import com.mivovik.utils.PersistentDataUtils;

/**
 * Lets the user set the car model and colour, either inside a result flow or as a step before
 * MainActivity.
 */
public class MyCarActivity extends FragmentActivity implements UpdateCarRequestListener {
	
	// =====================================================================
	// Intent data
	// =====================================================================	
	
	/** Intent key for information request for result (boolean) **/
	public static final String FOR_RESULT_DATA = "forResultData";
	
	// =====================================================================
	// Override Activity
	// =====================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		
		// Get for result info
		Bundle extras = getIntent().getExtras();
		// With no extras the screen acts as not-for-result.
		mForResult = (extras != null) ? extras.getBoolean(FOR_RESULT_DATA, false) : false;
		// In result mode the screen follows the sensor. Otherwise it is locked to portrait.
		if (mForResult) {
			// Automatically set orientation depending on sensors
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			// Force orientation for portrait
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// On recreation the fragment manager restores the fragment itself. Adding it again would
		// stack a second copy in the container. After a message replaced it, it is added again.
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_layout) == null) {
			// mForResult doubles as loadUser: in result mode the fragment is prefilled with the
			// stored model and colour.
			addMyCarFragment(mForResult);
		}
	}
	
	// =====================================================================
	// Hardware button
	// =====================================================================

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returned = false;
		// Outside result mode, back is swallowed on both down and up so the user can't leave this
		// step. In result mode back behaves normally.
		if (!mForResult && (keyCode == KeyEvent.KEYCODE_BACK)) {
			returned = true;
		} else {
			returned = super.onKeyDown(keyCode, event);
		}
		return returned;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean returned = false;
		if (!mForResult && (keyCode == KeyEvent.KEYCODE_BACK)) {
			returned = true;
		} else {
			returned = super.onKeyUp(keyCode, event);
		}
		return returned;
	}

	// =====================================================================
	// API listener
	// =====================================================================
	
	@Override
	public void onUpdateCarRequestSucceed(String carModel, String carColor,
			String accountId) {
		// In result mode the caller gets RESULT_OK directly. Otherwise the fragment is swapped for
		// the success message.
		if (mForResult) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			removeMyCarFragment();
			showUpdateCarSucceedView();
		}
	}

	@Override
	public void onUpdateCarRequestError(int messageId) {
		// The error view is shown in both modes. In result mode, RESULT_CANCELED is only set from
		// its button.
		removeMyCarFragment();
		showUpdateCarErrorView();
	}

	// =====================================================================
	// Fragment
	// =====================================================================

	/**
	 * Add my car management fragment
	 */
	private void addMyCarFragment(boolean loadUser) {
		// Build fragment
		Fragment myCarFragment;
		if (loadUser) {
			String carModel = PersistentDataUtils.getCarModel(this);
			String carColor = PersistentDataUtils.getCarColor(this);
			myCarFragment = new MyCarFragment(carModel, carColor);
		} else {
			myCarFragment = new MyCarFragment();
		}

		this.getSupportFragmentManager().beginTransaction().add(R.id.fragment_layout, myCarFragment).commit();
	}

	/**
	 * Remove my car management fragment
	 */
	private void removeMyCarFragment() {
		// This is the fragment addMyCarFragment placed in R.id.fragment_layout.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
		// An answer may come after the state was saved, when a plain commit throws.
		this.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
	}

	// =====================================================================
	// View
	// =====================================================================

	/**
	 * Show error for update car message
	 */
	private void showUpdateCarErrorView() {

		// Set view layout
		setContentView(R.layout.generic_message_one_button);

		// Find view elements
		final Button button = (Button) findViewById(R.id.button);

		// Set view
		((TextView) findViewById(R.id.title)).setText(getString(R.string.NewAccountUpdateCarFailTitle));
		((TextView) findViewById(R.id.content)).setText(getString(R.string.NewAccountUpdateCarFailContent));
		final TextView link = (TextView) findViewById(R.id.link);
		button.setText(getString(R.string.NEXT));
		link.setText(Html.fromHtml(getString(R.string.AppLink)));
		link.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + link.getText().toString()));
				startActivity(browserIntent);
			}
		});
		
		button.setEnabled(true);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mForResult) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				} else {
					// Disabled so repeated taps can't start MainActivity twice.
					button.setEnabled(false);
					goToMainActivityToCheck();
				}
			}
		});
	}
	
	/**
	 * Show update car succeed message
	 */
	private void showUpdateCarSucceedView() {

		// Set view layout
		setContentView(R.layout.generic_message_one_button);

		// Find view elements
		final Button button = (Button) findViewById(R.id.button);

		// Set view
		((TextView) findViewById(R.id.title)).setText(getString(R.string.NewAccountValidatedTitle));
		((TextView) findViewById(R.id.content)).setText(getString(R.string.NewAccountValidatedContent));
		button.setText(getString(R.string.NEXT));
		button.setEnabled(true);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				button.setEnabled(false);
				goToMainActivityToCheck();
			}
		});
	}

	// =====================================================================
	// Activity
	// =====================================================================

	/**
	 * Go to waiting for the server
	 */
	private void goToMainActivityToCheck() {
		Intent intent = new Intent(this, MainActivity.class);
		// Step is an enum and so Serializable, which is how it travels as an extra.
		intent.putExtra(MainActivity.STEP_KEY, MainActivity.Step.WAITING_FOR_SERVER);
		startActivity(intent);
		// Finishing keeps this screen out of the back stack once MainActivity takes over.
		finish();
	}
	
	// =====================================================================
	// Data
	// =====================================================================
	
	/** Boolean for information for result **/
	private boolean mForResult = false;
}
