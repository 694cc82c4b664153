/*
 * Image request callbacks: the decoded Bitmap on success, or an error code.
 */
package com.mivovik.communication.listeners;

import android.graphics.Bitmap;

public interface ImageRequestListener {

	public void onImageRequestSucceed(Bitmap bitmap);
	public void onImageRequestError(int responseCode);

}
