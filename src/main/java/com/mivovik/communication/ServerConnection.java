/*
 * Singleton entry point for server calls: each start method builds a fresh request object around
 * the application context and the caller's listener, then starts it. As a LocationListener it
 * keeps the latest fix, which startRealTimeAlerts falls back on. Account checks report to this
 * object rather than to the caller. That lets it repeat a failed check on a random server before
 * passing the result on, keeping the caller, the location and a retry count between calls.
 * startUpdate keeps its request so cancelUpdate can interrupt it.
 */
package com.mivovik.communication;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.mivovik.communication.listeners.AdvertisementsRequestListener;
import com.mivovik.communication.listeners.BillingRequestListener;
import com.mivovik.communication.listeners.CheckRequestListener;
import com.mivovik.communication.listeners.ImageRequestListener;
import com.mivovik.communication.listeners.LoginRequestListener;
import com.mivovik.communication.listeners.ProductsRequestListener;
import com.mivovik.communication.listeners.RegisterRequestListener;
import com.mivovik.communication.listeners.SendRTARequestListener;
import com.mivovik.communication.listeners.UpdateCarRequestListener;
import com.mivovik.communication.listeners.UpdateRequestListener;
import com.mivovik.communication.requests.AdvertisementsRequest;
import com.mivovik.communication.requests.BillingRequest;
import com.mivovik.communication.requests.CheckRequest;
import com.mivovik.communication.requests.ImageRequest;
import com.mivovik.communication.requests.LoginRequest;
import com.mivovik.communication.requests.ProductsRequest;
import com.mivovik.communication.requests.RegisterRequest;
import com.mivovik.communication.requests.SendRTARequest;
import com.mivovik.communication.requests.UpdateCarRequest;
import com.mivovik.communication.requests.UpdateRequest;
import com.mivovik.communication.responses.checkresponses.CheckRequestResponse;
import com.mivovik.models.alerts.Alert;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;

public class ServerConnection implements LocationListener, CheckRequestListener {

	private static ServerConnection sInstance = null;
	
	/**
	 * Last fix delivered by onLocationChanged; null until the first update arrives.
	 */
	private Location mCurrentLocation;
	private Context mContext;
	/**
	 * Retries already made for the current account check; reset to 0 when a check succeeds or its
	 * error is passed on.
	 */
	private int checkAccountRetry = 0;
	/**
	 * Caller and location of the most recent startCheckingAccount, reused when a failed check is
	 * repeated.
	 */
	private CheckRequestListener mCheckRequestListener;
	private Location mLocation;
	/**
	 * Request from the last startUpdate; null before the first one.
	 */
	private UpdateRequest mUpdateRequest = null;

	/**
	 * Only the application context of the first caller is kept, so pContext is ignored on later
	 * calls and no Activity is held.
	 */
	public static ServerConnection getInstance(Context pContext) {
		if (sInstance == null) {
			sInstance = new ServerConnection(pContext.getApplicationContext());
		}
		return sInstance;
	}
	
	private ServerConnection(Context pContext) {
		this.mContext = pContext;
	}
	
	public void startLoginAccount(LoginRequestListener listener, String login, String password) {
		LoginRequest request = new LoginRequest(mContext, listener, login, password);
		request.execute();
	}
	
	public void startGetProducts(ProductsRequestListener pListener, String pCountry) {
		ProductsRequest request = new ProductsRequest(pListener, pCountry);
		request.execute(mContext);
	}
	
	public void startRegister(RegisterRequestListener pListener, String pPseudo, String pPassword, String pEmail) {
		RegisterRequest request = new RegisterRequest(mContext, pListener, pPseudo, pPassword, pEmail);
		request.execute();
	}
	
	public void startUpdateCar(UpdateCarRequestListener pListener, String pCarModel, String pCarColor) {
		UpdateCarRequest request = new UpdateCarRequest(mContext, pListener, pCarModel, pCarColor);
		request.execute();
	}
	
	public void startRealTimeAlerts(SendRTARequestListener listener, Location location, int action, Alert alert, int direction, String roadName){
		
		// A null location falls back to the last fix; with neither, nothing is sent and the
		// listener is never called.
		if (location == null) {
			if (mCurrentLocation != null) {
				location = mCurrentLocation;
			} else {
				DebugUtils.log("ServerConnection", "no valid location found");
				return;
			}
		}
		SendRTARequest request = new SendRTARequest(this.mContext, listener, location, action, alert, direction, roadName);
		request.execute();
	}
	
	/**
	 * Reads the stored country code and that country's last update time stamp and hands both to
	 * the request.
	 */
	public void startUpdate(UpdateRequestListener listener) {
		String currentCountryCode = PersistentDataUtils.getCurrentCountryCode(this.mContext);
		long lastUpdateTS = PersistentDataUtils.getLastUpdateTimeStamp(this.mContext, currentCountryCode);

		this.mUpdateRequest = new UpdateRequest(listener);
		this.mUpdateRequest.execute(lastUpdateTS, currentCountryCode, this.mContext);
	}
	
	/**
	 * Must follow startUpdate, since mUpdateRequest is null before it; only the most recent update
	 * request is interrupted.
	 */
	public void cancelUpdate() {
		this.mUpdateRequest.interruptProcessingContent();
	}
	
	public void startAdvertisements(AdvertisementsRequestListener listener, Location pLocation) {
		AdvertisementsRequest request = new AdvertisementsRequest(mContext, listener, pLocation);
		request.execute();
	}
	
	public void startImage(ImageRequestListener pListener, String pImageName) {
		ImageRequest request = new ImageRequest(mContext, pListener, pImageName);
		request.execute();
	}
	
	/**
	 * A new call replaces the stored listener, so only the latest caller is notified, even of an
	 * earlier check's result.
	 */
	public void startCheckingAccount(CheckRequestListener listener, Location location, boolean withRandomServer) {
		this.mCheckRequestListener = listener;
		this.mLocation = location;
		CheckRequest request = new CheckRequest(this.mContext, this, location, withRandomServer);
		request.execute();
	}

	/**
	 * For code 9001 the check is repeated while the count is 0, 1 or 2, and a fourth failure
	 * (count 3) resets the count and reaches the caller. Any other code is passed on at once.
	 */
	@Override
	public void onCheckRequestError(int errorCode) {
		// server unreachable: retry on a random server a limited number of times
		if (errorCode == 9001 && checkAccountRetry < 3) {
			checkAccountRetry ++;
			startCheckingAccount(this.mCheckRequestListener, this.mLocation, true);
		} else {
			checkAccountRetry = 0;
			if (this.mCheckRequestListener != null) {
				this.mCheckRequestListener.onCheckRequestError(errorCode);
			}
		}
	}
	
	/**
	 * Clears the retry count so the next check again gets three retries.
	 */
	@Override
	public void onCheckRequestSucceed(CheckRequestResponse response) {
		checkAccountRetry = 0;
		if (this.mCheckRequestListener != null) {
			this.mCheckRequestListener.onCheckRequestSucceed(response);
		}
	}
	
	public void startBilling(BillingRequestListener listener, String token) {
		BillingRequest request = new BillingRequest(mContext, listener, token);
		request.execute();
	}

	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}
