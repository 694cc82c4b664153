/*
 * Posts login credentials (email and password) with the stored account id, device id, language and
 * country, and reports the server's account id or an error code to a LoginRequestListener. It
 * plugs into JSONRequestListener through generateBody, isResponseValid and the two outcome hooks.
 * It parses into LoginRequestResponse, the type RegisterRequest also uses, and it shares that
 * class's validity and error-code rules.
 */
package com.mivovik.communication.requests;

import android.content.Context;

import com.mivovik.communication.core.JSONRequestListener;
import com.mivovik.communication.core.WopataHttpRequest;
import com.mivovik.communication.listeners.LoginRequestListener;
import com.mivovik.communication.responses.loginresponses.LoginRequestResponse;
import com.mivovik.communication.utils.RequestBodyCreator;
import com.mivovik.config.ServerConfig;
import com.mivovik.enums.Errors;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;
import com.mivovik.utils.ServerUtils;

public class LoginRequest extends JSONRequestListener {
	
	private String mEmail;
	private String mPassword;
	private LoginRequestListener mListener;
	
	//Constructors
	
	public LoginRequest(final Context context, final LoginRequestListener listener, final String email, final String password) {
		super(context, LoginRequestResponse.class, WopataHttpRequest.Type.POST, ServerConfig.loginAccountUrl(), "loginRequest");
		mEmail = email;
		mPassword = password;
		mListener = listener;
	}

	@Override
	public String generateBody() {
		final String phoneCountry = PersistentDataUtils.getCurrentCountryCode(getContext());
		final RequestBodyCreator creator = new RequestBodyCreator(WopataHttpRequest.Type.POST);
		creator.add("accountId", PersistentDataUtils.getAccountId(getContext()));
		creator.add("deviceId", ServerUtils.getPhoneUniqueIdentifier(getContext()));
		creator.add("password", mPassword);
		creator.add("login", mEmail);
		// getPrefLanguage must not return null, or toUpperCase throws while the body is built; the
		// value is sent upper-cased, so "fr" becomes "FR".
		creator.add("lang", PersistentDataUtils.getPrefLanguage(getContext()).toUpperCase());
		creator.add("appId", String.valueOf(0));
		creator.add("country", phoneCountry);
		creator.add("action", "updateAccount");
		return creator.create();
	}

	@Override
	protected <T> boolean isResponseValid(T responseData) {
		LoginRequestResponse res = (LoginRequestResponse) responseData;
		// These logs run before the check and print null when messageId is missing or empty.
		DebugUtils.log("Account Request", "response error : "
				+ (res.messageId != null && res.messageId.size() > 0 ? res.messageId.get(0) : null));
		DebugUtils.log("Account Request", "response accountId error : " + res.accountId);
		// Valid only with a non-empty accountId and a messageId list holding exactly one 0. For
		// example, accountId "" with messageId [0] is invalid, and so is any accountId with
		// messageId [0, 0].
		return res.accountId != null && !res.accountId.equals("")
				&& res.messageId != null && res.messageId.size() == 1 && res.messageId.get(0).intValue() == 0;
	}

	@Override
	public <T> void onRequestError(T responseData, Exception e) {
		super.onRequestError(responseData, e);
		if (mListener != null) {
			final LoginRequestResponse res = (LoginRequestResponse) responseData;
			// SERVER_NOT_RESPONDING for an I/O failure, the first messageId for an invalid
			// response that has one, and INTERNAL_ERROR otherwise. For example, messageId [7]
			// reports 7, while an empty list keeps INTERNAL_ERROR.
			int errorCode = Errors.INTERNAL_ERROR;
			final Class<? extends Exception> exceptionClass = e.getClass();
			if (exceptionClass == JSONRequestListener.RequestIOException.class) {
				errorCode = Errors.SERVER_NOT_RESPONDING;
			} else if (exceptionClass == JSONRequestListener.InvalidResponseException.class) {
				if (res != null && res.messageId != null && res.messageId.size() > 0) {
					errorCode = res.messageId.get(0).intValue();
				}
			}
			mListener.onLoginRequestError(errorCode);
		}
	}

	@Override
	public <T> void onRequestSucceed(T responseData) {
		super.onRequestSucceed(responseData);
		if (mListener != null) {
			final LoginRequestResponse res = (LoginRequestResponse) responseData;
			// Only the account id is passed on; the messageId list is not forwarded.
			mListener.onLoginRequestSucceed(res.accountId);
		}
	}
	
}
