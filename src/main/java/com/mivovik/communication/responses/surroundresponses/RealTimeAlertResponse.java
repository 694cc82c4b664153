package com.mivovik.communication.responses.surroundresponses;

import com.google.gson.annotations.SerializedName;
import com.mivovik.communication.utils.ResponseUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This class represents Real Time Alerts which Smart Drivers can share.
 * 
 */
public class RealTimeAlertResponse implements Serializable {

	/* Instance variables */

	// The alert identifier.
	@SerializedName("alertId")
	public int id;

    // The alert type.
    @SerializedName("idType")
	public int type;

    // The speed limit about the alert.
    @SerializedName("speedLimit")
	public int speed;

	// The alert admin shape.
	@SerializedName("alertShp")
	public String shape;

	// The number of Smart Drivers who have confirmed the alert
	@SerializedName("nbConf")
	public int confirmationCount;

	// All the Alert Points associated with currently received Alert.
    @SerializedName("geometry")
	public ArrayList<AlertPointResponse> points;
	
	// The SmartDriver last confirmation date (timestamp)
	@SerializedName("declaredDate")
	public long declaredAt;

	// The Smart Driver who first declared the alert
	@SerializedName("declaredSd")
	public SmartDriverResponse declaredBy;
	
	// Constructor(s) //

	public RealTimeAlertResponse() {
	}

	/**
	 * declaredBy and points are printed through their own toString. They print as "null" when
	 * absent, so a reply missing those keys does not throw here. Their types are Serializable too,
	 * as serializing this class requires.
	 */
	@Override
	public String toString() {
        Map<String, Object> params = new HashMap<>();

        params.put("id", id);
        params.put("type", type);
        params.put("speed", speed);
        params.put("shape", shape);
        params.put("declaredAt", declaredAt);
        params.put("declaredBy", declaredBy!=null ? declaredBy.toString() : "null");
        params.put("confirmationCount", confirmationCount);
        params.put("points", points!=null ? points.toString() : "null");

        return ResponseUtils.formatResponseMap(getClass().getSimpleName(), params);
	}
}
