/*
 * Sends a purchase receipt by POST together with the stored account id, device id, phone stats and
 * stored country, and reports the outcome to a BillingRequestListener. The class plugs into
 * JSONRequestListener by supplying generateBody, isResponseValid and the two outcome hooks. On
 * success the response's accountId and expirationDate are passed on.
 */
package com.mivovik.communication.requests;

import android.content.Context;

import com.mivovik.communication.core.JSONRequestListener;
import com.mivovik.communication.core.WopataHttpRequest;
import com.mivovik.communication.listeners.BillingRequestListener;
import com.mivovik.communication.responses.billingresponses.BillingRequestResponse;
import com.mivovik.communication.utils.RequestBodyCreator;
import com.mivovik.config.ServerConfig;
import com.mivovik.utils.PersistentDataUtils;
import com.mivovik.utils.ServerUtils;

public class BillingRequest extends JSONRequestListener {
	
	private String mReceipt;
	private BillingRequestListener mListener;
	
	//Constructors
	
	public BillingRequest(final Context context, final BillingRequestListener listener, final String receipt) {
		super(context, BillingRequestResponse.class, WopataHttpRequest.Type.POST, ServerConfig.billingUrl(), "billingRequest");
		mListener = listener;
		mReceipt = receipt;
	}

	@Override
	public String generateBody() {
		final String phoneCountry = PersistentDataUtils.getCurrentCountryCode(getContext());
		final RequestBodyCreator creator = new RequestBodyCreator(WopataHttpRequest.Type.POST);
		creator.add("accountId", PersistentDataUtils.getAccountId(getContext()));
		creator.add("deviceId", ServerUtils.getPhoneUniqueIdentifier(getContext()));
		creator.add(ServerUtils.getPhoneStats(getContext()));
		creator.add("androidReceipt", mReceipt);
		creator.add("country", phoneCountry);
		return creator.create();
	}

	@Override
	protected <T> boolean isResponseValid(T responseData) {
		BillingRequestResponse res = (BillingRequestResponse) responseData;
		// Valid only when errors holds exactly one entry and that entry is 0. A null list, an
		// empty list or a two-entry list such as [0, 5] all fail.
		return res.errors != null && res.errors.size() == 1 && res.errors.get(0).intValue() == 0;
	}

	@Override
	public <T> void onRequestError(T responseData, Exception e) {
		super.onRequestError(responseData, e);
		if (mListener != null) {
			final BillingRequestResponse res = (BillingRequestResponse) responseData;
			// 9001 marks an I/O failure and 9002 is the default for any other exception, matched
			// by exact class. On an invalid response the first server error is used, so errors
			// [14] reports 14, while a null or empty list keeps 9002.
			int errorCode = 9002;
			final Class<? extends Exception> exceptionClass = e.getClass();
			if (exceptionClass == JSONRequestListener.RequestIOException.class) {
				errorCode = 9001;
			} else if (exceptionClass == JSONRequestListener.InvalidResponseException.class) {
				if (res != null && res.errors != null && res.errors.size() > 0) {
					errorCode = res.errors.get(0).intValue();
				}
			}
			mListener.onBillingRequestError(errorCode);
		}
	}

	@Override
	public <T> void onRequestSucceed(T responseData) {
		super.onRequestSucceed(responseData);
		if (mListener != null) {
			final BillingRequestResponse res = (BillingRequestResponse) responseData;
			// The response's expirationDate field is what the listener receives as its
			// expirationTime argument.
			mListener.onBillingRequestSucceed(res.accountId, res.expirationDate);
		}
	}
	
}
