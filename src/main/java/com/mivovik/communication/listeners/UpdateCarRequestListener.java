package com.mivovik.communication.listeners;

/**
 * Callbacks for a car update, which returns pseudo, plate and colour on success or a response code
 * on error.
 */
public interface UpdateCarRequestListener {

	public void onUpdateCarRequestSucceed(String pseudo, String carPlate, String carColor);
	public void onUpdateCarRequestError(int responseCode);

}
