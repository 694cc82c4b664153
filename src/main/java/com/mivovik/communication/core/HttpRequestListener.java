/*
 * Callbacks for one HTTP request's start, failure and response, each tagged with the caller-chosen
 * id.
 */
package com.mivovik.communication.core;

import org.apache.http.HttpResponse;

public interface HttpRequestListener {
	public void httpRequestStart(String pId);
	public void httpRequestError(String pId, Exception pException);
	public void httpRequestSucceed(String pId, HttpResponse pResponse);
}
