/*
 * Performs one HTTP call as a Runnable: execute hands it to ConnectionManager, and run sends a
 * GET, POST, PUT or DELETE through a shared client. It posts DID_START, then DID_SUCCEED with the
 * HttpResponse or DID_ERROR with the exception, to the given Handler, and tells ConnectionManager
 * of completion either way. The URL is fixed in the constructor from a base plus the relative
 * path. Two lazily built static clients serve all instances, one with 20-second timeouts and one
 * without.
 */
package com.mivovik.communication.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.ServerUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class WopataHttpRequest implements Runnable {
	/**
	 * Message codes read by HttpRequestHandler.
	 */
	public static final int DID_START = 0;
	public static final int DID_SUCCEED = 1;
	public static final int DID_ERROR = 2;
	
	private static HttpClient sClient = null;
	private static HttpClient sClientWithoutTimeout = null;
	private static String sContentType = "application/x-www-form-urlencoded";
	
	private final String LOG_NAME = this.getClass().getSimpleName();
	
	private String mType;
	private String mBody;
	private String mUrl;
	private HttpClient mClient;
	
	private Handler mHandler;
	
	public static enum Type {
		GET, POST, PUT, DELETE;

		/**
		 * Maps each constant to the lowercase verb run compares against; GET falls to the default.
		 */
		public static String toString(Type pType) {
			String res = "get";
			switch (pType) {
				case POST:
					res = "post";
					break;
				case PUT:
					res = "put";
					break;
				case DELETE:
					res = "delete";
					break;
				default:
					res = "get";
			}
			return res;
		}
	}
	
	/**
	 * Defaults: no random server, base URL prepended.
	 */
	public WopataHttpRequest(Context pContext, Type pType, String pUrl, Handler pHandler) {	
		this(pContext, pType, pUrl, pHandler, false, true);
	}
	
	public WopataHttpRequest(Context pContext, String pType, String pUrl, Handler pHandler) {
		this(pContext, pType, pUrl, pHandler, false, true);
	}

	public WopataHttpRequest(Context pContext, Type pType, String pUrl, Handler pHandler, boolean withRandomServer) {
		this(pContext, Type.toString(pType), pUrl, pHandler, withRandomServer, true);
	}
	
	public WopataHttpRequest(Context pContext, Type pType, String pUrl, Handler pHandler, boolean withRandomServer, boolean addWopataRootUrl) {
		this(pContext, Type.toString(pType), pUrl, pHandler, withRandomServer, addWopataRootUrl);
	}
	
	/**
	 * Only pUrl equal to update.php, ignoring case, gets the client without timeout. With
	 * addBaseUrl, account.asp alone goes to the back-office base, and every other path to
	 * ServerUtils.getServerUrl with withRandomServer.
	 */
	public WopataHttpRequest(Context pContext, String pType, String pUrl, Handler pHandler, boolean withRandomServer, boolean addBaseUrl) {
		DebugUtils.log(LOG_NAME, "URL = " + pUrl);
		// the update download runs without timeout
		mClient = getHttpClient(!pUrl.equalsIgnoreCase("update.php"));
		this.mType = pType;

		if(addBaseUrl){
			if(pUrl.equals("account.asp")){
				// back office url
				this.mUrl = ServerUtils.getBackOfficeUrl() + pUrl;
			} else {
				// base url
				this.mUrl = ServerUtils.getServerUrl(pContext, withRandomServer) + pUrl;
			}
		} else {
			this.mUrl = pUrl;
		}
		
		this.mHandler = pHandler;
	}
	
	/**
	 * Writes a static field, so it changes the content type of every later POST and PUT by any
	 * instance.
	 */
	public void setContentType(String pContentType) {
		sContentType = pContentType;
	}
	
	public void setBody(String pBody) {
		this.mBody = pBody;
	}
	
	/**
	 * Sends nothing itself; the call happens when ConnectionManager calls run.
	 */
	public void execute() {
		ConnectionManager.getInstance().push(this);
	}
	
	public void run() {
		mHandler.sendMessage(Message.obtain(this.mHandler, DID_START));

		HttpResponse res = null;
		boolean hasErrors = false;
		try {
			// mType must be a lowercase verb; with any other string no request is made and
			// DID_SUCCEED carries null.
			if (mType.equals("post")) {
				HttpPost httpPost = new HttpPost(this.mUrl);
				httpPost.addHeader("Connection", "close");
				if (mBody != null) {
					DebugUtils.log(LOG_NAME, "with body : " + mBody);
					StringEntity se = new StringEntity(mBody);
					se.setContentType(sContentType);
					httpPost.setEntity(se);
				}
				res = mClient.execute(httpPost);
			} else if (mType.equals("get")) {
				if (mBody != null) {
					DebugUtils.log(LOG_NAME, "with body : " + mBody );
					// The body becomes the query string and is stored into mUrl, so running the
					// same instance again appends it a second time.
					this.mUrl = this.mUrl + "?" + mBody;
				}
				HttpGet httpGet = new HttpGet(this.mUrl);
				httpGet.addHeader("Connection", "close");
				res = mClient.execute(httpGet);
			} else if (mType.equals("put")) {
				HttpPut httpPut = new HttpPut(this.mUrl);
				httpPut.addHeader("Connection", "close");
				StringEntity se = new StringEntity(mBody);
				se.setContentType(sContentType);
				httpPut.setEntity(se);
				res = mClient.execute(httpPut);
			} else if (mType.equals("delete")) {
				HttpDelete httpDelete = new HttpDelete(this.mUrl);
				httpDelete.addHeader("Connection", "close");
				res = mClient.execute(httpDelete);
			}
		} catch (Exception e) {
			// On failure ConnectionManager is told before the error is posted; on success the
			// message is posted first.
			hasErrors = true;
			DebugUtils.log(LOG_NAME, "run() : exception (" + e.toString() + ")");
			ConnectionManager.getInstance().didComplete(this);
			mHandler.sendMessage(Message.obtain(this.mHandler, DID_ERROR, e));
		}
		if (!hasErrors) {
			mHandler.sendMessage(Message.obtain(this.mHandler, DID_SUCCEED, res));
			ConnectionManager.getInstance().didComplete(this);
		}
	}

	/**
	 * Each kind of client is built at most once and then shared; ThreadSafeClientConnManager lets
	 * runs on several threads use it together. The timed kind waits 20000 ms to connect and 20000
	 * ms per socket read.
	 */
	private HttpClient getHttpClient(boolean withTimeout) {
		if ((withTimeout && sClient == null) || (!withTimeout && sClientWithoutTimeout == null)) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			
			if (withTimeout) {
				HttpConnectionParams.setConnectionTimeout(params, 20000);
				HttpConnectionParams.setSoTimeout(params, 20000);
			}
	
			try {
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", sf, 443));
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
				
				if (withTimeout) {
					sClient = new DefaultHttpClient(ccm, params);
				} else {
					sClientWithoutTimeout = new DefaultHttpClient(ccm, params);
				}
			} catch (Exception e) {
				// If building the configured client throws, a DefaultHttpClient is built without
				// the params above.
				if (withTimeout) {
					sClient = new DefaultHttpClient();
				} else {
					sClientWithoutTimeout = new DefaultHttpClient();
				}
			}
		}
		return withTimeout ? sClient : sClientWithoutTimeout;
	}
}
