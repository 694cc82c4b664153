/*
 * Runs two requests in a chain. onCreate asks ServerConnection for advertisements with this screen
 * as the listener, the first usable ad's path then feeds an image request, and the bitmap is shown
 * in a bare ImageView. Every ending, whether an error, an empty answer, a tap or the timer, goes
 * through close, which cancels the pending timer and finishes with RESULT_OK at most once.
 * mAdvertisement carries the chosen ad between the two callbacks and holds its bitmap, which
 * onDestroy releases along with the view's drawable.
 */
package com.mivovik.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.mivovik.communication.ServerConnection;
import com.mivovik.communication.listeners.AdvertisementsRequestListener;
import com.mivovik.communication.listeners.ImageRequestListener;
import com.mivovik.core.contextwrappers.WopataBaseActivity;
import com.mivovik.managers.LocationManager;
import com.mivovik.models.advertisement.Advertisement;
import com.mivovik.models.advertisement.Advertisements;
import com.mivovik.utils.DebugUtils;

import java.util.List;

/**
 * Asks the server for an ad at the given location and shows its image full screen for the ad's
 * duration. A tap opens the ad's redirection. With no ad, an error or no image, the screen closes
 * at once. MainActivity goes on to the server check whatever the result.
 */
public class AdsActivity extends WopataBaseActivity implements AdvertisementsRequestListener, ImageRequestListener {

	private static final String LOG_NAME = AdsActivity.class.getSimpleName();

	/** Intent key of the Location the ads are asked for (MainActivity.goToAdsActivity) **/
	private static final String LOCATION_KEY = "locationKey";

	/** Server error value meaning there is no ad to show **/
	private static final int NO_ADVERTISEMENT = 20;

	// =====================================================================
	// Override Activity
	// =====================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// May be null when the starter gave no location; the request is then made with null.
		Location location = getIntent().getParcelableExtra(LOCATION_KEY);

		// The request body falls back to the last known location, and fails without any.
		if (location == null && LocationManager.getLastLocation() == null) {
			DebugUtils.log(LOG_NAME, "no location, no ads");
			// Finishes before any content view is set, so nothing is drawn.
			close();
		} else {
			ServerConnection.getInstance(this).startAdvertisements(this, location);
		}
	}

	@Override
	protected void onDestroy() {
		// A close still pending from showAdvertisement must not run once the screen is destroyed.
		mHandler.removeCallbacks(mCloseRunnable);
		if (mImageView != null) {
			// Both references to the bitmap are dropped, so neither the view nor the ad keeps the
			// image.
			mImageView.setImageDrawable(null);
		}
		if (mAdvertisement != null) {
			mAdvertisement.setImage(null);
		}
		super.onDestroy();
	}

	// =====================================================================
	// Listeners (called on the main thread, through the requests' handlers)
	// =====================================================================

	@Override
	public void onAdvertisementsRequestSucceed(Advertisements advertisements) {
		// An answer that arrives after close is ignored, so no image request starts for a closing
		// screen.
		if (isFinishing()) {
			return;
		}

		List<Advertisement> ads = advertisements.getAds();

		// Error 20 is a valid answer with nothing to show.
		if (advertisements.getError() == NO_ADVERTISEMENT || ads == null || ads.isEmpty()
				|| ads.get(0) == null || ads.get(0).getPath() == null || ads.get(0).getPath().length() == 0) {
			close();
		} else {
			// Only the first ad is ever used; it is kept so the image callback can attach the
			// bitmap to it.
			mAdvertisement = ads.get(0);
			ServerConnection.getInstance(this).startImage(this, mAdvertisement.getPath());
		}
	}

	@Override
	public void onAdvertisementsRequestError(int responseCode) {
		DebugUtils.log(LOG_NAME, "onAdvertisementsRequestError(" + responseCode + ")");
		close();
	}

	@Override
	public void onImageRequestSucceed(Bitmap bitmap) {
		// Also skips an image answer when no ad was chosen, since showAdvertisement could not use
		// it.
		if (isFinishing() || mAdvertisement == null) {
			return;
		}

		mAdvertisement.setImage(bitmap);
		showAdvertisement();
	}

	@Override
	public void onImageRequestError(int responseCode) {
		DebugUtils.log(LOG_NAME, "onImageRequestError(" + responseCode + ")");
		close();
	}

	// =====================================================================
	// Activity / view
	// =====================================================================

	/**
	 * Shows the ad's image and closes after its duration, in seconds. A non-positive duration
	 * closes at once.
	 */
	private void showAdvertisement() {
		int duration = mAdvertisement.getDuration();

		// Checked before the view is built, so a zero duration never shows the image.
		if (duration <= 0) {
			close();
			return;
		}

		// There is no ads layout: the image view is the whole content.
		mImageView = new ImageView(this);
		mImageView.setBackgroundColor(Color.BLACK);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.setImageBitmap(mAdvertisement.getImage());
		mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled at once so a second tap can't open the redirection twice.
				v.setEnabled(false);
				openRedirection();
			}
		});
		setContentView(mImageView);

		// The duration is in seconds, so 5 gives a 5000 ms delay. The long literal keeps the
		// product from overflowing int.
		mHandler.postDelayed(mCloseRunnable, duration * 1000L);
	}

	private void openRedirection() {
		String url = mAdvertisement.getUrl();

		// An empty or missing URL skips the launch and only closes. With no app to handle the URI,
		// the failure is only logged.
		if (url != null && url.length() > 0) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				DebugUtils.log(LOG_NAME, "no activity for " + url);
			}
		}
		close();
	}

	/**
	 * Ends the screen once; MainActivity goes on whatever the result.
	 */
	private void close() {
		// Cancelling here means that a tap or an error before the timer leaves no second close
		// pending.
		mHandler.removeCallbacks(mCloseRunnable);
		if (!isFinishing()) {
			// RESULT_OK is set on every path, so the caller can't tell a shown ad from none.
			setResult(RESULT_OK);
			finish();
		}
	}

	// =====================================================================
	// Data
	// =====================================================================

	private Advertisement mAdvertisement;

	private ImageView mImageView;

	/**
	 * Created with the activity on the main thread, so mCloseRunnable runs there.
	 */
	private final Handler mHandler = new Handler();

	private final Runnable mCloseRunnable = new Runnable() {

		@Override
		public void run() {
			close();
		}
	};
}
