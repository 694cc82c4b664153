package com.mivovik.communication.responses.surroundresponses;

import com.google.gson.annotations.SerializedName;

/**
 * The next alert ahead. It shares RealTimeAlertResponse's key names but adds distance and unit,
 * and has no geometry points.
 */
public class NextRealTimeAlertResponse {

    // Instance variables //

    // The alert identifier.
    @SerializedName("alertId")
    public int id;

    // The speed limit about the alert.
    @SerializedName("speedLimit")
    public int speed;

    // The alert type.
    @SerializedName("idType")
    public int type;

    // The explanation name about alert.
    @SerializedName("name")
    public String name;

    // The distance from measurement point.
    @SerializedName("distance")
    public int distance;

    // The unit measurement
    @SerializedName("unit")
    public int unit;

    // The SmartDriver last confirmation date (timestamp)
    @SerializedName("declaredDate")
    public long declaredAt;

    // The Smart Driver who first declared the alert
    @SerializedName("declaredSd")
    public SmartDriverResponse declaredBy;

    // The number of Smart Drivers who have confirmed the alert
    @SerializedName("nbConf")
    public int confirmationCount;

    @Override
    public String toString() {
        String s = "NextRealTimeAlert id: "+id+", type: "+type+", name: "+name+", speed: "+speed+", unit: "+unit
                +", declaredAt: "+declaredAt+", declaredBy: "+declaredBy+", confirmationCount: "+confirmationCount;
        s += "\ndistance: "+distance+"\n";
        return s;
    }
}
