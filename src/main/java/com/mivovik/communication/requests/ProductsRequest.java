/*
 * Fetches the product list by POST and hands the parsed JSON array to a ProductsRequestListener.
 * Like ImageRequest it extends BasicHttpRequestListener and runs the transfer itself. execute
 * builds a form-style body from phone stats and the country given to the constructor, then sends
 * it through a WopataHttpRequest whose handler is given this object. The success hook parses the
 * reply, and any failure, whether in transport or parsing, reaches the listener as
 * onProductsRequestError with no code.
 */
package com.mivovik.communication.requests;

import android.content.Context;

import com.mivovik.communication.core.BasicHttpRequestListener;
import com.mivovik.communication.core.HttpRequestHandler;
import com.mivovik.communication.core.WopataHttpRequest;
import com.mivovik.communication.listeners.ProductsRequestListener;
import com.mivovik.config.ServerConfig;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.ServerUtils;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;

public class ProductsRequest extends BasicHttpRequestListener {
	
	private final String LOG_NAME = getClass().getSimpleName();
	
	private ProductsRequestListener mListener;
	private String mCountry;
	private int mError;
	
	//Constructors
	
	public ProductsRequest(final ProductsRequestListener listener, final String country) {
		mError = 99;
		mListener = listener;
		mCountry = country;
	}
	
	//Handlers
	
	public void execute(final Context context) {
		HttpRequestHandler handler = new HttpRequestHandler(this, "getProducts");
		WopataHttpRequest request = new WopataHttpRequest(context, "post", ServerConfig.productsUrl(), handler);
		String body = "";
		final Map<String, String> phoneStats = ServerUtils.getPhoneStats(context);
		for (Map.Entry<String, String> entry : phoneStats.entrySet()) {
			// Joins the stats as key=value pairs separated by &, with no URL-encoding. Entries a=1
			// and b=2 give "a=1&b=2", in the map's iteration order.
			body = body + (body.equals("") ? "" : "&") + entry.getKey() + "=" + entry.getValue();
		}
		// The country is always appended after an &, so with an empty stats map the body is
		// "&country=" followed by the country value.
		body = body + "&" + "country" + "=" + mCountry;
		request.setBody(body);
		request.execute();
	}

	@Override
	public void httpRequestError(String requestId, Exception exception) {
		// The exception's message is logged before the base handling and the listener call.
		DebugUtils.log(LOG_NAME, " HttpRequestError=" + exception.getMessage());
		super.httpRequestError(requestId, exception);
		if (mListener != null) {
			mListener.onProductsRequestError();
		}
	}

	@Override
	public void httpRequestStart(String requestId) {
		super.httpRequestStart(requestId);
	}

	@Override
	public void httpRequestSucceed(String requestId, HttpResponse response) {
		super.httpRequestSucceed(requestId, response);
		JSONArray jsonDatas = null;
		boolean isError = false;
		DebugUtils.log(LOG_NAME, "REQUEST SUCCEED");
		try {
			String val = ServerUtils.responseString(response);
			DebugUtils.log(LOG_NAME, "VAL : " + val );
			// The JSONArray constructor throws on text that is not a JSON array, which sends
			// control to the catch below.
			jsonDatas = new JSONArray(val);
			// An empty array is treated as an error too, so onProductsRequestSucceed only receives
			// an array with at least one element.
			if (jsonDatas == null || jsonDatas.length() <= 0) {
				throw new Exception("Error received with responses "
						+ "null : " + mError);
			}
		} catch (Exception e) {
			DebugUtils.log(LOG_NAME, "httpRequestSucceed(exception: "
					+ e.getMessage() + ")");
			isError = true;
			if (mError == 0) {
				mError = 9002;
			}
		} finally {
			// The finally block releases the response and then makes exactly one listener call,
			// error or success, whether parsing worked or not.
			ServerUtils.finishRequest(response);
			if (mListener != null) {
				if (isError) {
					mListener.onProductsRequestError();
				} else {
					mListener.onProductsRequestSucceed(jsonDatas);
				}
			}
		}
	}
	
}
