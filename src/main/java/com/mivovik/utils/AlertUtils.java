/*
 * Places road alerts relative to a moving position. It builds Android Location objects, orders and
 * trims alert lists by the distance of each alert's first point from a center, and keeps only
 * alerts inside an angular window around the center's heading. It also turns an alert into a
 * heading-relative x/y offset in meters and rescales that offset to pixels through matching real
 * and pixel ring radii. Heading-relative work all goes through bearingBetweenLocation, so a
 * center's bearing decides what counts as ahead. A numeric alert type is also mapped to an image
 * resource name.
 */
package com.mivovik.utils;

import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

import com.mivovik.models.alerts.Alert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlertUtils {

	/**
	 * Compares alerts by the straight-line distance from the stored center to each alert's first
	 * point, recomputing both distances on every comparison.
	 */
	private static class AlertByDistanceComparator implements Comparator<Alert> {
		private Location mCenter;

		private AlertByDistanceComparator(Location center) {
			super();
			this.mCenter = center;
		}

		@Override
		public int compare(Alert lhs, Alert rhs) {
			double lhDist = lhs.getFirstPoint().getLocation().distanceTo(mCenter);
			double rhDist = rhs.getFirstPoint().getLocation().distanceTo(mCenter);
			if (lhDist < rhDist) {
				return 1;
			} else if (lhDist > rhDist) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Returns the alert's bearing relative to the center's heading, in degrees. The heading is
	 * folded into 0..359 as an int, then subtracted, with 360 added so the modulo stays
	 * non-negative for bearings in that range. For example, heading 350 and alert bearing 10 give
	 * (10 - 350 + 360) % 360 = 20, slightly clockwise of ahead.
	 */
	public static int bearingBetweenLocation(Location center, Alert alert) {
		int locationHDG = (int) (360 + center.getBearing()) % 360;
		int alertBearing = MathUtils.bearingFromPoint(center, alert.getFirstPoint().getLocation());
		return (alertBearing - locationHDG + 360) % 360;
	}

	/**
	 * Create location in GPS Android format (Location Class)
	 * 
	 * @param latitude
	 *            Alert latitude
	 * @param longitude
	 *            Alert longitude
	 * @param locationAccuracy
	 *            Alert accuracy
	 * @return the generated Location
	 */
	public static Location createLocation(double latitude, double longitude, float locationAccuracy) {
		// Every field except position and accuracy is zeroed, so a center built here has bearing 0
		// and bearingBetweenLocation treats north as straight ahead.
		Location locationReturn = new Location(LocationManager.GPS_PROVIDER);
		locationReturn.setLatitude(latitude);
		locationReturn.setLongitude(longitude);
		locationReturn.setAccuracy(locationAccuracy);
		locationReturn.setAltitude(0.0);
		locationReturn.setBearing(0.0f);
		locationReturn.setSpeed(0.0f);
		locationReturn.setTime(0);
		return locationReturn;
	}

	/**
	 * Create location in GPS Android format (Location Class)
	 * 
	 * @param latitude
	 *            Alert latitude
	 * @param longitude
	 *            Alert longitude
	 * @param locationAccuracy
	 *            Alert accuracy
	 * @param locationBearing
	 *            Alert heading
	 * @return the generated Location
	 */
	public static Location createLocationWithHeading(double latitude, double longitude, float locationAccuracy,
			float locationBearing) {
		// Altitude, speed and time stay zero from createLocation, and only the bearing is
		// replaced; that bearing becomes the heading used by the relative-bearing methods.
		Location locationReturn = createLocation(latitude, longitude, locationAccuracy);
		locationReturn.setBearing(locationBearing);
		return locationReturn;
	}

	/**
	 * Using the list's own size as the limit means the result is sorted but never shortened.
	 */
	public static List<Alert> sortAlertsByDistance(List<Alert> unsortedAlerts, Location center) {
		return sortAlertsByDistance(unsortedAlerts, center, unsortedAlerts.size());
	}
	
	/**
	 * Sorts the caller's list in place, so it is reordered even when a shorter copy is returned. A
	 * null or empty list, or a limit of 0, comes back as given and unsorted.
	 */
	public static List<Alert> sortAlertsByDistance(List<Alert> unsortedAlerts, Location center, int maxReturnedAlert) {
		if (unsortedAlerts == null || unsortedAlerts.isEmpty()) {
			return unsortedAlerts;
		}
		if (maxReturnedAlert == 0) {
			return unsortedAlerts;
		}
		AlertByDistanceComparator comparator = new AlertByDistanceComparator(center);
		Collections.sort(unsortedAlerts, comparator);
		// With five alerts and a limit of 3, a new three-element list of the first sorted alerts
		// is returned; otherwise the same list object is returned.
		if (unsortedAlerts.size() > maxReturnedAlert) {
			List<Alert> maxSortedList = new ArrayList<Alert>(maxReturnedAlert);
			for (int i = 0; i < maxReturnedAlert; i++) {
				maxSortedList.add(unsortedAlerts.get(i));
			}
			return maxSortedList;
		} else {
			return unsortedAlerts;
		}
	}

	/**
	 * Builds a new list of the alerts whose heading-relative bearing lies within precision degrees
	 * either side of ahead, with the window wrapping past 0. With precision 30, relative bearings
	 * 20 and 340 are kept, and 180 is dropped.
	 */
	public static List<Alert> selectAlertsAround(List<? extends Alert> alerts, Location center, int precision) {
		List<Alert> selectedAlerts = new ArrayList<Alert>();
		for (Alert alert : alerts) {
			double angleDiff = bearingBetweenLocation(center, alert);
			if (angleDiff < precision || angleDiff > 360 - precision) {
				selectedAlerts.add(alert);
			}
		}

		return selectedAlerts;

	}

	/**
	 * Converts polar to Cartesian meters: y runs along the origin's heading and x to its right,
	 * since bearings grow clockwise. An alert 100 m away at relative bearing 90 gives x = 100, y =
	 * 0 after the int cast truncates the tiny cosine term.
	 */
	public static Point alertPointWithOrigin(Location origin, Alert alert) {
		double distance = alert.getFirstPoint().getLocation().distanceTo(origin);
		double angle = Math.toRadians(bearingBetweenLocation(origin, alert));

		double x = distance * Math.sin(angle);
		double y = distance * Math.cos(angle);

		return new Point((int) x, (int) y);
	}

	public static Point alertPointToPixelPoint(Point realPoint, int[] realPointCircle, int[] pixelPointCircle) {
		int x = pointCoordToPixelPointCoord(realPoint.x, realPointCircle, pixelPointCircle);
		int y = pointCoordToPixelPointCoord(realPoint.y, realPointCircle, pixelPointCircle);
		return new Point(x, y);
	}

	/**
	 * Returns a copy with 0 prepended, so the first ring segment starts at the origin.
	 */
	private static int[] withOriginInts(int[] ints) {
		int[] retVal = new int[ints.length + 1];
		retVal[0] = 0;
		System.arraycopy(ints, 0, retVal, 1, ints.length);
		return retVal;
	}

	/**
	 * Maps one signed coordinate by linear interpolation between consecutive ring radii.
	 * realPointCircle is expected to be ascending, with pixelPointCircle holding the pixel radius
	 * at each same index. The magnitude is clamped to the outer ring, and the sign is restored at
	 * the end.
	 */
	public static int pointCoordToPixelPointCoord(int coord, int[] realPointCircle, int[] pixelPointCircle) {
		boolean coordIsPositive = coord > 0;
		int positiveCoord = Math.abs(coord);
		if (positiveCoord == 0) {
			return 0;
		}
		if (positiveCoord > realPointCircle[realPointCircle.length - 1]) {
			positiveCoord = realPointCircle[realPointCircle.length - 1];
		}
		// After prepending, index 0 holds 0 while positiveCoord is at least 1, so the search never
		// stops at 0 and positiveCircleID - 1 stays valid. An unmatched value falls on the last
		// segment by default.
		realPointCircle = withOriginInts(realPointCircle);
		pixelPointCircle = withOriginInts(pixelPointCircle);
		int positiveCircleID = realPointCircle.length - 1;
		for (int i = 0; i < realPointCircle.length - 1; i++) {
			if (positiveCoord <= realPointCircle[i]) {
				positiveCircleID = i;
				break;
			}
		}
		double realPointCircleInf = realPointCircle[positiveCircleID - 1];
		double realPointCircleSup = realPointCircle[positiveCircleID];
		double pixelPointCircleInf = pixelPointCircle[positiveCircleID - 1];
		double pixelPointCircleSup = pixelPointCircle[positiveCircleID];
		// For example, rings {100, 500} and pixels {50, 150} become {0, 100, 500} and {0, 50,
		// 150}. Coord -300 lands on segment 2 with fraction (300 - 100) / 400 = 0.5, giving 50 +
		// 100 * 0.5 = 100, which is returned as -100.
		double fractionAboveCircleInf = ((double) positiveCoord - realPointCircleInf)
				/ (realPointCircleSup - realPointCircleInf);
		double pixelSize = (pixelPointCircleSup - pixelPointCircleInf) * fractionAboveCircleInf;
		int pixelPointInCircleInf = (int) (pixelPointCircleInf + pixelSize);
		if (!coordIsPositive) {
			pixelPointInCircleInf = -1 * pixelPointInCircleInf;
		}
		return pixelPointInCircleInf;
	}

	/**
	 * Several codes share one name, and any unlisted code gets the same fallback name as the
	 * initial value; codes 801 to 804 return an empty name instead.
	 */
	public static String getAlertIconImageNameForType(int alertType) {
		String resImageName = "cercle_jaune_perturbation";
		switch (alertType) {
			case 100:
				resImageName = "triangle_rouge_radar_1";
				break;

			case 101:
			case 102:
			case 103:
			case 121:
			case 122:
			case 123:
				resImageName = "triangle_rouge_radar_troncon";
				break;

			case 104:
			case 105:
				resImageName = "triangle_rouge_radar_1";
				break;

			case 106:
			case 107:
			case 108:
				resImageName = "triangle_rouge_radar_3";
				break;

			case 109:
			case 110:
				resImageName = "triangle_rouge_radar_1";
				break;

			case 111:
				resImageName = "triangle_rouge_radar_tunnel";
				break;

			case 112:
				resImageName = "triangle_rouge_danger";
				break;

			case 201:
				resImageName = "triangle_rouge_radar_feu";
				break;

			case 300:
			case 301:
			case 302:
			case 303:
				resImageName = "cercle_bleu_radar_mobile";
				break;

			case 304:
			case 305:
			case 306:
			case 307:
				resImageName = "cercle_bleu_jumelles";
				break;

			case 308:
			case 309:
			case 310:
			case 311:
				resImageName = "cercle_bleu_embarque";
				break;

			case 312:
			case 313:
			case 314:
			case 315:
			case 316:
			case 317:
				resImageName = "cercle_bleu_radar_mobile";
				break;

			case 318:
			case 320:
			case 321:
			case 322:
			case 323:
				resImageName = "cercle_bleu_danger";
				break;

			case 401:
				resImageName = "triangle_jaune_accident";
				break;

			case 402:
				resImageName = "triangle_jaune_dangerous_curve";
				break;

			case 403:
				resImageName = "triangle_jaune_dangerous_intersection";
				break;

			case 404:
				resImageName = "triangle_jaune_perturbation";
				break;

			case 405:
				resImageName = "triangle_jaune_school";
				break;

			case 406:
				resImageName = "triangle_jaune_railway_crossing";
				break;

			case 407:
				resImageName = "triangle_jaune_town_entry";
				break;

			case 408:
				resImageName = "triangle_jaune_bus_lane";
				break;

			case 409:
			case 410:
				resImageName = "triangle_jaune_erp";
				break;

			case 411:
				resImageName = "triangle_jaune_safe_truck";
				break;

			case 412:
				resImageName = "triangle_jaune_tunnel_entrance";
				break;

			case 413:
				resImageName = "triangle_jaune_no_truck_lane";
				break;

			case 414:
				resImageName = "triangle_jaune_downgrade";
				break;

			case 415:
				resImageName = "triangle_jaune_traffic_violation_camera";
				break;

			case 416:
				resImageName = "cercle_jaune_danger";
				break;

			case 417:
				resImageName = "carre_bleu_emergency_parking_on_highway";
				break;

			case 418:
				resImageName = "carre_bleu_rest_area_on_highway";
				break;

			case 419:
				resImageName = "carre_bleu_no_parking";
				break;

			case 420:
				resImageName = "carre_bleu_police_check";
				break;

			case 421:
				resImageName = "carre_bleu_opposite_direction";
				break;

			// hopital
			case 422:
				resImageName = "carre_bleu_hospital";
				break;

			case 600:
				resImageName = "cercle_rouge_radar_mobile";
				break;

			case 601:
				resImageName = "cercle_jaune_accident";
				break;

			case 602:
				resImageName = "cercle_jaune_travaux";
				break;

			case 603:
				resImageName = "cercle_rouge_radar_1";
				break;

			case 604:
				resImageName = "cercle_jaune_danger";
				break;

			case 605:
				resImageName = "cercle_jaune_perturbation";
				break;

			case 606:
				resImageName = "cercle_rouge_radar_feu";
				break;

			case 607:
				resImageName = "cercle_rouge_radar_troncon";
				break;

			case 620:
				resImageName = "cercle_rouge_danger";
				break;

			case 621:
			case 6212:
				resImageName = "cercle_jaune_perturbation";
				break;

			case 622:
			case 640:
			case 642:
				resImageName = "cercle_jaune_travaux";
				break;

			case 641:
				resImageName = "cercle_jaune_accident";
				break;

			case 700:
				resImageName = "triangle_jaune_school";
				break;

			case 701:
				resImageName = "triangle_jaune_danger";
				break;

			case 702:
				resImageName = "triangle_jaune_dangerous_intersection";
				break;

			case 703:
				resImageName = "triangle_jaune_school";
				break;

			case 704:
				resImageName = "triangle_jaune_railway_crossing";
				break;

			case 801:
			case 802:
			case 803:
			case 804:
				resImageName = "";
				break;

			default:
				resImageName = "cercle_jaune_perturbation";
				break;
		}

		return resImageName;

	}

}
