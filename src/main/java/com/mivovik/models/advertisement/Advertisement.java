/*
 * Data object that Gson fills from a server response, mapping the pubId, pubPath, pubRedirection
 * and pubDuration keys onto its fields. It also holds an image bitmap, which the caller sets
 * afterwards.
 */
package com.mivovik.models.advertisement;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;
import com.mivovik.communication.utils.ResponseUtils;

import java.util.HashMap;
import java.util.Map;

public class Advertisement {
	@SerializedName("pubId")
	private int			mId;
	@SerializedName("pubPath")
	private String		mPath;
	@SerializedName("pubRedirection")
	private String		mUrl;
	@SerializedName("pubDuration")
	private int			mDuration;
	/**
	 * Transient, so Gson skips it in both directions; it stays null until setImage is called.
	 */
	private transient Bitmap	mImage;

	public int getId() {
		return mId;
	}
	public String getPath() {
		return mPath;
	}
	public String getUrl() {
		return mUrl;
	}
	public int getDuration() {
		return mDuration;
	}
	public Bitmap getImage() {
		return mImage;
	}
	public void setImage(Bitmap image) {
		mImage = image;
	}

	/**
	 * Only the four JSON-backed fields go into the text, under the class's simple name; the bitmap
	 * is left out.
	 */
	public String toString() {
		final Map<String, Object> data = new HashMap<String, Object>();
		data.put("id", mId);
		data.put("path", mPath);
		data.put("url", mUrl);
		data.put("duration", mDuration);

		return ResponseUtils.formatResponseMap(this.getClass().getSimpleName(), data);
	}
}
