/*
 * One point of a real-time alert's geometry, filled by Gson from the inOut, trcSeq, lat, lon and
 * widthToPrevious keys, and Serializable so it can travel inside RealTimeAlertResponse's points
 * list.
 */
package com.mivovik.communication.responses.surroundresponses;

import com.google.gson.annotations.SerializedName;
import com.mivovik.communication.utils.ResponseUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AlertPointResponse implements Serializable {

	@SerializedName("inOut")
	public String type;
	
	@SerializedName("trcSeq")
	public int sequenceId;

	@SerializedName("lat")
	public double lat;
	
	/**
	 * The JSON key lon is stored under the name lng.
	 */
	@SerializedName("lon")
	public double lng;

	@SerializedName("widthToPrevious")
	public int boxWidth;

	// Constructor(s) //

	public AlertPointResponse() {
	}

	@Override
	public String toString() {
        Map<String, Object> params = new HashMap<>();

        params.put("type", type);
        params.put("sequenceId", sequenceId);
        params.put("lat", lat);
        params.put("lng", lng);
        params.put("boxWidth", boxWidth);

        // getClass() puts the runtime class name in the output, so a subclass shows its own name.
        return ResponseUtils.formatResponseMap(getClass().getSimpleName(), params);
	}
}
