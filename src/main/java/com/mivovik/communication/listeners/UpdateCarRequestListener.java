package com.mivovik.communication.listeners;

/**
 * Callbacks for a car update, which returns the model and colour sent and the account id on
 * success, or a response code on error.
 */
public interface UpdateCarRequestListener {

	public void onUpdateCarRequestSucceed(String carModel, String carColor, String accountId);
	public void onUpdateCarRequestError(int responseCode);

}
