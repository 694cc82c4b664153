// Stand-in for the app's backend server (driving data: update.php for the fixed alerts of a
// country, surround.php for the road, other drivers and live alerts around a position, rta.php for
// declaring, confirming and deleting live alerts).
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.BackendData.angle;
import static backend.BackendData.bearing;
import static backend.BackendData.distance;
import static backend.BackendServer.codes;
import static backend.BackendServer.integer;
import static backend.BackendServer.number;
import static backend.BackendServer.obj;
import static backend.BackendServer.param;

final class Traffic {

	/** A device counts as driving for this long after its last surround.php call. */
	static final long SEEN_WINDOW = 10 * 60;
	/** A live alert lives this long after its declaration or last confirmation. */
	static final long LIVE_TTL = 60 * 60;
	/** Radius of a live alert's circle, in metres. */
	static final int LIVE_RADIUS = 200;
	/** Same type, same way, this close: the declaration already exists. */
	static final double SAME_ALERT_DISTANCE = 300;
	static final long MIN_DECLARATION_GAP = 60;
	static final long DAY = 24 * 3600;
	static final int MAX_DECLARATIONS_PER_DAY = 10;
	static final int MAX_603_PER_DAY = 3;
	/** Declarations of a device deleted by other drivers before it is refused. */
	static final int BLACKLIST_DELETIONS = 3;

	// enums/Errors.java
	static final int DEVICE_ID_MISSING = 3;
	static final int SPEED_INVALID = 31;
	static final int BEARING_INVALID = 32;
	static final int COORD_INVALID = 33;
	static final int MIN_TIME_DECLARATION_NOT_PASSED = 34;
	static final int MAX_603_DECLARATION_REACHED = 35;
	static final int MAX_DECLARATION_REACHED = 36;
	static final int DECLARATION_ALREADY_EXIST = 37;
	static final int USER_BLACKLISTED = 38;
	static final int PROCESSING_ERROR = 99;
	// surround.php: the account sent is in use on another device (MainActivity goes live off)
	static final int ACCOUNT_USED_ELSEWHERE = 97;

	// rta.php actionId: 0 declares, otherwise ConfirmationType ordinal + 1
	static final int ACTION_DECLARE = 0;
	static final int ACTION_VALIDATED = 1;
	static final int ACTION_DELETED = 2;
	static final int ACTION_NO_RESPONSE = 3;
	static final int ACTION_UNKNOWN = 4;

	static final class Device {
		final String id;
		double lat;
		double lon;
		double heading;
		long seen;

		Device(String id) {
			this.id = id;
		}
	}

	static final class LiveAlert {
		int id;
		int type;
		double lat;
		double lon;
		/** The way of traffic it concerns: the declarer's heading, reversed for "reverse". */
		double way;
		String declarer;
		/** Declaration or last confirmation, in Unix seconds. */
		long touched;
		final Set<String> confirmers = new HashSet<String>();
	}

	private final BackendServer mServer;
	private final Map<String, Device> mDevices = new LinkedHashMap<String, Device>();
	private final Map<Integer, LiveAlert> mLive = new LinkedHashMap<Integer, LiveAlert>();
	/** Per device: [time, type] of each declaration of the last day. */
	private final Map<String, List<long[]>> mDeclarations = new HashMap<String, List<long[]>>();
	private final Map<String, Integer> mConfirmationsReceived = new HashMap<String, Integer>();
	private final Map<String, Integer> mDeletionsReceived = new HashMap<String, Integer>();
	private final Map<String, List<Object>> mMessages = new HashMap<String, List<Object>>();
	private int mNextLiveId = 900001;

	Traffic(BackendServer server) {
		mServer = server;
	}

	// ---- update.php ----

