/*
 * Gson target for a reply that carries only the integer list under the key error.
 */
package com.mivovik.communication.responses.surroundresponses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RealTimeAlertsResponsesRTA {

	/* Instance variables */

    @SerializedName("error")
    public List<Integer> errors;
}
