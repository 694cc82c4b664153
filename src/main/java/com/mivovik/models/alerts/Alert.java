/*
 * Models a single alert: an integer type code, a shape, an optional speed limit, a length and a
 * map of points keyed by sequence id. A second map holds a segment for each pair of consecutive
 * ids, keyed by the first point's id. addPoint maintains that segment map,
 * distanceToEndFromLocation walks it forward from mClosestPointId, and canBeConfirm builds on that
 * distance or on the closest point's type, so mClosestPointId must name an existing point before
 * either is called. The type code also drives the category, priority, image, colour and sound
 * choices through fixed tables. The alert is Parcelable; segments are not written but are rebuilt
 * from the points when read back.
 */
package com.mivovik.models.alerts;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivovik.R;
import com.mivovik.config.ApplicationConfig;
import com.mivovik.media.WikangoSoundItem;
import com.mivovik.models.Distance;
import com.mivovik.models.Speed;
import com.mivovik.models.map.IconOverlay;
import com.mivovik.models.map.TraceOverlay;
import com.mivovik.models.points.AlertPoint;
import com.mivovik.models.points.Segment;
import com.mivovik.utils.AlertUtils;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Alert implements Parcelable {
    /**
     * Tag passed to DebugUtils.log by distanceToEndFromLocation.
     */
    private final String LOG_NAME = getClass().getName();

    public static final String TABLE_NAME = "alerts";
    public static final String ID_COLUMN_NAME = "id";
    public static final String DATA_COLUMN_NAME = "data";

    private int mIdentifier;
    private int mType;
    /**
     * Null means no speed limit; it stays null unless setSpeed receives a value above zero km/h.
     */
    private Speed mSpeed = null;
    /**
     * Only stored, compared in equals and parcelled; nothing in this class computes with it.
     */
    private int mLength;
    private Shape mShape;
    /**
     * Key into mPoints; distanceToEndFromLocation and canBeConfirm start from the point under this
     * id.
     */
    private int mClosestPointId;
    /**
     * Keyed by sequence id; points whose ids differ by one are joined by a segment in mSegments.
     */
    protected Map<Integer, AlertPoint> mPoints;
    /**
     * Keyed by the sequence id of each segment's first point, so the segment under k joins points
     * k and k+1.
     */
    protected Map<Integer, Segment> mSegments;
    /**
     * Replaced as a whole by updatePointsAroundMeWithLocation.
     */
    protected Map<Integer, AlertPoint> mPointsAroundMe;
    protected Map<Integer, AlertPoint> mPointsSelected;
    protected Map<Integer, Segment> mSegmentsSelected;
    /**
     * Both overlays are built on first request and then cached; later changes to the points do not
     * rebuild them.
     */
    private IconOverlay mIconOverlay;
    private TraceOverlay mTraceOverlay;

    /**
     * Derived from the type code by categoryForType; any code outside the listed ranges maps to
     * Unknown.
     */
    public static enum Category {
        SpeedCamera,
        RedLightCamera,
        MobileCamera,
        DangerousLocation,
        LiveAlerts,
        LiveDanger,
        Zone1DangerousLocation,
        Zone1PotentialRiskZone,
        Zone1LiveRiskZone,
        Zone1TrafficCongestion,
        Unknown
    }

    /**
     * Derived from the icon image name in getColor, not stored.
     */
    public static enum Color {
        Orange,
        Blue,
        Red
    }

    public enum Shape {
        Circle,
        Box,
        Trace;

        /**
         * Parses the one-letter codes "T", "B" and "C"; null or any other string falls back to
         * Trace, so an unknown code still yields a shape.
         */
        public static Shape valueForString(String s) {
            Shape shape = Trace;
            if (s != null) {
                if (s.equals("T")) {
                    shape = Trace;
                } else if (s.equals("B")) {
                    shape = Box;
                } else if (s.equals("C")) {
                    shape = Circle;
                }
            }

            return shape;
        }

        /**
         * Inverse of ordinal(), used by readFromParcel; the -1 that writeToParcel stores for a
         * null shape, or any other out-of-range value, gives back null.
         */
        public static Shape valueForOrdinal(int i) {
            return i == 0 ? Circle : i == 1 ? Box : i == 2 ? Trace : null;
        }
    }

    /**
     * Creates the point and segment maps that addPoint and addSegment use without null checks; the
     * parcel constructor creates them in readFromParcel instead.
     */
    public Alert() {
        mPoints = new HashMap<Integer, AlertPoint>();
        mSegments = new HashMap<Integer, Segment>();
    }

    /**
     * Fills every field from the parcel in the order writeToParcel wrote them.
     */
    public Alert(Parcel in) {
        readFromParcel(in);
    }

    /**
     * this() runs first so the maps exist. The speed goes through setSpeed, so a zero limit leaves
     * mSpeed null, and speed itself must not be null because setSpeed calls a method on it.
     */
    public Alert(int identifier, int type, Shape shape, Speed speed, int length) {
        this();
        mIdentifier = identifier;
        mType = type;
        mShape = shape;
        setSpeed(speed);
        mLength = length;
    }

    public int getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(int id) {
        mIdentifier = id;
    }

    public int getClosestPointId() {
        return mClosestPointId;
    }

    public void setClosestPointId(int pointId) {
        mClosestPointId = pointId;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public Speed getSpeed() {
        return mSpeed;
    }

    public void setSpeed(Speed s) {
        // Speeds of zero or less in km/h are ignored rather than stored, and any earlier value
        // stays in place. For example, 0 km/h on a fresh alert leaves mSpeed null, so sounds()
        // announces no limit.
        if (s.valueForUnit(Speed.Unit.KMH) > 0) {
            mSpeed = s;
        }
    }

    public Shape getShape() {
        return mShape;
    }

    public void setShape(Shape s) {
        mShape = s;
    }

    public int getLength() {
        return mLength;
    }

    public void setLength(int len) {
        mLength = len;
    }

    /**
     * Lazily recreates the map if setPoints(null) cleared it. The caller gets the live map, so
     * puts made through it bypass addPoint and create no segments.
     */
    public Map<Integer, AlertPoint> getPoints() {
        if (mPoints == null) {
            mPoints = new HashMap<Integer, AlertPoint>();
        }

        return mPoints;
    }

    /**
     * Reads mPoints without the null check that getPoints has. Keys come back ascending, so keys
     * {7, 3, 5} give [3, 5, 7].
     */
    public List<Integer> getSortedPointKeys() {
        List<Integer> sortedKeys = new ArrayList<Integer>(mPoints.size());

        // Copying keys to list
        for (Integer key : mPoints.keySet()) sortedKeys.add(key);

        Collections.sort(sortedKeys);

        return sortedKeys;
    }

    /**
     * Stores the given map as is; mSegments is not rebuilt, so it can describe points that are no
     * longer present.
     */
    public void setPoints(Map<Integer, AlertPoint> dict) {
        mPoints = dict;
    }

    /**
     * Picks the point with the smallest sequence id, or null when there are no points;
     * getIconOverlay uses the result without a null check.
     */
    public AlertPoint getFirstPoint() {
        AlertPoint firstPoint = null;
        if (mPoints != null && !mPoints.isEmpty()) {
            int firstPointKey = getSortedPointKeys().get(0);
            firstPoint = mPoints.get(firstPointKey);
        }
        return firstPoint;
    }

    public Map<Integer, Segment> getSegments() {
        if (mSegments == null) {
            mSegments = new HashMap<Integer, Segment>();
        }

        return mSegments;
    }

    /**
     * This getter and the other lazy getters below create an empty map on first use, so callers
     * never receive null from them.
     */
    public Map<Integer, AlertPoint> getPointSelected() {
        if (mPointsSelected == null) {
            mPointsSelected = new HashMap<Integer, AlertPoint>();
        }
        return mPointsSelected;
    }

    public void setPointSelected(Map<Integer, AlertPoint> p) {
        mPointsSelected = p;
    }

    public Map<Integer, Segment> getSegmentSelected() {
        if (mSegmentsSelected == null) {
            mSegmentsSelected = new HashMap<Integer, Segment>();
        }
        return mSegmentsSelected;
    }

    public void setSegmentSelected(Map<Integer, Segment> s) {
        mSegmentsSelected = s;
    }

    public Map<Integer, AlertPoint> getPointsAroundMe() {
        if (mPointsAroundMe == null) {
            mPointsAroundMe = new HashMap<Integer, AlertPoint>();
        }

        return mPointsAroundMe;
    }

    public void setPointsAroundMe(Map<Integer, AlertPoint> pointsAroundMe) {
        mPointsAroundMe = pointsAroundMe;
    }

    /**
     * Inserts the point only when its id is free or mapped to null; otherwise the existing point
     * is kept and nothing else changes. After insertion it links the point to whichever neighbours
     * exist. With points 4 and 6 present, adding 5 creates a segment 4→5 under key 4 and 5→6 under
     * key 5. Because addSegment keeps existing keys, a segment already stored under 4 is not
     * replaced.
     */
    public void addPoint(AlertPoint _point) {
        if (!mPoints.containsKey(_point.getSequenceId())
                || mPoints.get(_point.getSequenceId()) == null) {
            mPoints.put(_point.getSequenceId(), _point);

            AlertPoint previousPoint = null;
            AlertPoint nextPoint = null;

            if (mPoints.containsKey(_point.getSequenceId() - 1)) {
                previousPoint = mPoints.get(_point.getSequenceId() - 1);
            }
            if (previousPoint != null) {
                Segment previousSegment = new Segment(previousPoint, _point);
                addSegment(previousSegment);
            }
            if (mPoints.containsKey(_point.getSequenceId() + 1)) {
                nextPoint = mPoints.get(_point.getSequenceId() + 1);
            }
            if (nextPoint != null) {
                Segment nextSegment = new Segment(_point, nextPoint);
                addSegment(nextSegment);
            }
        }
    }

    /**
     * Only mPoints changes; any segment starting or ending at this point stays in mSegments.
     */
    public void removePoint(AlertPoint point) {
        int pointKey = point.getSequenceId();
        if (mPoints.containsKey(pointKey)) {
            mPoints.remove(pointKey);
        }
    }

    /**
     * Keyed by the first point's sequence id, and the first segment stored under a key wins, as in
     * addPoint.
     */
    public void addSegment(Segment _segment) {
        if (!mSegments.containsKey(_segment.getFirstPoint().getSequenceId())
                || mSegments.get(_segment.getFirstPoint().getSequenceId()) == null) {
            mSegments.put(_segment.getFirstPoint().getSequenceId(), _segment);
        }
    }

    /**
     * Removes whatever segment sits under the first point's id, even when it is a different object
     * from the one passed.
     */
    public void removeSegment(Segment segment) {
        int segmentKey = segment.getFirstPoint().getSequenceId();
        if (mSegments.containsKey(segmentKey)) {
            mSegments.remove(segmentKey);
        }
    }

    /**
     * True only when live alerts are enabled in persistent settings and the type falls in a live
     * category. For a circle, it becomes true once the location is farther from the centre than
     * ApplicationConfig.MAX_CONFIRM_DISTANCE_VALUE metres. For other shapes, it is true unless the
     * closest point has type IN. mClosestPointId must name a stored point, or the lookup returns
     * null.
     */
    public boolean canBeConfirm(Context context, Location loc) {
        boolean result;
        if (PersistentDataUtils.getAlertLiveActivation(context) && isLiveAlert()) {
            if (getShape() == Shape.Circle) { // Circle case: check distance to center
                result = distanceToEndFromLocation(loc).valueForUnit(Distance.Unit.M) > ApplicationConfig.MAX_CONFIRM_DISTANCE_VALUE;
            } else { // Other shapes: check if we're outside of the alert
                AlertPoint p = mPoints.get(mClosestPointId);
                result = !(p.getType() == AlertPoint.Type.IN);
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * For a circle, gives the straight-line distance to the point at mClosestPointId, taken as the
     * centre. For other shapes, gives the distance to that point plus the length of each segment
     * from that id upward until an id has no segment. With closest id 2, 150 m to point 2 and
     * segments 2 and 3 of 100 m and 50 m, the result is 300 m. A gap in the ids stops the sum
     * early.
     */
    public Distance distanceToEndFromLocation(Location location) {
        Distance distance;
        if (mShape == Shape.Circle) {
            Location centerLocation = mPoints.get(mClosestPointId).getLocation();
            distance = new Distance(location.distanceTo(centerLocation), Distance.Unit.M);
        } else {
            double distanceInM = 0.0;
            int i = mClosestPointId;
            // Distance from location to start
            distanceInM += location.distanceTo(mPoints.get(i).getLocation());
            DebugUtils.log(LOG_NAME, "distanceToEndFromLocation at the beginning: " + distanceInM);
            // Sum of segments lengths from start to end
            for (; mSegments.containsKey(i); i++) {
                Segment currentSegment = mSegments.get(i);
                distanceInM += currentSegment.getLength().valueForUnit(Distance.Unit.M);
                DebugUtils.log(LOG_NAME, "distanceToEndFromLocation in the middle: " + distanceInM);
            }
            DebugUtils.log(LOG_NAME, "distanceToEndFromLocation at the end: " + distanceInM);
            distance = new Distance(distanceInM, Distance.Unit.M);
        }
        return distance;
    }

    /**
     * Builds a fresh map of the points for which isAroundLocation is true, then swaps it in.
     */
    public void updatePointsAroundMeWithLocation(Location location) {
        Map<Integer, AlertPoint> closerPoints = new HashMap<Integer, AlertPoint>();
        for (Map.Entry<Integer, AlertPoint> entry : mPoints.entrySet()) {
            int pointSequenceId = entry.getKey();
            AlertPoint p = entry.getValue();
            if (p.isAroundLocation(location)) {
                closerPoints.put(pointSequenceId, p);
            }
        }
        // The old map is cleared before being replaced, so a caller still holding it sees it empty
        // rather than holding stale points.
        if (mPointsAroundMe != null && !mPointsAroundMe.isEmpty()) {
            mPointsAroundMe.clear();
        }
        mPointsAroundMe = closerPoints;
    }

    /**
     * Uses only the identifier, which equals also compares, so equal alerts always share a hash.
     */
    @Override
    public int hashCode() {
        return mIdentifier;
    }

    @Override
    public boolean equals(Object obj) {
        boolean b = false;
        if (obj != null && obj instanceof Alert) {
            Alert other = (Alert) obj;
            boolean shNull = mShape == null;
            boolean othShNull = other.getShape() == null;
            boolean spNull = mSpeed == null;
            boolean othSpNull = other.getSpeed() == null;
            b = mIdentifier == other.getIdentifier() && mType == other.getType() && mLength == other.getLength()
                    && (shNull && othShNull || (!shNull && !othShNull && mShape == other.getShape()))
                    && (spNull && othSpNull || (!spNull && !othSpNull && mSpeed.compareTo(other.getSpeed()) == 0))
                    && mPoints.equals(other.getPoints());
        }

        return b;
    }

    /**
     * A lower number means higher priority. The hundreds digit of the type decides it: 1xx and 2xx
     * give 3, 3xx gives 4, 4xx gives 6, 5xx gives 2, 6xx gives 1 and 7xx gives 5. Anything else,
     * including 8xx or a negative type, gives 99. For example, type 603 gives 1 and 401 gives 6,
     * so 603 outranks 401.
     */
    public int getPriority() {
        int hundreds = (int) Math.floor(mType / 100.0);

        int prio;
        switch (hundreds) {
            case 1:
            case 2:
                prio = 3;
                break;
            case 3:
                prio = 4;
                break;
            case 4:
                prio = 6;
                break;
            case 5:
                prio = 2;
                break;
            case 6:
                prio = 1;
                break;
            case 7:
                prio = 5;
                break;
            default:
                prio = 99;
        }
        return prio;
    }

    /**
     * Returns -1 when this alert has the lower priority number, so an ascending sort with it puts
     * the highest priority first.
     */
    public int comparePriority(Alert alert) {
        int prio = getPriority();

        return prio < alert.getPriority() ? -1 : prio == alert.getPriority() ? 0 : 1;
    }

    public boolean hasPriorityOver(Alert alert) {
        return this.getPriority() < alert.getPriority();
    }

    public boolean hasSamePriorityAs(Alert alert) {
        return this.getPriority() == alert.getPriority();
    }

    /**
     * Ranges are tested in order, and 112 falls outside 100–111 so it reaches its own branch.
     * Codes such as 319, 400, any 5xx and any 7xx match nothing and give Unknown.
     */
    private Category categoryForType(int type) {
        Category category = Category.Unknown;
        if (type >= 100 && type <= 111) {
            category = Category.SpeedCamera;
        } else if (type == 201) {
            category = Category.RedLightCamera;
        } else if (type >= 300 && type <= 318) {
            category = Category.MobileCamera;
        } else if (type >= 401 && type <= 422) {
            category = Category.DangerousLocation;
        } else if (type == 600 || type == 603 || type == 606 || type == 607) {
            category = Category.LiveAlerts;
        } else if (type == 601 || type == 602 || type == 604 || type == 605) {
            category = Category.LiveDanger;
        } else if (type == 112) {
            category = Category.Zone1DangerousLocation;
        } else if (type >= 320 && type <= 323) {
            category = Category.Zone1PotentialRiskZone;
        } else if (type == 620) {
            category = Category.Zone1LiveRiskZone;
        } else if (type == 621 || (type >= 640 && type <= 642) || type == 622) {
            category = Category.Zone1TrafficCongestion;
        }
        return category;
    }

    public Category category() {
        return categoryForType(mType);
    }

    /**
     * canBeConfirm requires this to be true; the four categories cover 600–607, 620–622 and
     * 640–642.
     */
    public boolean isLiveAlert() {
        Category c = this.category();
        return (c == Category.LiveAlerts || c == Category.LiveDanger || c == Category.Zone1LiveRiskZone || c == Category.Zone1TrafficCongestion);
    }

    /**
     * True for 300–318 and 320–323.
     */
    public boolean isMobileAlert() {
        Category c = this.category();
        return (c == Category.MobileCamera || c == Category.Zone1PotentialRiskZone);
    }

    @Override
    public String toString() {
        return "Alert id:" + mIdentifier + ",type:" + mType + ",shape:" + mShape + ", length:" + mLength + ", points:" + mPoints + ", mSegments:" + mSegments;
    }

    /**
     * Builds a resource key from the raw type, so type 401 gives "AlertTitle401".
     */
    public String getResourceName() {
        return "AlertTitle" + mType;
    }

    public String getIconImageName() {
        return AlertUtils.getAlertIconImageNameForType(mType);
    }

    /**
     * An icon name from AlertUtils containing "bleu" gives Blue; otherwise one containing "jaune"
     * gives Orange; any other name falls back to Red.
     */
    public Color getColor() {
        String imageName = getIconImageName();
        return imageName.contains("bleu") ? Color.Blue : imageName.contains("jaune") ? Color.Orange : Color.Red;
    }

    /**
     * Only portrait selects the p_ prefix, and every other orientation selects l_, so Blue in
     * landscape gives "l_alert_bg_blue".
     */
    public String getResourcesBackgroundImageNameForOrientation(int orientation) {
        boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
        String imageName;
        switch (getColor()) {
            case Orange:
                imageName = isPortrait ? "p_alert_bg_orange" : "l_alert_bg_orange";
                break;
            case Blue:
                imageName = isPortrait ? "p_alert_bg_blue" : "l_alert_bg_blue";
                break;
            default:
                imageName = isPortrait ? "p_alert_bg_red" : "l_alert_bg_red";
        }
        return imageName;
    }

    /**
     * Appends the colour word to the given prefix, so prefix "btn_" with Orange gives
     * "btn_orange".
     */
    public String getResourceColorNameToImageName(String name) {
        String colorName;
        switch (getColor()) {
            case Orange:
                colorName = "orange";
                break;
            case Blue:
                colorName = "blue";
                break;
            default:
                colorName = "red";
        }
        return name + colorName;
    }

    /**
     * Placed at the first point's location, so at least one point must exist on the first call;
     * later calls return the cached overlay.
     */
    public IconOverlay getIconOverlay(Context context) {
        if (mIconOverlay == null) {
            AlertPoint firstPoint = getFirstPoint();
            mIconOverlay = new IconOverlay(firstPoint.getLocation(), getIcon(context));
        }

        return mIconOverlay;
    }

    /**
     * Looks up a drawable named "overlay_" plus the icon name in the app's own package;
     * getIdentifier returns 0 when none exists, and the method then returns null.
     */
    public Drawable getIcon(Context context) {
        int iconResId = context.getResources().getIdentifier("overlay_" + getIconImageName(), "drawable", context.getPackageName());
        Drawable icon = null;
        if (iconResId > 0) {
            icon = context.getResources().getDrawable(iconResId);
        }

        return icon;
    }

    /**
     * Built from this alert on first call and reused afterwards.
     */
    public TraceOverlay getTraceOverlay(Context context) {
        if (mTraceOverlay == null) {
            mTraceOverlay = new TraceOverlay(context, this);
        }

        return mTraceOverlay;
    }

    /**
     * Mute yields no sound. Otherwise the type range picks the bip file: 100–112 and 201 share one
     * file, 300–323, 401–422, 700–704 and 801–804 share another, and 600–642 use a third. Types
     * outside every range, such as 500, get null.
     */
    public WikangoSoundItem startBipSoundForType(Context context, WikangoSoundItem.Type type) {
        WikangoSoundItem sound;
        if (type == WikangoSoundItem.Type.Mute) {
            sound = null;
        } else {
            String fileName = null;
            if (mType >= 100 && mType <= 112) {
                fileName = "s203";
            } else if (mType == 201) {
                fileName = "s203";
            } else if (mType >= 300 && mType <= 323) {
                fileName = "s200";
            } else if (mType >= 401 && mType <= 422) {
                fileName = "s200";
            } else if (mType >= 600 && mType <= 642) {
                fileName = "s211";
            } else if (mType >= 700 && mType <= 704) {
                fileName = "s200";
            } else if (mType >= 801 && mType <= 804) {
                fileName = "s200";
            }
            if (fileName != null) {
                sound = new WikangoSoundItem();
                sound.setShouldRepeat(false);
                sound.setSilenceAfterPlay(0.0f);
                sound.setSpeedLimit(null);
                sound.setFileName(context, fileName);
            } else {
                sound = null;
            }
        }

        return sound;
    }

    /**
     * Only the Voice type produces this fixed announcement; any other type gets null.
     */
    public WikangoSoundItem speedLimitSound(Context context, WikangoSoundItem.Type type) {
        WikangoSoundItem sound = null;
        if (type == WikangoSoundItem.Type.Voice) {
            sound = new WikangoSoundItem(context, "410", false, 0, null);
        }
        return sound;
    }

    public WikangoSoundItem speedValueSound(Context context, Speed.Unit unit, WikangoSoundItem.Type type) {
        WikangoSoundItem sound = null;
        if (type == WikangoSoundItem.Type.Voice) {
            // The speed is converted to the requested unit and rounded to the nearest 5, and the
            // file name is that value plus 500, so 90 becomes "590". getSpeed() must not be null.
            int speed = (int) getSpeed().valueForUnit(unit, true);
            sound = new WikangoSoundItem(context, String.valueOf(speed + 500), false, 0, null);
        }
        return sound;
    }

    public WikangoSoundItem speedUnitSound(Context context, Speed.Unit unit, WikangoSoundItem.Type type) {
        WikangoSoundItem sound = null;
        if (type == WikangoSoundItem.Type.Voice) {
            // Any unit other than KMH selects the second file.
            String s = unit == Speed.Unit.KMH ? "402" : "403";
            sound = new WikangoSoundItem(context, s, false, 0, null);
        }
        return sound;
    }

    public WikangoSoundItem overSpeedSound(Context context, Speed.Unit unit, WikangoSoundItem.Type type) {
        return null;
    }

    /**
     * Every type except Mute plays the end sound.
     */
    public WikangoSoundItem endSound(Context context, WikangoSoundItem.Type type) {
        return type != WikangoSoundItem.Type.Mute ? new WikangoSoundItem(context, "s202", false, 0, null) : null;
    }

    /**
     * Assembles the playlist in order: the bip, the spoken title, then the limit, value and unit
     * items when a positive speed is set. With Voice, type 100 and a 90 km/h limit, the list holds
     * the bip then "300", "410", "590" and "402". With Mute, every step returns null and the list
     * is empty.
     */
    public ArrayList<WikangoSoundItem> sounds(Context context, Speed.Unit speedUnit, WikangoSoundItem.Type type) {
        ArrayList<WikangoSoundItem> sounds = new ArrayList<WikangoSoundItem>();
        WikangoSoundItem startBipSound = startBipSoundForType(context, type);
        if (startBipSound != null) {
            sounds.add(startBipSound);
        }
        WikangoSoundItem voiceSound = voiceSound(context, type);
        if (voiceSound != null) {
            sounds.add(voiceSound);
        }

        if (mSpeed != null && mSpeed.valueForUnit(speedUnit) > 0) {
            WikangoSoundItem speedLimitSound = speedLimitSound(context, type);
            WikangoSoundItem speedValueSound = speedValueSound(context, speedUnit, type);
            WikangoSoundItem speedUnitSound = speedUnitSound(context, speedUnit, type);
            // The three speed items exist only for Voice and are added together or not at all, so
            // a partial phrase is never queued.
            if (speedLimitSound != null && speedValueSound != null && speedUnitSound != null) {
                sounds.add(speedLimitSound);
                sounds.add(speedValueSound);
                sounds.add(speedUnitSound);
            }
            WikangoSoundItem overSpeedSound = overSpeedSound(context, speedUnit, type);
            if (overSpeedSound != null) {
                sounds.add(overSpeedSound);
            }
        }

        return sounds;
    }

    /**
     * Only the Voice type gets a sound, and each type maps to a file name. Most entries are fixed,
     * but two are arithmetic: 401–421 subtract 51, so 405 gives "354", and the live codes add 300,
     * so 620 gives "920". Types not listed, such as 319 or 801, leave fileName null and return
     * null.
     */
    public WikangoSoundItem voiceSound(Context context, WikangoSoundItem.Type type) {
        WikangoSoundItem sound;
        if (type != WikangoSoundItem.Type.Voice) {
            sound = null;
        } else {
            String fileName = null;
            switch (mType) {
                case 100:
                    fileName = "300";
                    break;
                case 101:
                case 102:
                case 103:
                    fileName = "301";
                    break;
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                case 110:
                    fileName = "300";
                    break;
                case 111:
                    fileName = "374";
                    break;
                case 112:
                    fileName = "312";
                    break;
                case 201:
                    fileName = "320";
                    break;
                case 300:
                case 301:
                case 302:
                case 303:
                    fileName = "330";
                    break;
                case 304:
                case 305:
                case 306:
                case 307:
                case 308:
                case 309:
                case 310:
                case 311:
                case 312:
                case 313:
                case 314:
                case 315:
                    fileName = "330";
                    break;
                case 316:
                    fileName = "334";
                    break;
                case 317:
                    fileName = "335";
                    break;
                case 318:
                    fileName = "900";
                    break;
                case 320:
                case 321:
                case 322:
                case 323:
                    fileName = "338";
                    break;
                case 401:
                case 402:
                case 403:
                case 404:
                case 405:
                case 406:
                case 407:
                case 408:
                case 409:
                case 410:
                case 411:
                case 412:
                case 413:
                case 414:
                case 415:
                case 416:
                case 417:
                case 418:
                case 419:
                case 420:
                case 421:
                    fileName = String.valueOf(mType - 51);
                    break;
                case 422:
                    fileName = "416";
                    break;
                case 600:
                case 601:
                case 602:
                case 603:
                case 604:
                case 605:
                case 606:
                case 607:
                case 620:
                case 621:
                case 622:
                case 640:
                case 641:
                case 642:
                    fileName = String.valueOf(mType + 300);
                    break;
                case 700:
                    fileName = "354";
                    break;
                case 701:
                    fileName = "350";
                    break;
                case 702:
                    fileName = "352";
                    break;
                case 703:
                    fileName = "354";
                    break;
                case 704:
                    fileName = "355";
                    break;
            }
            if (fileName != null) {
                sound = new WikangoSoundItem();
                sound.setShouldRepeat(false);
                sound.setSilenceAfterPlay(0.0f);
                sound.setSpeedLimit(null);
                sound.setFileName(context, fileName);
            } else {
                sound = null;
            }
        }

        return sound;
    }

    /**
     * Covers only a few live codes and returns 0 for any other, so callers get 0 rather than an
     * image for unlisted types.
     */
    public static int getDeclarationAlertImageResource(int type) {
        int resource;
        switch (type) {
            case 600: // Mobile radar
                resource = R.drawable.declare_cercle_rouge_radar_mobile;
                break;
            case 601: // Accident
                resource = R.drawable.declare_cercle_jaune_accident;
                break;
            case 602: // Travaux
            case 622: // Goulet d’etranglement, Gene
                resource = R.drawable.declare_cercle_jaune_travaux;
                break;
            case 603:
                resource = R.drawable.declare_cercle_rouge_radar_1;
                break;
            case 6212:
            case 621:
            case 605: // Perturbation (coupure)
                resource = R.drawable.declare_cercle_jaune_perturbation;
                break;
            case 606: // Red light mobile
                resource = R.drawable.declare_cercle_rouge_radar_feu;
                break;
            case 620:
                resource = R.drawable.declare_cercle_rouge_danger;
                break;
            default:
                resource = 0;
                break;
        }
        return resource;
    }

    /**
     * Unlike the declaration lookup, every type yields an image; unlisted codes fall back to the
     * same drawable as 603.
     */
    public static int getAlertImageResource(int type) {
        switch (type) {
            case 100: // SPEED CAMERA
            case 104:
            case 105:
            case 109:
            case 110:
                return R.drawable.triangle_rouge_radar_1;
            case 101: // CONTROL ZONE
            case 102:
            case 103:
                return R.drawable.triangle_rouge_radar_troncon;
            case 106:
            case 107:
            case 108:
                return R.drawable.triangle_rouge_radar_3;
            case 111:
                return R.drawable.triangle_rouge_radar_tunnel;
            case 112: // Dangerous location
                return R.drawable.triangle_rouge_danger;
            case 201: // RED LIGHT CAMERA
                return R.drawable.triangle_rouge_radar_feu;
            case 300:
            case 301:
            case 302:
            case 303:
                return R.drawable.cercle_bleu_radar_mobile;
            case 304:
            case 305:
            case 306:
            case 307:
                return R.drawable.cercle_bleu_jumelles;
            case 308:
            case 309:
            case 310:
            case 311:
                return R.drawable.cercle_bleu_embarque;
            case 312:
            case 313:
            case 314:
            case 315:
            case 316:
            case 317:
                return R.drawable.cercle_bleu_radar_mobile;
            case 318:
            case 320:
            case 321:
            case 322:
            case 323:
                return R.drawable.cercle_bleu_danger;
            case 401: // Accident
                return R.drawable.triangle_jaune_accident;
            case 402: // Virage dangereux
                return R.drawable.triangle_jaune_dangerous_curve;
            case 403: // Intersection dangereuse
                return R.drawable.triangle_jaune_dangerous_intersection;
            case 404: // Perturbation
                return R.drawable.triangle_jaune_perturbation;
            case 405: // Ecole
                return R.drawable.triangle_jaune_school;
            case 406: // Croisement voie ferree
                return R.drawable.triangle_jaune_railway_crossing;
            case 407: // Entree d'agglomeration
                return R.drawable.triangle_jaune_town_entry;
            case 408: // Voie de bus
                return R.drawable.triangle_jaune_bus_lane;
            case 409:
            case 410:
                return R.drawable.triangle_jaune_erp;
            case 411: // Poids lourds autorises
                return R.drawable.triangle_jaune_safe_truck;
            case 412: // Entree de tunnel
                return R.drawable.triangle_jaune_tunnel_entrance;
            case 413:
                return R.drawable.triangle_jaune_no_truck_lane;
            case 414:
                return R.drawable.triangle_jaune_downgrade;
            case 415:
                return R.drawable.triangle_jaune_traffic_violation_camera;
            case 416: // Danger
            case 604:
                return R.drawable.cercle_jaune_danger;
            case 417:
                return R.drawable.carre_bleu_emergency_parking_on_highway;
            case 418: // Aire de service ou de stationnement
                return R.drawable.carre_bleu_rest_area_on_highway;
            case 419: // Stationnement gênant
                return R.drawable.carre_bleu_no_parking;
            case 420: // Controle de police
                return R.drawable.carre_bleu_police_check;
            case 421:
                return R.drawable.carre_bleu_opposite_direction;
            case 422:
                return R.drawable.carre_bleu_hospital;
            case 600: // Mobile radar
                return R.drawable.cercle_rouge_radar_mobile;
            case 601: // Accident
                return R.drawable.cercle_jaune_accident;
            case 602: // Travaux
            case 622: // Goulet d’etranglement
                return R.drawable.cercle_jaune_travaux;
            case 603:
                return R.drawable.cercle_rouge_radar_1;
            case 605: // Perturbation
                return R.drawable.cercle_jaune_perturbation;
            case 606:
                return R.drawable.cercle_rouge_radar_feu;
            case 607:
                return R.drawable.cercle_rouge_radar_troncon;
            case 620: // Danger
                return R.drawable.cercle_rouge_danger;
            case 621: // Obstacle / gene traffic
                return R.drawable.cercle_jaune_perturbation;
            case 640:
                return R.drawable.cercle_jaune_travaux;
            case 641:
                return R.drawable.cercle_jaune_accident;
            case 642:
                return R.drawable.cercle_jaune_travaux;
            case 700:
                return R.drawable.triangle_jaune_school;
            case 701:
                return R.drawable.triangle_jaune_danger;
            case 702:
                return R.drawable.triangle_jaune_dangerous_intersection;
            case 703:
                return R.drawable.triangle_jaune_school;
            case 704:
                return R.drawable.triangle_jaune_railway_crossing;
            default:
                return R.drawable.cercle_rouge_radar_1;
        }
    }

    /** -- PARCELABLE METHODS -- */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mIdentifier);
        dest.writeInt(mType);
        dest.writeParcelable(mSpeed, flags);
        dest.writeInt(mLength);
        dest.writeInt(mShape != null ? mShape.ordinal() : -1);
        if (mPoints != null) {
            dest.writeInt(mPoints.size());
            // HashMap order is arbitrary, which is harmless because addPoint links neighbours
            // whatever order the points arrive in.
            for (Integer i : mPoints.keySet()) {
                AlertPoint p = mPoints.get(i);
                p.writeToParcel(dest, flags);
            }
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(mClosestPointId);
    }

    /**
     * Resets both maps, then adds each point after pointing it back to this alert. addPoint
     * rebuilds the segments: points 1, 2 and 3 read in the order 3, 1, 2 end with segments under
     * keys 1 and 2.
     */
    protected void readFromParcel(Parcel in) {
        mIdentifier = in.readInt();
        mType = in.readInt();
        mSpeed = (Speed) in.readParcelable(Speed.class.getClassLoader());
        mLength = in.readInt();
        mShape = Shape.valueForOrdinal(in.readInt());
        int pointsSize = in.readInt();
        mPoints = new HashMap<Integer, AlertPoint>();
        mSegments = new HashMap<Integer, Segment>();
        for (int i = 0; i < pointsSize; i++) {
            AlertPoint p = new AlertPoint(in);
            p.setAlert(this);
            addPoint(p);
        }
        // Read last to match its position in writeToParcel.
        mClosestPointId = in.readInt();
    }

    /**
     * Android rebuilds alerts through this public static field; createFromParcel delegates to the
     * parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Alert createFromParcel(Parcel in) {
            return new Alert(in);
        }

        public Alert[] newArray(int size) {
            return null;
        }
    };

}
