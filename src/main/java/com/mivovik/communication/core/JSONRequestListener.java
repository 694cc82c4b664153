/*
 * Base for requests that send a body produced by the subclass and expect a JSON reply. execute
 * sets the generated body on its WopataHttpRequest and queues it, and the handler routes the
 * outcome back here. A reply is decoded with Gson into the response class and checked by the
 * subclass before onRequestSucceed sees it. Transport failures, decoding failures and rejected
 * replies all end in onRequestError.
 */
package com.mivovik.communication.core;

import android.content.Context;

import com.google.gson.Gson;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.ServerUtils;

import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

public abstract class JSONRequestListener extends BasicHttpRequestListener {

	private Context mContext;
	
	private HttpRequestHandler mHandler;
	private WopataHttpRequest mRequest;
	private Class mResponseClass;
	
	public JSONRequestListener(Context pContext, Class pResponseClass, WopataHttpRequest.Type pType, String pUrl, String pId) {
		this(pContext, pResponseClass, pType, pUrl, pId, false);
	}

	public JSONRequestListener(Context pContext, Class pResponseClass, WopataHttpRequest.Type pType, String pUrl, String pId, boolean withRandomServer) {
		mContext = pContext;
		// The handler binds to the constructing thread's Looper, so every callback below runs on
		// that thread.
		mHandler = new HttpRequestHandler(this, pId);
		this.mRequest = new WopataHttpRequest(mContext, pType, pUrl, this.mHandler, withRandomServer);
		this.mResponseClass = pResponseClass;
	}
	
	public void execute() {
		String body = this.generateBody();
		this.mRequest.setBody(body);
		this.mRequest.execute();
	}

	protected Context getContext() {
		return mContext;
	}

	@Override
	public void httpRequestStart(String pId) {}

	/**
	 * Only the message of the transport failure is kept, and no response object is passed.
	 */
	@Override
	public void httpRequestError(String pId, final Exception pException) {
		this.onRequestError(null, new RequestIOException(pException.getMessage()));
	}

	/**
	 * If the entity can't be read, the error goes through httpRequestError. If Gson throws,
	 * response is still null. If the reply decodes but is null or fails isResponseValid, that
	 * object goes to onRequestError with an InvalidResponseException.
	 */
	@Override
	public void httpRequestSucceed(String pId, HttpResponse pResponse) {
		boolean hasErrors = false;
		Gson mapper = new Gson();
		InputStreamReader streamReader = null;
		try {
			streamReader = new InputStreamReader(pResponse.getEntity().getContent(), "ISO-8859-1");
		} catch (Exception e) {
            hasErrors = true;
			this.httpRequestError(pId, e);
		}
		if (!hasErrors) {
			Object response = null;
			try {
				response = mapper.fromJson(streamReader, this.mResponseClass);
				if (response != null && this.isResponseValid(response)) {
					// ok.
				} else {
                    throw new InvalidResponseException("Response is invalid");
                }
			} catch (Exception e) {
                hasErrors = true;
				this.onRequestError(response, e);
			} finally {
				// Runs on both outcomes, and before onRequestSucceed is called.
				ServerUtils.finishRequest(pResponse);
			}
			if (!hasErrors) {
				this.onRequestSucceed(response);
			}
		}
	}
	
	public abstract String generateBody();
	protected abstract <T> boolean isResponseValid(T response);

	/**
	 * Default hooks only log; subclasses override them to deliver results.
	 */
	public <T> void onRequestError(T response, final Exception pException) {
        DebugUtils.log(this.getClass().getSimpleName(), "onRequestError(exception:" + pException + ", message:" + pException.getMessage() + ")");
    }

	public <T> void onRequestSucceed(T response) {
        DebugUtils.log(this.getClass().getSimpleName(), "onRequestSucceed()");
    }

    public class RequestIOException extends Exception {
        public RequestIOException(String detailMessage) {
            super(detailMessage);
        }
    }

    public class InvalidResponseException extends Exception {
        public InvalidResponseException(String detailMessage) {
            super(detailMessage);
        }
    }
}
