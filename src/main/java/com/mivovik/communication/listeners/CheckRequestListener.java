/*
 * Callbacks for an account check: the whole parsed response on success, or an error code.
 */
package com.mivovik.communication.listeners;

import com.mivovik.communication.responses.checkresponses.CheckRequestResponse;

public interface CheckRequestListener {

	public void onCheckRequestSucceed(CheckRequestResponse res);
	public void onCheckRequestError(int responseCode);

}
