package com.mivovik.communication.listeners;

/**
 * Callbacks for the send-RTA request, which reports the action sent on success or a response
 * code on error.
 */
public interface SendRTARequestListener {

	public void onSendRTARequestSucceed(int action);

	public void onSendRTARequestError(int responseCode);

}
