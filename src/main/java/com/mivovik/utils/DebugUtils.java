/*
 * Static logging helpers taking a tag and a message, plus an analytics switch that
 * isAnalyticsEnabled always reports as on.
 */
package com.mivovik.utils;

public class DebugUtils
{	
	public static void log(String localTag, String message)
	{
		String[] messages = message.split("\n");
		for(String s : messages)
		{
		}
	}
	
	public static void logTime(String localTag, String message, long startTime)
	{
	}

	public static boolean isAnalyticsEnabled()
	{
		return true;
	}
}