	/**
	 * The client's streaming parser wants top-level scalars and a one-element error list, then
	 * "update": records that each begin with "action" and hold no nested object. Deleted alerts go
	 * out as {"action":"delete","alertId":n}.
	 */
	Map<String, Object> update(Map<String, String> p) {
		if (param(p, "deviceId").isEmpty()) {
			return obj("error", codes(DEVICE_ID_MISSING));
		}
		String country = BackendServer.country(p);
		Long parsed = null;
		try {
			parsed = Long.valueOf(param(p, "lastUpdate"));
		} catch (NumberFormatException e) {
			// no usable date: send everything
		}
		long lastUpdate = parsed != null ? parsed : 0;
		long newest = lastUpdate;
		int unit = mServer.mData.country(country).unit;
		List<Object> records = new ArrayList<Object>();
		for (BackendData.FixedAlert a : mServer.mData.alerts(country)) {
			if (a.changed <= lastUpdate) {
				continue;
			}
			newest = Math.max(newest, a.changed);
			if (a.deleted) {
				records.add(obj("action", "delete", "alertId", a.id));
				continue;
			}
			List<Object> geometry = new ArrayList<Object>();
			for (int i = 0; i < a.points.size(); i++) {
				BackendData.Point pt = a.points.get(i);
				geometry.add(obj("inOut", pt.inOut, "trcSeq", i + 1, "lat", pt.lat, "lon", pt.lon, "widthToPrevious", pt.width));
			}
			records.add(obj("action", "insert", "alertId", a.id, "idType", a.type, "speedLimit", a.speedLimit,
					"unit", unit, "alertShp", a.shape, "nextDistance", BackendData.length(a.points),
					"geometry", geometry));
		}
		return obj("error", codes(0), "country", country, "lastUpdateDate", newest, "update", records);
	}

	// ---- surround.php ----

	Map<String, Object> surround(Map<String, String> p) {
		String deviceId = param(p, "deviceId");
		if (deviceId.isEmpty()) {
			return obj("error", codes(DEVICE_ID_MISSING));
		}
		Accounts.Account named = mServer.mAccounts.forId(param(p, "accountId"));
		if (named != null && !deviceId.equals(named.device)) {
			return obj("error", codes(ACCOUNT_USED_ELSEWHERE));
		}
		Double lat = number(p.get("sdInfo[lat]")), lon = number(p.get("sdInfo[lon]"));
		if (!validPosition(lat, lon)) {
			return obj("error", codes(COORD_INVALID));
		}
		long now = mServer.now();
		prune(now);
		Device me = mDevices.get(deviceId);
		if (me == null) {
			me = new Device(deviceId);
			mDevices.put(deviceId, me);
		}
		Double heading = number(p.get("sdInfo[heading]"));
		me.lat = lat;
		me.lon = lon;
		me.heading = heading != null ? heading % 360 : 0;
		me.seen = now;

		String country = BackendServer.country(p);
		BackendData.Country settings = mServer.mData.country(country);
		double radius = settings.zoneKm * 1000.0;
		Accounts.Account account = mServer.mAccounts.forDevice(deviceId);

		Map<String, Object> reply = obj("error", codes(0), "zone", settings.zone, "country", country.toUpperCase(),
				"unit", settings.unit, "driveSide", settings.driveSide,
				"myCarModel", account != null ? account.carModel : "",
				"totalSdNb", String.valueOf(mDevices.size()));

		List<Device> others = new ArrayList<Device>();
		for (Device d : mDevices.values()) {
			if (d != me && distance(me.lat, me.lon, d.lat, d.lon) <= radius) {
				others.add(d);
			}
		}
		BackendData.RoadMatch road = mServer.mData.matchRoad(me.lat, me.lon);
		if (road != null) {
			roadInfo(reply, me, road, others);
		} else {
			reply.put("mode", 0);
			reply.put("distance", settings.zoneKm);
			reply.put("nbSd", others.size());
		}

		List<Object> rta = new ArrayList<Object>();
		LiveAlert next = null;
		double nextDistance = 0;
		for (LiveAlert l : mLive.values()) {
			double d = distance(me.lat, me.lon, l.lat, l.lon);
			if (d > radius) {
				continue;
			}
			List<Object> geometry = new ArrayList<Object>();
			geometry.add(obj("inOut", "TGT", "trcSeq", 1, "lat", l.lat, "lon", l.lon, "widthToPrevious", LIVE_RADIUS));
			rta.add(obj("alertId", l.id, "idType", l.type, "speedLimit", 0, "alertShp", "C",
					"nbConf", l.confirmers.size(), "geometry", geometry, "declaredDate", l.touched,
					"declaredSd", driver(l.declarer)));
			boolean ahead = angle(bearing(me.lat, me.lon, l.lat, l.lon), me.heading) <= 90;
			if (ahead && angle(l.way, me.heading) <= 90 && (next == null || d < nextDistance)) {
				next = l;
				nextDistance = d;
			}
		}
		reply.put("nbRta", rta.size());
		reply.put("rta", rta);
		if (next != null) {
			Map<String, Object> nextAlert = obj("alertId", next.id, "speedLimit", 0, "idType", next.type,
					"distance", (int) Math.round(nextDistance), "unit", settings.unit, "declaredDate", next.touched,
					"declaredSd", driver(next.declarer), "nbConf", next.confirmers.size());
			reply.put("nextAlert", nextAlert);
		}
		List<Object> messages = mMessages.remove(deviceId);
		reply.put("message", messages != null ? messages : new ArrayList<Object>());
		return reply;
	}

