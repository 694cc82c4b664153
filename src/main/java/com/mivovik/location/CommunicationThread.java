/*
 * Runs a blocking TCP server on port 8080 that turns each text line it receives into a location
 * fix. The run loop splits each line into numbers, checks through the Context given by setContext
 * that the GPS or network provider is enabled, and hands the values to the WebLocationProvider set
 * by setProvider. A line that arrives while the context or provider is still null throws inside
 * the per-line try, so it is logged and skipped. The server starts only if getLocalIpAddress finds
 * a non-loopback address; otherwise run returns without listening.
 */
package com.mivovik.location;

import android.content.Context;
import android.location.LocationManager;

import com.mivovik.utils.DebugUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

public class CommunicationThread implements Runnable {
	private static final String LOG_NAME = "CommunicationThread";
	private ServerSocket serverSocket;
	/**
	 * Overwritten at the start of run with the detected address, or with null if none is found;
	 * the ServerSocket binds all interfaces, not this address.
	 */
	public static String mAddress = "10.0.2.15";
	private int mPort = 8080;
	private Context mContext;

	private WebLocationProvider mProvider;

	public void run() {
		try {
			mAddress = getLocalIpAddress();
			if (mAddress != null) {
				serverSocket = new ServerSocket(mPort);
				while (true) {
					// accept blocks until a client connects, and clients are served one after
					// another, so a second connection waits until the first closes its stream.
					Socket client = serverSocket.accept();

					try {
						BufferedReader buffReader = new BufferedReader(
								new InputStreamReader(client.getInputStream()));
						String input;

						// Each line is "lat,lng,speed,bearing,accuracy"
						while ((input = buffReader.readLine()) != null) {

							try {
								// For "48.85,2.35,12.5,90,5" this yields five fields; fewer fields
								// throw ArrayIndexOutOfBoundsException and a non-number throws
								// NumberFormatException, and both are caught below.
								String[] fields = input.split(",");

								double lat = Double.parseDouble(fields[0]);
								double lng = Double.parseDouble(fields[1]);
								float speed = Float.parseFloat(fields[2]);
								float bearing = Float.parseFloat(fields[3]);
								float accuracy = Float.parseFloat(fields[4]);

								boolean isGpsProviderEnabled = ((LocationManager) mContext
										.getSystemService(Context.LOCATION_SERVICE))
										.isProviderEnabled(LocationManager.GPS_PROVIDER);
								boolean isNetWorkProviderEnabled = ((LocationManager) mContext
										.getSystemService(Context.LOCATION_SERVICE))
										.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
								// When neither provider is enabled, the line is dropped without
								// any log, so nothing reaches the listener while location is
								// switched off.
								if(isGpsProviderEnabled || isNetWorkProviderEnabled){
									this.getProvider().postNewLocation(lat, lng, speed, bearing,
										accuracy);
								}

							} catch (Exception err) {
								// A malformed line is skipped, and the next one is read.
								DebugUtils.log(LOG_NAME, "Line not posted \"" + input + "\": " + err);
							}

						}

					} catch (Exception err) {

					} finally {
						// Closing in finally frees the client even when reading fails, so the loop
						// can accept the next one.
						client.close();
					}
				}
			}
		} catch (Exception err) {
			// Reached when the server socket cannot be created or accept fails; the thread then
			// ends and does not restart.
			DebugUtils.log(LOG_NAME, "Location server stopped: " + err);
		}

	}

	/**
	 * Synchronized with setProvider because the provider is written by the thread calling
	 * WebLocationProvider.start and read by this server thread.
	 */
	public synchronized WebLocationProvider getProvider() {
		return mProvider;
	}

	public synchronized void setProvider(WebLocationProvider provider) {
		mProvider = provider;
	}

	public void setContext(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Returns the first non-loopback address in enumeration order, which may be IPv4 or IPv6, or
	 * null when there is none or enumeration fails.
	 */
	private String getLocalIpAddress() {
		try {
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = (InetAddress) enumIpAddr
							.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {

		}
		return null;
	}
}
