/*
 * Supplies the body, a validity test and the two outcome hooks for an advertisements POST handled
 * by JSONRequestListener. Each outcome becomes one AdvertisementsRequestListener call when a
 * listener was given; without one, only the base handling runs.
 */
package com.mivovik.communication.requests;

import android.content.Context;
import android.location.Location;

import com.mivovik.communication.core.JSONRequestListener;
import com.mivovik.communication.core.WopataHttpRequest;
import com.mivovik.communication.listeners.AdvertisementsRequestListener;
import com.mivovik.communication.utils.RequestBodyCreator;
import com.mivovik.config.ServerConfig;
import com.mivovik.enums.Errors;
import com.mivovik.models.advertisement.Advertisements;
import com.mivovik.utils.ServerUtils;

public class AdvertisementsRequest extends JSONRequestListener {
	
	private AdvertisementsRequestListener mListener;
	private Location mLocation;
	
	//Constructors

	public AdvertisementsRequest(final Context context, final AdvertisementsRequestListener listener, final Location location) {
		super(context, Advertisements.class, WopataHttpRequest.Type.POST, ServerConfig.adsUrl(), "ads");
		mListener = listener;
		mLocation = location;
	}

	@Override
	public String generateBody() {
		final RequestBodyCreator creator = new RequestBodyCreator(WopataHttpRequest.Type.POST);
		creator.add("deviceId", ServerUtils.getPhoneUniqueIdentifier(getContext()));
		creator.add("pubFormat", "0");
		creator.add(ServerUtils.getPhoneStats(getContext()));
		creator.add(ServerUtils.getSDInfo(mLocation, false, null));
		return creator.create();
	}

	@Override
	protected <T> boolean isResponseValid(T responseData) {
		Advertisements res = (Advertisements) responseData;
		// NO_ADS is accepted alongside NO_ERROR, so an answer that carries no ads is not treated
		// as an invalid response.
		return res.getError() == Errors.NO_ERROR || res.getError() == Errors.NO_ADS;
	}

	@Override
	public <T> void onRequestError(T responseData, Exception e) {
		super.onRequestError(responseData, e);
		if (mListener != null) {
			final Advertisements res = (Advertisements) responseData;
			// SERVER_NOT_RESPONDING for an I/O failure, the server's own error value for an
			// invalid response that was parsed, and INTERNAL_ERROR for everything else, including
			// an invalid response with no parsed body.
			int errorCode = Errors.INTERNAL_ERROR;
			final Class<? extends Exception> exceptionClass = e.getClass();
			// Exceptions are matched by exact class, so a subclass of either exception falls
			// through to INTERNAL_ERROR.
			if (exceptionClass == JSONRequestListener.RequestIOException.class) {
				errorCode = Errors.SERVER_NOT_RESPONDING;
			} else if (exceptionClass == JSONRequestListener.InvalidResponseException.class) {
				if (res != null) {
					errorCode = res.getError();
				}
			}
			mListener.onAdvertisementsRequestError(errorCode);
		}
	}

	@Override
	public <T> void onRequestSucceed(T responseData) {
		super.onRequestSucceed(responseData);
		if (mListener != null) {
			final Advertisements res = (Advertisements) responseData;
			mListener.onAdvertisementsRequestSucceed(res);
		}
	}

}
