/*
 * Callbacks for an advertisements request: the parsed Advertisements on success, or an int error
 * code.
 */
package com.mivovik.communication.listeners;

import com.mivovik.models.advertisement.Advertisements;

public interface AdvertisementsRequestListener {

	public void onAdvertisementsRequestSucceed(Advertisements advertisements);
	public void onAdvertisementsRequestError(int responseCode);

}
