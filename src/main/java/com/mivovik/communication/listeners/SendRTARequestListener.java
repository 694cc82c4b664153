package com.mivovik.communication.listeners;

/**
 * Callbacks for the send-RTA request, which reports minutesPunishment on success or a response
 * code on error.
 */
public interface SendRTARequestListener {

	public void onSendRTARequestSucceed(int minutesPunishment);

	public void onSendRTARequestError(int responseCode);

}
