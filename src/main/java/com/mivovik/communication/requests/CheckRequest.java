/*
 * Posts an account check with device id, phone stats and location info, and hands the parsed
 * CheckRequestResponse or an error code to a CheckRequestListener. As a JSONRequestListener
 * subclass it supplies the body, a validity test on the response's error field and the two outcome
 * hooks; randomServer is only passed through to the base constructor.
 */
package com.mivovik.communication.requests;

import android.content.Context;
import android.location.Location;

import com.mivovik.communication.core.JSONRequestListener;
import com.mivovik.communication.core.WopataHttpRequest;
import com.mivovik.communication.listeners.CheckRequestListener;
import com.mivovik.communication.responses.checkresponses.CheckRequestResponse;
import com.mivovik.communication.utils.RequestBodyCreator;
import com.mivovik.config.ServerConfig;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.ServerUtils;

public class CheckRequest extends JSONRequestListener {
	
	private CheckRequestListener mListener;
	private Location mLocation;
	
	//Constructors
	
	public CheckRequest(final Context context, final CheckRequestListener listener, final Location location, final boolean randomServer) {
		super(context, CheckRequestResponse.class, WopataHttpRequest.Type.POST, ServerConfig.checkUrl(), "checkAccount", randomServer);
		mListener = listener;
		mLocation = location;
	}

	@Override
	public String generateBody() {
		final RequestBodyCreator creator = new RequestBodyCreator(WopataHttpRequest.Type.POST);
		creator.add("deviceId", ServerUtils.getPhoneUniqueIdentifier(getContext()));
		// The accountId field is present in every check body but is always sent empty.
		creator.add("accountId", "");
		creator.add(ServerUtils.getPhoneStats(getContext()));
		creator.add(ServerUtils.getSDInfo(mLocation, false, null));
		return creator.create();
	}

	@Override
	protected <T> boolean isResponseValid(T responseData) {
		CheckRequestResponse res = (CheckRequestResponse) responseData;
		DebugUtils.log("Check Request", "response error : " + res.error);
		// Only error 0 is valid; any other value, logged just above, makes the response invalid.
		return res.error == 0;
	}

	@Override
	public <T> void onRequestError(T responseData, Exception e) {
		super.onRequestError(responseData, e);
		if (mListener != null) {
			final CheckRequestResponse res = (CheckRequestResponse) responseData;
			// 9001 for an I/O failure, the server's error value for an invalid response with a
			// parsed body, and 9002 otherwise. For example, a reply with error 3 reports 3 to the
			// listener.
			int errorCode = 9002;
			final Class<? extends Exception> exceptionClass = e.getClass();
			if (exceptionClass == JSONRequestListener.RequestIOException.class) {
				DebugUtils.log("speedalert", "error 0");
				errorCode = 9001;
			} else if (exceptionClass == JSONRequestListener.InvalidResponseException.class) {
				if (res != null) {
					DebugUtils.log("speedalert", "error 1");
					errorCode = res.error;
				}
			}
			mListener.onCheckRequestError(errorCode);
		}
	}

	@Override
	public <T> void onRequestSucceed(T responseData) {
		super.onRequestSucceed(responseData);
		if (mListener != null) {
			final CheckRequestResponse res = (CheckRequestResponse) responseData;
			// The whole response object is handed over, not selected fields.
			mListener.onCheckRequestSucceed(res);
		}
	}
	
}
