/*
 * Registration callbacks: the newly returned account id, or an error code.
 */
package com.mivovik.communication.listeners;

public interface RegisterRequestListener {

	public void onRegisterRequestSucceed(String newAccountId);
	public void onRegisterRequestError(int responseCode);

}
