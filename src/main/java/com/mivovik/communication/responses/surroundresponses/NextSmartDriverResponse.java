package com.mivovik.communication.responses.surroundresponses;

import com.google.gson.annotations.SerializedName;

public class NextSmartDriverResponse extends SmartDriverResponse {

	/* Instance variables */

    // The distance to the next Smart Driver.
    @SerializedName("distance")
    public double distance=0;

    // The car model of nextSmartDriver
    @SerializedName("carModel")
    public String carModel;

    /**
     * SmartDriverResponse's text already ends each line with a newline, so these lines follow on
     * cleanly.
     */
    @Override
    public String toString() {
        String s = "Next"+super.toString();
        s += "distance: "+distance+"\n";
        s += "carModel: "+carModel+"\n";
        return s;
    }
}
