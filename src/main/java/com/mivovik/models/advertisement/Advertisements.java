/*
 * Gson target for an ad list response: an error code from the error key and a list of
 * Advertisement entries from the pub key.
 */
package com.mivovik.models.advertisement;

import com.google.gson.annotations.SerializedName;
import com.mivovik.communication.utils.ResponseUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Advertisements {
	@SerializedName("error")
	private int						mError;
	/**
	 * Null when the response has no pub key, since Gson leaves absent fields at their default.
	 */
	@SerializedName("pub")
	private List<Advertisement>		mAds;

	public List<Advertisement> getAds() {
		return mAds;
	}
	public int getError() {
		return mError;
	}

	public String toString() {
		final Map<String, Object> data = new HashMap<String, Object>();
		data.put("ads", mAds);
		data.put("error", mError);

		return ResponseUtils.formatResponseMap(this.getClass().getSimpleName(), data);
	}
}
