/*
 * Geometry on Android Location points. It gives the great-circle bearing between two points and
 * the line through two points as a slope and intercept of latitude over longitude. It also gives a
 * point's flat-plane distance from that line, and how far a heading deviates from the bearing back
 * toward a reference point.
 */
package com.mivovik.utils;

import android.location.Location;

public class MathUtils
{
    /**
     * Initial bearing from point1 to point2. atan2 gives -180 to 180, and adding 360 before the
     * modulo maps this to 0 to 359, so due east along the equator returns 90.
     */
    public static int bearingFromPoint(Location point1, Location point2)
    {
        double lat1 = Math.toRadians(point1.getLatitude());
        double lng1 = Math.toRadians(point1.getLongitude());
        double lat2 = Math.toRadians(point2.getLatitude());
        double lng2 = Math.toRadians(point2.getLongitude());
        double dlng = lng2 - lng1;

        double X = Math.sin(dlng) * Math.cos(lat2);
        double Y = Math.cos(lat1) * Math.sin(lat2)
                - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dlng);

        int bearing = (int) Math.round(Math.toDegrees(Math.atan2(X, Y)));
        return (bearing + 360) % 360;
    }

    /**
     * Returns 0 for equal longitudes, the same as for a horizontal line, so that case must be
     * tested first, as distanceFromPoint does.
     */
    public static double slopeFromPoint(Location point1, Location point2)
    {
        double latDelta = point2.getLatitude() - point1.getLatitude();
        double lngDelta = point2.getLongitude() - point1.getLongitude();

        return (lngDelta != 0) ? (latDelta / lngDelta) : 0;
    }

    /**
     * Latitude at which the line crosses longitude 0. It is 0 for equal longitudes.
     */
    public static double interceptFromPoint(Location point1, Location point2)
    {
        double latDelta = point2.getLatitude() - point1.getLatitude();
        double lngDelta = point2.getLongitude() - point1.getLongitude();

        return (lngDelta != 0) ? (point1.getLatitude() - ((latDelta / lngDelta) * point1.getLongitude())) : 0;
    }


    /**
     * Perpendicular distance from point to the line lat = slope * lng + intercept, in degrees on a
     * flat plane, not metres. A line along a meridian (equal longitudes) has no slope, so its
     * distance is the longitude offset.
     */
    public static double distanceFromPoint(Location point, Location point1, Location point2)
    {
        if (point1.getLongitude() == point2.getLongitude())
        {
            return Math.abs(point.getLongitude() - point1.getLongitude());
        }

        double slope = slopeFromPoint(point1, point2);
        double intercept = interceptFromPoint(point1, point2);

        // With point1 at lat 0, lng 0 and point2 at lat 1, lng 1, the slope is 1 and the intercept
        // 0. A point at lat 0, lng 1 then lies 1/sqrt(2) away, about 0.707.
        double numerator = (slope * point.getLongitude()) - point.getLatitude() + intercept;
        double denominator = Math.sqrt((slope * slope) + 1);

        return (denominator != 0) ? Math.abs(numerator / denominator) : 0;
    }
    
    public static int angleBetweenPoint(Location point1, Location point2, double bearing)
    {
    	// alpha points from point2 back toward point1. The difference is folded into 0 to 180, so
    	// heading 350 against alpha 10 gives 340, then 20. The int cast drops the fractional
    	// degrees.
    	int alpha = bearingFromPoint(point2, point1);
        int gamma = (int) Math.abs(bearing - alpha );

    	if (gamma > 180)
        	gamma = 360 - gamma;
    	
    	return gamma;
    }
}
