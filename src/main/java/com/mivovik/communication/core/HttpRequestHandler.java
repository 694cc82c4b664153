/*
 * Carries request progress from the thread running the request to the listener, on the thread
 * whose Looper this Handler is bound to. With no Looper passed, that is the thread that created
 * it.
 */
package com.mivovik.communication.core;

import android.os.Handler;
import android.os.Message;

import org.apache.http.HttpResponse;

public class HttpRequestHandler extends Handler {
	private HttpRequestListener mListener;
	private String mId;
	public HttpRequestHandler(HttpRequestListener pListener, String pId) {
		mListener = pListener;
		mId = pId;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// what picks the callback; obj holds the HttpResponse or the Exception. Other codes are
		// ignored.
		switch (msg.what) {
			case WopataHttpRequest.DID_START:
				mListener.httpRequestStart(mId);
				break;
			case WopataHttpRequest.DID_SUCCEED:
				HttpResponse res = (HttpResponse)msg.obj;
				mListener.httpRequestSucceed(mId, res);
				break;
			case WopataHttpRequest.DID_ERROR:
				Exception e = (Exception)msg.obj;
				mListener.httpRequestError(mId, e);
				break;
		}
	}
}
