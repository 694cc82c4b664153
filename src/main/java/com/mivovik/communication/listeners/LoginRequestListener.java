/*
 * Login request callbacks: the returned account id, or an error code.
 */
package com.mivovik.communication.listeners;

public interface LoginRequestListener {

	public void onLoginRequestSucceed(String newAccountId);
	public void onLoginRequestError(int responseCode);

}
