package com.mivovik.communication.responses.surroundresponses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 
 * This class represents a Smart Driver received from the server.
 * 
 */
public class SmartDriverResponse implements Serializable {

	/* Instance Variables */

	// The Smart Driver pseudo.
	@SerializedName("pseudo")
	public String pseudo;

	// The Smart Driver quality rank
	// Default value is -1 => no quality !
	@SerializedName("rank")
	public int quality=-1;

	/**
	 * Each line ends with a newline. NextSmartDriverResponse appends its own lines after this
	 * text.
	 */
	@Override
	public String toString() {
		String s = "SmartDriverResponse :\n";
        s += "pseudo: "+pseudo+"\n";
        s += "quality: "+quality+"\n";
		return s;
	}
}