	/**
	 * Road mode: drivers on the same road are split by the way they drive along it; the nearest
	 * one ahead on my side is nextSd.
	 */
	private void roadInfo(Map<String, Object> reply, Device me, BackendData.RoadMatch road, List<Device> others) {
		boolean myWay = angle(me.heading, road.bearing) <= 90;
		int mySide = 0, otherSide = 0, myRank = -1, otherRank = -1;
		Device next = null;
		double nextDistance = 0;
		for (Device d : others) {
			BackendData.RoadMatch theirs = mServer.mData.matchRoad(d.lat, d.lon);
			if (theirs == null || theirs.road != road.road) {
				continue;
			}
			int rank = rank(d.id);
			if ((angle(d.heading, theirs.bearing) <= 90) == myWay) {
				mySide++;
				myRank = Math.max(myRank, rank);
				double dist = distance(me.lat, me.lon, d.lat, d.lon);
				boolean ahead = angle(bearing(me.lat, me.lon, d.lat, d.lon), me.heading) <= 90;
				if (ahead && (next == null || dist < nextDistance)) {
					next = d;
					nextDistance = dist;
				}
			} else {
				otherSide++;
				otherRank = Math.max(otherRank, rank);
			}
		}
		reply.put("mode", 1);
		reply.put("road", road.road.name);
		reply.put("speedLimit", road.road.limit);
		reply.put("mySideSdNb", mySide);
		reply.put("mySideQualitySd", myRank);
		reply.put("otherSideSdNb", otherSide);
		reply.put("otherSideQualitySd", otherRank);
		if (next != null) {
			Map<String, Object> nextSd = driver(next.id);
			Accounts.Account account = mServer.mAccounts.forDevice(next.id);
			nextSd.put("distance", nextDistance);
			nextSd.put("carModel", account != null ? account.carModel : "");
			reply.put("nextSd", nextSd);
		}
	}

	/** pseudo and rank of a device's driver. */
	private Map<String, Object> driver(String deviceId) {
		Accounts.Account account = mServer.mAccounts.forDevice(deviceId);
		return obj("pseudo", account != null ? account.pseudo : "", "rank", rank(deviceId));
	}

	/** SmartDriver.Quality ordinal from the confirmations a driver's declarations received. */
	private int rank(String deviceId) {
		Integer n = mConfirmationsReceived.get(deviceId);
		int count = n != null ? n : 0;
		return count >= 20 ? 3 : count >= 5 ? 2 : count >= 1 ? 1 : 0;
	}

	private void prune(long now) {
		for (Iterator<Device> it = mDevices.values().iterator(); it.hasNext(); ) {
			if (it.next().seen < now - SEEN_WINDOW) {
				it.remove();
			}
		}
		for (Iterator<LiveAlert> it = mLive.values().iterator(); it.hasNext(); ) {
			if (it.next().touched < now - LIVE_TTL) {
				it.remove();
			}
		}
	}

	private static boolean validPosition(Double lat, Double lon) {
		return lat != null && lon != null && Math.abs(lat) <= 90 && Math.abs(lon) <= 180 && (lat != 0 || lon != 0);
	}

	private void message(String deviceId, String text) {
		List<Object> queue = mMessages.get(deviceId);
		if (queue == null) {
			queue = new ArrayList<Object>();
			mMessages.put(deviceId, queue);
		}
		queue.add(obj("html", text, "idIcon", 0, "time", 6, "isHtml", false));
	}

	private static void increment(Map<String, Integer> counts, String key) {
		Integer n = counts.get(key);
		counts.put(key, n != null ? n + 1 : 1);
	}

	// ---- rta.php ----

	Map<String, Object> rta(Map<String, String> p) {
		String deviceId = param(p, "deviceId");
		Integer action = integer(param(p, "actionId"));
		int code;
		if (deviceId.isEmpty()) {
			code = DEVICE_ID_MISSING;
		} else if (action == null) {
			code = PROCESSING_ERROR;
		} else {
			long now = mServer.now();
			prune(now);
			code = action == ACTION_DECLARE ? declare(deviceId, p, now) : answer(deviceId, action, p, now);
		}
		return obj("error", codes(code));
	}

