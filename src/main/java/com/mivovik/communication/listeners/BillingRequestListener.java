/*
 * Billing request callbacks: account id and expiration time, or an error code.
 */
package com.mivovik.communication.listeners;

public interface BillingRequestListener {

	public void onBillingRequestSucceed(String newAccountId, int expirationTime);
	public void onBillingRequestError(int responseCode);
	
}
