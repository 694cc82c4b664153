/*
 * Posts a new account's pseudo, email and password, together with the stored account id, device
 * id, language and country, and reports the created account id or an error code to a
 * RegisterRequestListener. Like LoginRequest it extends JSONRequestListener, parses into
 * LoginRequestResponse and applies the same validity and error-code rules. Its body differs in the
 * email and pseudo fields and in the action value.
 */
package com.mivovik.communication.requests;

import android.content.Context;

import com.mivovik.communication.core.JSONRequestListener;
import com.mivovik.communication.core.WopataHttpRequest;
import com.mivovik.communication.listeners.RegisterRequestListener;
import com.mivovik.communication.responses.loginresponses.LoginRequestResponse;
import com.mivovik.communication.utils.RequestBodyCreator;
import com.mivovik.config.ServerConfig;
import com.mivovik.enums.Errors;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;
import com.mivovik.utils.ServerUtils;

public class RegisterRequest extends JSONRequestListener {
	
	private String mPseudo;
	private String mPassword;
	private String mEmail;
	private RegisterRequestListener mListener;
	
	//Constructors
	
	public RegisterRequest(final Context context, final RegisterRequestListener listener, final String pseudo, final String password, final String email) {
		// Registration replies are parsed with the login response type, so both requests read the
		// same accountId and messageId fields.
		super(context, LoginRequestResponse.class, WopataHttpRequest.Type.POST, ServerConfig.createAccountUrl(), "createAccount");
		mListener = listener;
		mPseudo = pseudo;
		mPassword = password;
		mEmail = email;
	}

	@Override
	public String generateBody() {
		final String phoneCountry = PersistentDataUtils.getCurrentCountryCode(getContext());
		final RequestBodyCreator creator = new RequestBodyCreator(WopataHttpRequest.Type.POST);
		// The account id already stored on the phone is sent even when creating an account.
		creator.add("accountId", PersistentDataUtils.getAccountId(getContext()));
		creator.add("deviceId", ServerUtils.getPhoneUniqueIdentifier(getContext()));
		creator.add("password", mPassword);
		creator.add("email", mEmail);
		creator.add("pseudo", mPseudo);
		// getPrefLanguage must not return null, or toUpperCase throws while the body is built; the
		// value is sent upper-cased.
		creator.add("lang", PersistentDataUtils.getPrefLanguage(getContext()).toUpperCase());
		creator.add("appId", String.valueOf(0));
		creator.add("country", phoneCountry);
		creator.add("action", "createAccount");
		return creator.create();
	}

	@Override
	protected <T> boolean isResponseValid(T responseData) {
		LoginRequestResponse res = (LoginRequestResponse) responseData;
		DebugUtils.log("Account create Request", "response error : "
				+ (res.messageId != null && res.messageId.size() > 0 ? res.messageId.get(0) : null));
		// Valid only with a non-empty accountId and a messageId list of exactly one 0. For
		// example, accountId "42" with messageId [0] passes, while the same id with [0, 1] or an
		// empty list fails.
		return res.accountId != null && !res.accountId.equals("")
				&& res.messageId != null && res.messageId.size() == 1 && res.messageId.get(0).intValue() == 0;
	}

	@Override
	public <T> void onRequestError(T responseData, Exception e) {
		super.onRequestError(responseData, e);
		if (mListener != null) {
			final LoginRequestResponse res = (LoginRequestResponse) responseData;
			// SERVER_NOT_RESPONDING for an I/O failure, the first messageId for an invalid
			// response that has one, and INTERNAL_ERROR otherwise. For example, messageId [12]
			// reports 12; exceptions are matched by exact class.
			int errorCode = Errors.INTERNAL_ERROR;
			final Class<? extends Exception> exceptionClass = e.getClass();
			if (exceptionClass == JSONRequestListener.RequestIOException.class) {
				errorCode = Errors.SERVER_NOT_RESPONDING;
			} else if (exceptionClass == JSONRequestListener.InvalidResponseException.class) {
				if (res != null && res.messageId != null && res.messageId.size() > 0) {
					errorCode = res.messageId.get(0).intValue();
				}
			}
			mListener.onRegisterRequestError(errorCode);
		}
	}

	@Override
	public <T> void onRequestSucceed(T responseData) {
		super.onRequestSucceed(responseData);
		if (mListener != null) {
			final LoginRequestResponse res = (LoginRequestResponse) responseData;
			// Only the new account id reaches the listener; the messageId list is not forwarded.
			mListener.onRegisterRequestSucceed(res.accountId);
		}
	}
	
}
