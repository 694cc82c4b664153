/*
 * Default HttpRequestListener callbacks that only log each event under the concrete subclass's
 * simple name, for subclasses to override as needed.
 */
package com.mivovik.communication.core;

import com.mivovik.utils.DebugUtils;

import org.apache.http.HttpResponse;

public abstract class BasicHttpRequestListener implements HttpRequestListener {

	@Override
	public void httpRequestError(String pId, final Exception pException) {
		DebugUtils.log(this.getClass().getSimpleName(), "httpRequestError(exception: " + pException.toString());
	}

	@Override	
	public void httpRequestStart(String pId) {
		DebugUtils.log(this.getClass().getSimpleName(), "httpRequestStart()");
	}

	@Override
	public void httpRequestSucceed(String pId, HttpResponse pResponse) {
		DebugUtils.log(this.getClass().getSimpleName(), "httpRequestSucceed()");
	}
}
