/*
 * Callbacks for a surround request: the parsed SurroundRequestResponse on success, or an int error
 * code.
 */
package com.mivovik.communication.listeners;

import com.mivovik.communication.responses.surroundresponses.SurroundRequestResponse;

public interface SurroundRequestListener {

	public void onSurroundRequestSucceed(SurroundRequestResponse response);
	public void onSurroundRequestError(int responseCode);

}
