/*
 * A server message with html, idIcon and time fields; SurroundRequestResponse.getMessages builds a
 * UserMessage from only html and time.
 */
package com.mivovik.communication.responses.surroundresponses;

import com.google.gson.annotations.SerializedName;
import com.mivovik.communication.utils.ResponseUtils;

import java.util.HashMap;
import java.util.Map;

public class MessagesResponse {

	// Instance variables //

	@SerializedName("html")
	public String html;

	@SerializedName("idIcon")
	public int idIcon;

	@SerializedName("time")
	public int time;

	/**
	 * Starts false; with no annotation, Gson sets it only from a JSON key named isHtml.
	 */
	public boolean isHtml = false;

    // Constructor(s) //

	public MessagesResponse() {

	}

	@Override
	public String toString() {
        Map<String, Object> params = new HashMap<>();

        params.put("html", html);
        params.put("idIcon", idIcon);
        params.put("time", time);
        params.put("isHtml", isHtml);

        return ResponseUtils.formatResponseMap(getClass().getSimpleName(), params);
	}

}
