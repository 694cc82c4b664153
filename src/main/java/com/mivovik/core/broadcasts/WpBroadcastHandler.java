/*
 * Scopes broadcasts to this app by prefixing each action with the package name both when sending
 * and when registering, so the same bare name matches on both sides.
 */
package com.mivovik.core.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;

public class WpBroadcastHandler
{
	protected static final String LOG_NAME = "WpBroadcastHandler";

	public static void sendBroadcast(Context context, Intent intent)
	{
		if (intent != null && context != null)
		{
			intent.setAction(convertBroadcastAction(context,
				intent.getAction()));
			// setPackage limits delivery to receivers inside this app.
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Builds one filter per action and registers the receiver once for each, so a receiver with
	 * three actions is registered three times.
	 */
	public static void registerReceiver(Context context,
		WpBroadcastReceiver receiver)
	{
		List<String> receiverActions = receiver.getActions();
		for (String action : receiverActions)
		{
			IntentFilter intentFilter = new IntentFilter(convertBroadcastAction(
				context, action));
			registerReceiver(context, receiver, intentFilter);
		}
	}

	public static void registerReceiver(Context context,
		BroadcastReceiver receiver, IntentFilter intentFilter)
	{
		if (context != null)
		{
			context.registerReceiver(receiver, intentFilter);
		}
	}

	public static void unregisterReceiver(Context context,
		WpBroadcastReceiver receiver)
	{

		if (context != null)
		{
			// The cast selects the BroadcastReceiver overload; without it the call would resolve
			// to this same method and recurse.
			unregisterReceiver(context, (BroadcastReceiver) receiver);
		}
	}

	public static void unregisterReceiver(Context context,
		BroadcastReceiver receiver)
	{
		// Android throws IllegalArgumentException for a receiver that is not registered, so a
		// second unregister does nothing.
		try
		{
			context.unregisterReceiver(receiver);
		}
		catch (IllegalArgumentException e)
		{
			// Nothing to do
		}
	}

	/**
	 * For package a.b and action speedChangedBroadcast the result is a.b.speedChangedBroadcast.
	 */
	public static String convertBroadcastAction(Context context, String action)
	{
		return context.getPackageName() + "." + action;
	}
}