	private static boolean isLiveType(int type) {
		return (type >= 600 && type <= 607) || (type >= 620 && type <= 622) || (type >= 640 && type <= 642);
	}

	private int declare(String deviceId, Map<String, String> p, long now) {
		Integer deletions = mDeletionsReceived.get(deviceId);
		if (deletions != null && deletions >= BLACKLIST_DELETIONS) {
			return USER_BLACKLISTED;
		}
		Double lat = number(p.get("alert[lat]")), lon = number(p.get("alert[lon]"));
		Double accuracy = number(p.get("sdInfo[accuracy]"));
		if (!validPosition(lat, lon) || (accuracy != null && accuracy > 500)) {
			return COORD_INVALID;
		}
		Integer heading = integer(p.get("alert[heading]"));
		String direction = param(p, "alert[alertDirection]");
		if (heading == null || heading < 1 || heading > 360
				|| !(direction.equals("forward") || direction.equals("reverse"))) {
			return BEARING_INVALID;
		}
		Integer speed = integer(p.get("alert[speed]"));
		if (speed == null || speed < 0 || speed > 250) {
			return SPEED_INVALID;
		}
		Integer type = integer(p.get("alert[typeId]"));
		if (type == null || !isLiveType(type)) {
			return PROCESSING_ERROR;
		}
		double way = direction.equals("reverse") ? (heading + 180) % 360 : heading % 360;
		for (LiveAlert l : mLive.values()) {
			if (l.type == type && angle(l.way, way) <= 90 && distance(l.lat, l.lon, lat, lon) <= SAME_ALERT_DISTANCE) {
				return DECLARATION_ALREADY_EXIST;
			}
		}
		List<long[]> history = mDeclarations.get(deviceId);
		if (history == null) {
			history = new ArrayList<long[]>();
			mDeclarations.put(deviceId, history);
		}
		int of603 = 0;
		long last = Long.MIN_VALUE;
		for (Iterator<long[]> it = history.iterator(); it.hasNext(); ) {
			long[] entry = it.next();
			if (entry[0] <= now - DAY) {
				it.remove();
			} else {
				last = Math.max(last, entry[0]);
				of603 += entry[1] == 603 ? 1 : 0;
			}
		}
		if (last > now - MIN_DECLARATION_GAP) {
			return MIN_TIME_DECLARATION_NOT_PASSED;
		}
		if (type == 603 && of603 >= MAX_603_PER_DAY) {
			return MAX_603_DECLARATION_REACHED;
		}
		if (history.size() >= MAX_DECLARATIONS_PER_DAY) {
			return MAX_DECLARATION_REACHED;
		}
		history.add(new long[] {now, type});
		LiveAlert alert = new LiveAlert();
		alert.id = mNextLiveId++;
		alert.type = type;
		alert.lat = lat;
		alert.lon = lon;
		alert.way = way;
		alert.declarer = deviceId;
		alert.touched = now;
		mLive.put(alert.id, alert);
		return 0;
	}

	/**
	 * VALIDATED counts one confirmation per other driver and renews the alert; DELETED drops it
	 * (an alert already gone is fine); NO_RESPONSE and UNKNOWN change nothing. The declarer is
	 * told through the surround messages.
	 */
	private int answer(String deviceId, int action, Map<String, String> p, long now) {
		LiveAlert alert = mLive.get(integer(param(p, "alertId")));
		switch (action) {
			case ACTION_VALIDATED:
				if (alert == null) {
					return PROCESSING_ERROR;
				}
				if (!alert.declarer.equals(deviceId) && alert.confirmers.add(deviceId)) {
					increment(mConfirmationsReceived, alert.declarer);
					message(alert.declarer, "Your alert was confirmed (" + alert.confirmers.size() + ")");
				}
				alert.touched = now;
				return 0;
			case ACTION_DELETED:
				if (alert != null) {
					mLive.remove(alert.id);
					if (!alert.declarer.equals(deviceId)) {
						increment(mDeletionsReceived, alert.declarer);
						message(alert.declarer, "Your alert was removed by another driver");
					}
				}
				return 0;
			case ACTION_NO_RESPONSE:
			case ACTION_UNKNOWN:
				return 0;
			default:
				return PROCESSING_ERROR;
		}
	}
}
