// Stand-in for the app's backend server (its data files: ads, countries, fixed alerts, roads and
// products, read from the data directory, plus the small geometry the endpoints share).
package backend;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class BackendData {

	static final class Ad {
		int id;
		String file;
		String label = "";
		String color = "#808080";
		String redirection = "";
		/** Seconds the app shows the image (pubDuration). */
		int duration;
	}

	/** Per-country settings; a country missing from countries.json gets these defaults. */
	static final class Country {
		int zone = 2;
		int unit;
		int driveSide;
		int zoneKm = 5;
	}

	static final class Point {
		String inOut;
		double lat;
		double lon;
		int width;
	}

	/** A fixed alert of update.php; "changed" is the Unix time of its last change. */
	static final class FixedAlert {
		int id;
		int type;
		int speedLimit;
		String shape;
		long changed;
		boolean deleted;
		List<Point> points = new ArrayList<Point>();
	}

	/** A polyline of [lat, lon] pairs; a position within width metres of it is on the road. */
	static final class Road {
		String name;
		int limit;
		int width = 40;
		List<double[]> points = new ArrayList<double[]>();
	}

	static final class Product {
		String productId;
		String label;
		int duration;
		double price;
		String devise;
	}

	static final class RoadMatch {
		final Road road;
		final double distance;
		/** Bearing of the matched segment, from its first to its second point. */
		final double bearing;

		RoadMatch(Road road, double distance, double bearing) {
			this.road = road;
			this.distance = distance;
			this.bearing = bearing;
		}
	}

	static final double EARTH_RADIUS = 6371000.0;

	final List<Ad> ads;
	final Map<String, Country> countries;
	final Map<String, List<FixedAlert>> alerts;
	final List<Road> roads;
	final Map<String, List<Product>> products;

	private BackendData(Path dir) throws IOException {
		ads = read(dir, "ads.json", new TypeToken<List<Ad>>() {}.getType());
		countries = read(dir, "countries.json", new TypeToken<Map<String, Country>>() {}.getType());
		alerts = read(dir, "alerts.json", new TypeToken<Map<String, List<FixedAlert>>>() {}.getType());
		roads = read(dir, "roads.json", new TypeToken<List<Road>>() {}.getType());
		products = read(dir, "products.json", new TypeToken<Map<String, List<Product>>>() {}.getType());
	}

	static BackendData load(Path dir) throws IOException {
		return new BackendData(dir);
	}

	private static <T> T read(Path dir, String name, Type type) throws IOException {
		String json = new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
		return BackendServer.GSON.fromJson(json, type);
	}

	Country country(String code) {
		Country c = countries.get(code);
		return c != null ? c : new Country();
	}

	List<FixedAlert> alerts(String country) {
		List<FixedAlert> list = alerts.get(country);
		return list != null ? list : Collections.<FixedAlert>emptyList();
	}

	/** products.php: the country's list, empty for a country without products. */
	List<Product> products(String country) {
		List<Product> list = products.get(country);
		return list != null ? list : Collections.<Product>emptyList();
	}

	/** A product by id, whatever country lists it. */
	Product product(String productId) {
		for (List<Product> list : products.values()) {
			for (Product product : list) {
				if (product.productId.equals(productId)) {
					return product;
				}
			}
		}
		return null;
	}

	/** The nearest road within its width of the position, or null. */
	RoadMatch matchRoad(double lat, double lon) {
		RoadMatch best = null;
		for (Road road : roads) {
			for (int i = 0; i + 1 < road.points.size(); i++) {
				double[] a = road.points.get(i);
				double[] b = road.points.get(i + 1);
				// local metric frame centred on the position
				double ax = east(lon, a[1], lat), ay = north(lat, a[0]);
				double dx = east(lon, b[1], lat) - ax, dy = north(lat, b[0]) - ay;
				double len2 = dx * dx + dy * dy;
				double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
				double d = Math.hypot(ax + t * dx, ay + t * dy);
				if (d <= road.width && (best == null || d < best.distance)) {
					best = new RoadMatch(road, d, bearing(a[0], a[1], b[0], b[1]));
				}
			}
		}
		return best;
	}

	private static double east(double lon0, double lon, double lat) {
		return Math.toRadians(lon - lon0) * Math.cos(Math.toRadians(lat)) * EARTH_RADIUS;
	}

	private static double north(double lat0, double lat) {
		return Math.toRadians(lat - lat0) * EARTH_RADIUS;
	}

	/** Metres between two positions (equirectangular, fine at these distances). */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double mid = (lat1 + lat2) / 2;
		return Math.hypot(east(lon1, lon2, mid), north(lat1, lat2));
	}

	/** Degrees clockwise from north, 0 to 360, from the first position to the second. */
	static double bearing(double lat1, double lon1, double lat2, double lon2) {
		double mid = (lat1 + lat2) / 2;
		double deg = Math.toDegrees(Math.atan2(east(lon1, lon2, mid), north(lat1, lat2)));
		return (deg + 360) % 360;
	}

	/** The smaller angle between two headings, 0 to 180. */
	static double angle(double a, double b) {
		double d = Math.abs(a - b) % 360;
		return d > 180 ? 360 - d : d;
	}

	/** Polyline length of a fixed alert's points, in metres. */
	static int length(List<Point> points) {
		double sum = 0;
		for (int i = 0; i + 1 < points.size(); i++) {
			sum += distance(points.get(i).lat, points.get(i).lon, points.get(i + 1).lat, points.get(i + 1).lon);
		}
		return (int) Math.round(sum);
	}
}
