/*
 * Callbacks for a stats request: the parsed StatsRequestResponse on success, or an error code.
 */
package com.mivovik.communication.listeners;

import com.mivovik.communication.responses.statsresponses.StatsRequestResponse;

public interface StatsRequestListener {

	public void onStatsRequestSucceed(StatsRequestResponse response);
	public void onStatsRequestError(int responseCode);

}
