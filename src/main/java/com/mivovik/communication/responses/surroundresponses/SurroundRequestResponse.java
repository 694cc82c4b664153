package com.mivovik.communication.responses.surroundresponses;

import com.google.gson.annotations.SerializedName;
import com.mivovik.communication.utils.ResponseUtils;
import com.mivovik.enums.ViewMode;
import com.mivovik.models.RouteInfos;
import com.mivovik.models.UserMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reply to a surround request. Gson builds it through the no-argument constructor, so the field
 * defaults hold for any key the server omits.
 */
public class SurroundRequestResponse {

	/* Instance variables */

	// The user mode (a ViewMode ordinal)
	@SerializedName("mode")
	public int mode = ViewMode.ZONE.ordinal();

	// The instance of NextRealTimeAlert.
    @SerializedName("nextAlert")
	public NextRealTimeAlertResponse nextRealTimeAlert;

	// The total number of Smart Drivers.
    @SerializedName("totalSdNb")
	public String totalSdNb;

	// All the RealTimeAlerts of the current zone.
    @SerializedName("rta")
	public ArrayList<RealTimeAlertResponse> realTimeAlerts;
	
	// The user zone.
    @SerializedName("zone")
	public int zone = 1;

	// The car model of the user
    @SerializedName("myCarModel")
	public String carModel = "";

	// The country code of the user
    @SerializedName("country")
	public String country = "FR";

	// The unit measurement
    @SerializedName("unit")
	public int unit = 0;
	
	// The driving side
	@SerializedName("driveSide")
	public int driveSide = 0;

    /**
     * Zone-mode value. toString prints it only when mode is ZONE's ordinal.
     */
    @SerializedName("distance")
	public int distance = 5;
	
    /**
     * Zone-mode Smart Driver count, printed only in zone mode.
     */
    @SerializedName("nbSd")
	public int nbSd = 0;

    // The user current road.
    @SerializedName("road")
	public String road = "";

    // The user max speed on the current road.
    @SerializedName("speedLimit")
	public int speedLimit = 0;

    // The user mySide current road Smart Driver number.
    @SerializedName("mySideSdNb")
	public int mySideSdNb = 0;

    // The user mySide current road Smart Driver quality rank.
    @SerializedName("mySideQualitySd")
	public int mySideQualitySd = -1;

    // The user otherSide current road Smart Driver number.
    @SerializedName("otherSideSdNb")
	public int otherSideSdNb = 0;

    // The user otherSide current road Smart Driver quality rank.
    @SerializedName("otherSideQualitySd")
	public int otherSideQualitySd = -1;

    // The instance of NextSmartDriver.
    @SerializedName("nextSd")
	public NextSmartDriverResponse nextSmartDriver;

    // The user Mode current zone RealTimeAlerts number.
    @SerializedName("nbRta")
	public int nbRta = 0;

	// List of all available friend message of server
    @SerializedName("message")
	public ArrayList<MessagesResponse> messages;

    /**
     * Error codes. Null when the reply has no "error" key.
     */
    @SerializedName("error")
    public List<Integer> error;

	// The mySide background drawable name
    @SerializedName("roadBackgroundName")
	public String mRoadBackgroundName = "";
	// The reference road sign speed style
    @SerializedName("signSpeedLimitType")
	public String mSignSpeedLimitType = "";
	// The reference road sign road style
    @SerializedName("signRoadType")
	public String mSignRoadType = "";
	// The zone road background name
    @SerializedName("zoneBackgroundName")
	public String mZoneBackgroundName = "";


	/**
	 * Requires messages to be non-null. A reply without "message" makes this throw
	 * NullPointerException. Only html and time are copied into each UserMessage.
	 */
	public ArrayList<UserMessage> getMessages() {
        ArrayList<UserMessage> result = new ArrayList<>(this.messages.size());
        for (MessagesResponse m : this.messages)
            result.add(new UserMessage(m.html, m.time));

        return result;
    }

    public RouteInfos getInfos() {
        return new RouteInfos(this);
    }

	/**
	 * Prints the shared fields first, then either the zone-mode or the road-mode fields. Any mode
	 * other than ZONE's ordinal is treated as road mode.
	 */
	@Override
	public String toString() {
        Map<String, Object> params = new HashMap<>();

        params.put("mode",mode);
        params.put("totalSdNb",totalSdNb);
        params.put("rta",realTimeAlerts!=null ? realTimeAlerts.toString() : "null");
        params.put("zone",zone);
        params.put("carModel",carModel);
        params.put("unit",unit);
        params.put("driveSide",driveSide);
        params.put("messages",messages!=null ? messages.toString() : "null");
        params.put("error",error);
        params.put("signSpeedLimitType",mSignSpeedLimitType);
        params.put("signRoadType",mSignRoadType);

        // If it's ZoneMode...
        if(mode == ViewMode.ZONE.ordinal()) {
            params.put("distance",distance);
            params.put("nbSd",nbSd);
            params.put("nbRta",nbRta);
            params.put("zoneBackgroundName",mZoneBackgroundName);
        } else { // RoadMode.
            params.put("road",road);
            params.put("speedLimit",speedLimit);
            params.put("mySideSdNb",mySideSdNb);
            params.put("mySideQualitySd",mySideQualitySd);
            params.put("otherSideSdNb",otherSideSdNb);
            params.put("otherSideQualitySd",otherSideQualitySd);
            params.put("nextSd",nextSmartDriver != null ? nextSmartDriver.toString() : "null");
            params.put("nextAlert",nextRealTimeAlert!=null ? nextRealTimeAlert.toString() : "null");
            params.put("roadBackgroundName",mRoadBackgroundName);
        }

        return ResponseUtils.formatResponseMap(getClass().getSimpleName(), params);
	}
}
