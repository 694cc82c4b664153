/*
 * Downloads an image by GET from a caller-given URL and decodes it into a Bitmap for an
 * ImageRequestListener. Unlike the JSON requests it extends BasicHttpRequestListener and drives
 * the transfer itself: execute builds a WopataHttpRequest with an HttpRequestHandler that is given
 * this object, and the outcome arrives in httpRequestError or httpRequestSucceed.
 */
package com.mivovik.communication.requests;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mivovik.communication.core.BasicHttpRequestListener;
import com.mivovik.communication.core.HttpRequestHandler;
import com.mivovik.communication.core.WopataHttpRequest;
import com.mivovik.communication.listeners.ImageRequestListener;
import com.mivovik.enums.Errors;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

public class ImageRequest extends BasicHttpRequestListener {
	
	private Context mContext;
	private ImageRequestListener mListener;	
	private String mUrl;
	
	//Constructors
	
	public ImageRequest(final Context context, final ImageRequestListener listener, final String url) {
		mContext = context;
		mListener = listener;
		mUrl = url;
	}
	
	//Handlers
	
	public void execute() {
		HttpRequestHandler handler = new HttpRequestHandler(this, "getProducts");
		WopataHttpRequest request = new WopataHttpRequest(mContext, WopataHttpRequest.Type.GET, mUrl, handler, false, false);
		request.execute();
	}
	
	@Override
	public void httpRequestStart(String requestId) {
		super.httpRequestStart(requestId);
	}

	@Override
	public void httpRequestError(String requestId, Exception exception) {
		super.httpRequestError(requestId, exception);
		if (mListener != null) {
			// Every transport failure is reported as SERVER_NOT_RESPONDING, whatever the exception
			// was.
			mListener.onImageRequestError(Errors.SERVER_NOT_RESPONDING);
		}
	}

	@Override
	public void httpRequestSucceed(String requestId, HttpResponse response) {
		super.httpRequestSucceed(requestId, response);
		// With no listener the response body is never read or decoded.
		if (mListener != null) {
			final InputStream is;
			try {
				is = response.getEntity().getContent();
			} catch (IOException e) {
				e.printStackTrace();
				// Failing to open the body stream ends the request with INTERNAL_ERROR, and the
				// return skips decoding.
				mListener.onImageRequestError(Errors.INTERNAL_ERROR);
				return;
			}
			final Bitmap bitmap = BitmapFactory.decodeStream(is);
			// BitmapFactory.decodeStream returns null when the bytes cannot be decoded as an
			// image, which is reported as INTERNAL_ERROR.
			if (bitmap == null) {
				mListener.onImageRequestError(Errors.INTERNAL_ERROR);
			} else {
				mListener.onImageRequestSucceed(bitmap);
			}
		}
	}

}
