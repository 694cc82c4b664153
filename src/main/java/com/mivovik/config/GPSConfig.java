/*
 * Holds GPS update thresholds and speed caps; 155.3428 mph is 250 km/h divided by 1.609344, so
 * both display caps match.
 */
package com.mivovik.config;

@SuppressWarnings("UnusedDeclaration")
public class GPSConfig {
  public static final long GPS_UPDATE_MIN_TIME = 1;

  public static final float GPS_UPDATE_MIN_DISTANCE = 0;

  public static final float GPS_MAX_SPEED_KMH_DISPLAYED = 250;

  public static final float GPS_MIN_SPEED_KMH_TO_DETECT_RADAR = 14.0F;

  public static final float GPS_MAX_SPEED_MPH_DISPLAYED = 155.3428F;
}
