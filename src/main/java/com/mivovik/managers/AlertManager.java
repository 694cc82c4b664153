/*
 * Tracks the alerts near the user's position and decides which one to show full screen and which
 * real-time alert to preview ahead. A Timer reloads static alerts from the shared database around
 * the current location. Real-time alerts arrive by broadcast and are merged in, and both kinds are
 * combined into one list that is broadcast again. Each location broadcast starts a background pass
 * that selects points, builds segments, validates position and heading, and shows the
 * highest-priority alert. Fields are shared between the receiver thread, the Timer thread and that
 * background thread, and onStart must run before the receivers and timer exist.
 */
package com.mivovik.managers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.mivovik.WikangoAndroidApp;
import com.mivovik.core.Database;
import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.core.managers.Manager;
import com.mivovik.models.Distance;
import com.mivovik.models.Distance.Unit;
import com.mivovik.models.Speed;
import com.mivovik.models.alerts.Alert;
import com.mivovik.models.alerts.Alert.Shape;
import com.mivovik.models.alerts.NextRealTimeAlert;
import com.mivovik.models.alerts.RealTimeAlert;
import com.mivovik.models.alerts.StaticAlert;
import com.mivovik.models.points.AlertPoint;
import com.mivovik.models.points.AlertPoint.Type;
import com.mivovik.models.points.Segment;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AlertManager extends Manager {
	/* Constant */
	private final String LOG_NAME = getClass().getName();
	/**
	 * Bundle key read by onStart for the starting Location; when absent, the location stays null
	 * until the first location broadcast.
	 */
	public static final String LOCATION = "location";
	/**
	 * Bundle key read by onStart for the refresh period in milliseconds; when absent,
	 * DEFAULT_REFRESH_TIME_INTERVAL is used.
	 */
	public static final String DELAY_BETWEEN_UPDATE = "delayBetweenUpdate";
	public static final int DEFAULT_REFRESH_TIME_INTERVAL = 30 * 1000; // refresh every 30 second

	/* Data */
	private boolean mIsComputing = false;
	/**
	 * Static alerts from the last database query, null until the first refresh and again after
	 * onStop.
	 */
	private ArrayList<StaticAlert> mStaticAlertAroundMe;
	/**
	 * Real-time alerts merged from RTA broadcasts, with existing instances kept when a broadcast
	 * repeats them.
	 */
	private ArrayList<RealTimeAlert> mRealTimeAlertAroundMe;
	/**
	 * Union of static and real-time alerts, rebuilt by updateAlertsAroundMe and read by the
	 * background computation.
	 */
	private ArrayList<Alert> mAlertsAroundMe;
	/**
	 * Alert currently shown full screen, or null when none is displayed.
	 */
	private Alert mCurrentAlert;
	private Location mCurrentLocation;
	private Speed mCurrentSpeed;
	/**
	 * Latest next real-time alert received by broadcast, re-evaluated on every location update.
	 */
	private NextRealTimeAlert mNextRTA;
	/**
	 * Next real-time alert currently previewed, used to tell a new detection from an update of the
	 * same one.
	 */
	private NextRealTimeAlert mCurrentNextRTA;
	/**
	 * True after the last evaluation displayed a preview, so a hide broadcast is sent only once
	 * when it stops being valid.
	 */
	private boolean mCurrentNextRTAWasValid;
	/**
	 * Measures distance travelled since the current preview started, so the remaining distance can
	 * be reduced without a new broadcast.
	 */
	private DistanceCalculatorManager mDistanceCalculatorManager;

	/* TimerTask */
	private TimerTask mFindClosestAlertsTimerTask = null;
	/**
	 * Created once by startRefresh and set back to null by stopRefresh, so a restart builds a
	 * fresh Timer.
	 */
	private Timer mFindClosestAlertTimer = null;
	private long mRefreshTimeInterval;

	/* Receiver */
	protected WpBroadcastReceiver mLocationReceiver = new WpBroadcastReceiver(
			WikangoBroadcastHandler.LOCATION_CHANGED) {

		// Stores the location, feeds it to a running distance calculator, and starts a background
		// pass unless one is already computing. It then re-evaluates the preview on this
		// receiver's thread.
		@Override
		public void onBroadcastReceived(Context context, Intent data) {
			mCurrentLocation = data
					.getParcelableExtra(WikangoBroadcastHandler.LOCATION_CHANGED_LOCATION_DATA);
			
			if (mCurrentLocation != null && mDistanceCalculatorManager != null && mDistanceCalculatorManager.isRunning()){
				mDistanceCalculatorManager.addLocation(mCurrentLocation);
			}
			
			if (!mIsComputing){
				new Thread(computeClosestRadar).start();
			}

			computeNextRTADetection();
		}
	};
	protected WpBroadcastReceiver mSpeedChangedReceiver = new WpBroadcastReceiver(
			WikangoBroadcastHandler.SPEED_CHANGED) {

		@Override
		public void onBroadcastReceived(Context context, Intent data) {
			// Kept for the background pass, which skips all work while the speed is null or under
			// 10 km/h.
			mCurrentSpeed = data
					.getParcelableExtra(WikangoBroadcastHandler.SPEED_CHANGED_SPEED_DATA);
		}

	};
	protected WpBroadcastReceiver mNextRealTimeAlertReceiver = new WpBroadcastReceiver(
			WikangoBroadcastHandler.NEXT_RTA_RECEIVED) {

		@Override
		public void onBroadcastReceived(Context context, Intent data) {
			// Only stored here; it is evaluated on the next location broadcast via
			// computeNextRTADetection.
			mNextRTA = data
					.getParcelableExtra(WikangoBroadcastHandler.NEXT_RTA_RECEIVED_DATA);
		}

	};

	protected WpBroadcastReceiver mRealTimeAlertReceiver = new WpBroadcastReceiver(
			WikangoBroadcastHandler.RTA_RECEIVED) {

		@Override
		public void onBroadcastReceived(Context context, Intent data) {

			// RTAs are ignored until a location is known, because each alert needs it to compute
			// its points around the user.
			if (mCurrentLocation == null){
				DebugUtils.log(LOG_NAME, "RTA received but currentLocation is null");
			}
			else{
					/*
					 * get alerts from broadcast
					 */
					int alertsDataSize = data
							.getIntExtra(
									WikangoBroadcastHandler.RTA_RECEIVED_DATA_SIZE, 0);
					// Alerts are read from extras keyed by the data key, an underscore and the
					// index, for indices 0 to size - 1; a missing size extra gives 0, so the merge
					// below ends with an empty list.
					List<RealTimeAlert> rtaNewList = new ArrayList<RealTimeAlert>();
					for (int i = 0; i < alertsDataSize; i++) {
						RealTimeAlert rta = data
								.getParcelableExtra(String.format("%s_%d",
										WikangoBroadcastHandler.RTA_RECEIVED_DATA,
										i));
						rtaNewList.add(rta);
					}
		
					/*
					 * Keep the previously saved RTAs that are still received,
					 * refreshing their confirmations and declaredAt from the
					 * received ones
					 */
					List<RealTimeAlert> keptAlerts = new ArrayList<RealTimeAlert>();
					if (mRealTimeAlertAroundMe != null) {
						for (RealTimeAlert rta : mRealTimeAlertAroundMe) {
							// Matching is by equals, so an older instance keeps its own state and
							// only confirmations and declaredAt come from the new copy.
							if (rtaNewList.contains(rta)) {
								int index = rtaNewList.indexOf(rta);
								rta.setConfirmations(rtaNewList.get(index)
										.getConfirmations());
								rta.setDeclaredAt(rtaNewList.get(index)
										.getDeclaredAt());
								keptAlerts.add(rta);
							}
						}
		
						// Clearing here is safe for keptAlerts because it is a separate list
						// holding the same instances.
						mRealTimeAlertAroundMe.clear();
					}
		
					/*
					 * Merge the two list of alerts
					 */
					mRealTimeAlertAroundMe = (ArrayList<RealTimeAlert>) union(
							keptAlerts, rtaNewList);
					// union returns keptAlerts, so kept instances come first and unseen new ones
					// follow; each then has its nearby points recomputed for the current location.
					for (Alert a : mRealTimeAlertAroundMe) {
						a.updatePointsAroundMeWithLocation(mCurrentLocation);
					}
					updateAlertsAroundMe();
			}

		}

	};

	public AlertManager() {
		/* Intentionally empty */
	}

	/**
	 * Synchronized because both the RTA receiver and the Timer thread call it. A HashSet collapses
	 * alerts equal in both lists, so the order of the rebuilt list is not preserved.
	 */
	private synchronized void updateAlertsAroundMe() {
		try{
			Set<Alert> newAlertsAroundMe = new HashSet<Alert>();
			if (mRealTimeAlertAroundMe != null
					&& !mRealTimeAlertAroundMe.isEmpty()) {
				newAlertsAroundMe.addAll(mRealTimeAlertAroundMe);
			}
	
			if (mStaticAlertAroundMe != null && !mStaticAlertAroundMe.isEmpty()) {
				newAlertsAroundMe.addAll(mStaticAlertAroundMe);
			}
	
			if (mAlertsAroundMe != null) {
				// The previous list object is emptied before the field points to the new one.
				mAlertsAroundMe.clear();
			}
			mAlertsAroundMe = new ArrayList<Alert>(newAlertsAroundMe);
	
			WikangoBroadcastHandler.sendAlertsUpdatedBroadcast(getContext(),
					mAlertsAroundMe);
		}catch (ConcurrentModificationException e) {
		}
		
	}

	public boolean isNextRealTimeAlertValid(NextRealTimeAlert _nextRTA, double _dist) {
		// Distance is in metres: valid only when strictly over 65 and at most 50000, so 65 is
		// rejected, 66 accepted, 50000 accepted and 50001 rejected.
		return _nextRTA != null && _nextRTA.isLiveAlert() && !(_dist <= 65) && !(_dist > 50000);
	}

	private void displayNextRealTimeAlert(NextRealTimeAlert _nextRTA, Distance distance) {
		mCurrentNextRTAWasValid = true;

		// This check uses the alert's own reported distance, not the reduced one passed in. A new
		// valid alert sends a detected broadcast and restarts distance measuring, and anything
		// else sends an update for the current preview.
		if (!_nextRTA.equals(mCurrentNextRTA)
				&& isNextRealTimeAlertValid(_nextRTA, _nextRTA.getDistance().valueForUnit(Unit.M))) {
			mCurrentNextRTA = _nextRTA;

			WikangoBroadcastHandler.sendPreviewAlertDetectedBroadcast(getContext(), mCurrentNextRTA, distance);
			startDistanceCalculatorForNextAlert();
		} else {
			WikangoBroadcastHandler.sendPreviewAlertUpdatedBroadcast(getContext(), mCurrentNextRTA, distance);
		}
	}

	/**
	 * Any running calculator is stopped first, so the distance covered always counts from the
	 * moment the latest preview was detected.
	 */
	private void startDistanceCalculatorForNextAlert() {
		if (mDistanceCalculatorManager == null) {
			mDistanceCalculatorManager = new DistanceCalculatorManager();
		} else if (mDistanceCalculatorManager.isRunning()) {
			mDistanceCalculatorManager.stop();
		}

		mDistanceCalculatorManager.start(getContext(), new Bundle(), mCurrentLocation);
	}

	private void stopDistanceCalculatorForNextAlert() {
		if (mDistanceCalculatorManager != null && mDistanceCalculatorManager.isRunning())
			mDistanceCalculatorManager.stop();
		// Nulling the field makes the next detection build a new calculator.
		mDistanceCalculatorManager = null;
	}

	private void hideNextRealTimeAlert() {
		// The disappeared broadcast and stopping the calculator happen only when a preview exists,
		// but the flag is reset in every case.
		if (mCurrentNextRTA != null) {
			WikangoBroadcastHandler.sendPreviewAlertDisappearedBroadcast(getContext(), mCurrentNextRTA);
			stopDistanceCalculatorForNextAlert();
			mCurrentNextRTA = null;
		}

		mCurrentNextRTAWasValid = false;
	}

	private void updateNextRealTimeAlertWithAlert(NextRealTimeAlert newNextRTA) {
		if (newNextRTA != null && newNextRTA.getDistance() != null) {
			// Distance covered counts only while the calculator runs; otherwise the full reported
			// distance is used.
			double distanceCovered =
					(mDistanceCalculatorManager != null && mDistanceCalculatorManager.isRunning())
					? mDistanceCalculatorManager.getDistance().valueForUnit(Unit.M)
					: 0;
			
			// For example, a reported 1200 m with 400 m covered leaves 800 m, which is shown. With
			// 1150 m covered, only 50 m is left, which fails validation and hides the preview if
			// it was shown.
			double nextAlertDistance = newNextRTA.getDistance().valueForUnit(Unit.M) - distanceCovered;
			
			if (isNextRealTimeAlertValid(newNextRTA, nextAlertDistance)) {
				displayNextRealTimeAlert(newNextRTA, new Distance(nextAlertDistance, Unit.M));
			} else if (mCurrentNextRTAWasValid) {
				hideNextRealTimeAlert();
			}
		} else if (mCurrentNextRTA != null && mCurrentNextRTAWasValid) {
			hideNextRealTimeAlert();
		}
	}

	public void computeNextRTADetection() {
		updateNextRealTimeAlertWithAlert(mNextRTA);
	}

	/**
	 * Add not redundant objects of list2 to list1
	 * 
	 * @param list1
	 * @param list2
	 * @return list1
	 */
	private <T> List<T> union(List<T> list1, List<? extends T> list2) {
		// Mutates and returns list1, so callers may cast the result back to list1's concrete type.
		// Membership is by equals, so duplicates inside list2 are added only once.
		for (T t : list2) {
			if (!list1.contains(t)) {
				list1.add(t);
			}
		}
		return list1;
	}

	/**
	 * Returns a list containing all of the elements of the second list that are also contained in the first list.
	 * 
	 * @param list1
	 * @param list2
	 * @return a list with the elements contained in list1 and list2
	 */
	private <T> List<T> intersection(List<T> list1, List<? extends T> list2) {
		// The result holds list2's instances in list2's order, and list1 is left unchanged.
		List<T> newList = new ArrayList<T>();
		for (T t : list2) {
			if (list1.contains(t)) {
				newList.add(t);
			}
		}
		return newList;
	}

	@Override
	protected void onStart(Bundle data) {
		DebugUtils.log(LOG_NAME, "onStart(data:" + data + ")");
		/*
		 * get data
		 */
		mCurrentLocation = data.containsKey(LOCATION) ? (Location) data
				.getParcelable(LOCATION) : null;
		// The refresh interval is in milliseconds and is passed as the period to
		// Timer.scheduleAtFixedRate.
		mRefreshTimeInterval = data.containsKey(DELAY_BETWEEN_UPDATE) ? data
				.getLong(DELAY_BETWEEN_UPDATE) : DEFAULT_REFRESH_TIME_INTERVAL;
		/*
		 * Reset data
		 */
		mStaticAlertAroundMe = null;
		mRealTimeAlertAroundMe = null;
		mAlertsAroundMe = null;
		mCurrentAlert = null;
		mCurrentSpeed = null;
		/*
		 * Reset timer
		 */
		mFindClosestAlertTimer = null;
		mFindClosestAlertsTimerTask = null;

		/*
		 * Add Receiver
		 */
		addReceiver(mLocationReceiver);
		addReceiver(mSpeedChangedReceiver);
		addReceiver(mRealTimeAlertReceiver);
		addReceiver(mNextRealTimeAlertReceiver);

		/*
		 * start
		 */
		startRefresh();

	}

	@Override
	protected void onStop() {
		DebugUtils.log(LOG_NAME, "onStop()");
		/*
		 * Reset alerts
		 */
		mStaticAlertAroundMe = null;
		mRealTimeAlertAroundMe = null;
		mAlertsAroundMe = null;
		mCurrentAlert = null;
		mCurrentLocation = null;
		mCurrentSpeed = null;

		// Cancels the Timer so no further database refresh runs after the data has been cleared.
		stopRefresh();

	}

	public List<RealTimeAlert> getRTAAroundMe() {
		// Returns the internal list itself, which is null before the first RTA broadcast and after
		// onStop.
		return mRealTimeAlertAroundMe;
	}

	/*
	 * SETTERS
	 */
	public void setAlertAroundMe(List<Alert> _alerts) {
		// The cast requires an ArrayList; any other List implementation throws ClassCastException.
		mAlertsAroundMe = (ArrayList<Alert>) _alerts;
	}

	public void setCurrentLocation(Location loc) {
		mCurrentLocation = loc;
	}

	public void setCurrentAlert(Alert alert) {
		mCurrentAlert = alert;
	}

	public void setNextRTA(NextRealTimeAlert _nextRTA) {
		mNextRTA = _nextRTA;
	}

	public void setCurrentNextRTA(NextRealTimeAlert _currentRTA) {
		mCurrentNextRTA = _currentRTA;
	}

	public void setCurrentNextRTAWasValid(boolean _valid) {
		mCurrentNextRTAWasValid = _valid;
	}

	// ///////////////////////////************COMPUTATION************//////////////////////////////////////
	/*
	 * This runnable is use to run in background execute compute
	 */
	private final Runnable computeClosestRadar = new Runnable() {

		// Passes run only at 10 km/h or more. mIsComputing stays true during a pass so location
		// broadcasts do not start a second thread. The steps must run in order because each stage
		// reads the selections set on the alerts by the one before.
		public void run() {
			if (mCurrentSpeed == null) {

			} else if (mCurrentSpeed.valueForUnit(Speed.Unit.KMH) < 10) {

			} else {
				/*
				 * find closest alert To display only the most important and
				 * closest alert, we must find the only one that have the
				 * highest priority
				 */

				mIsComputing = true;
				List<Alert> selectedAlerts = selectAlertsAndUpdatePointsForAlerts(mAlertsAroundMe); 
				selectedAlerts = selectAlertsAndAssociateSegmentsForAlerts(selectedAlerts); 
				selectedAlerts = validateAlerts(selectedAlerts);
				handleValidAlerts(selectedAlerts);
				mIsComputing = false;
			}
		}
	};
	
	/**
	 * The list must not be empty because get(0) seeds the candidate. The candidate is replaced
	 * whenever its comparePriority with another alert returns 1, so on any other result the
	 * earlier alert stays.
	 */
	private Alert detectHighestPriorityAlertInAlerts(List<Alert> alerts){
		Alert highestPriorAlert = alerts.get(0);
		for (Alert a : alerts) {
			if (highestPriorAlert.comparePriority(a) == 1)
				highestPriorAlert = a;
		}
		return highestPriorAlert;
	}
	
	private boolean containsNextOrPreviousPointForPoint(Map<Integer, AlertPoint> points, AlertPoint point) {
		int seqId = point.getSequenceId();
		// For example, a point with sequence id 7 qualifies when id 6 or 8 is a key of the map.
		return points.containsKey(seqId - 1) || points.containsKey(seqId + 1);
	}
	
	private void displayNewAlert(Alert a){
		mCurrentAlert = a;
		// The detected broadcast carries the distance from the current location to the end of the
		// alert.
		WikangoBroadcastHandler.sendFullScreenAlertDetectedBroadcast(getContext(), mCurrentAlert, 
				mCurrentAlert.distanceToEndFromLocation(mCurrentLocation));
	}
		
	private void continueCurrentDisplayAlert(){
		DebugUtils.log(LOG_NAME, "continueCurrentDisplayAlert");
		WikangoBroadcastHandler.sendFullScreenAlertUpdatedBroadcast(getContext(), 
				mCurrentAlert, mCurrentAlert.distanceToEndFromLocation(mCurrentLocation));
	}
	
	private void hideCurrentDisplayAlert(){
		DebugUtils.log(LOG_NAME, "hideCurrentDisplayAlert");
		if (mCurrentAlert != null){
			WikangoBroadcastHandler.sendFullScreenAlertDisappearedBroadcast(getContext(), mCurrentAlert);
			mCurrentAlert = null;
		}
	}
	
	public void handleValidAlerts(List<Alert> validatedAlerts){
		// There are three cases: nothing shown, the shown alert still valid, or the shown alert no
		// longer valid. In the last case a hide is always sent before any new detection.
		if (mCurrentAlert == null){ // Detection
			if (!validatedAlerts.isEmpty()){
				Alert detectedAlert = detectHighestPriorityAlertInAlerts(validatedAlerts);
				displayNewAlert(detectedAlert);
			}
		} else if (validatedAlerts.contains(mCurrentAlert)){ // Continue display
			Alert highestPriorAlert = detectHighestPriorityAlertInAlerts(validatedAlerts);
			// A higher-priority valid alert replaces the shown one at once, without a hide
			// broadcast.
			if (mCurrentAlert.comparePriority(highestPriorAlert) == 1)
				displayNewAlert(highestPriorAlert);
			else{
				// The list's equal instance is taken so the update carries the newly computed
				// closest point.
				mCurrentAlert = validatedAlerts.get(validatedAlerts.indexOf(mCurrentAlert)); // refresh mCurrentAlert with new infos
				continueCurrentDisplayAlert();
			}
		} else { // Hide, and Detection if we have another validated alert
			hideCurrentDisplayAlert();
			
			if (!validatedAlerts.isEmpty()){
				Alert detectedAlert = detectHighestPriorityAlertInAlerts(validatedAlerts);
				displayNewAlert(detectedAlert);
			}
		}
	}
	
	public List<Alert> validateAlerts(List<Alert> _alerts) {
		List<Alert> validatedAlerts = new ArrayList<Alert>();
		
		// Circle alerts are checked by distance to single points; every other shape is checked
		// against segments and heading.
		for (Alert a : _alerts) {
			if ((a.getShape() == Shape.Circle && isCircleAlertValid(a)) 
					|| (a.getShape() != Shape.Circle && isTraceAlertValid(a))){
				validatedAlerts.add(a);
			}
		}

		return validatedAlerts;
	}

	/**
	 * Valid as soon as any selected point lies strictly closer than its box width, and that point
	 * becomes the closest point.
	 */
	private boolean isCircleAlertValid(Alert alert) {

		// The map's iteration order decides which point is recorded as closest when several are in
		// range.
		for (Entry<Integer, AlertPoint> entry : alert.getPointSelected().entrySet()) {
			AlertPoint point = entry.getValue();

			int pointBoxWith = point.getBoxWidth();

			// Location.distanceTo returns metres, so the box width is compared as a radius in
			// metres.
			if (mCurrentLocation.distanceTo(point.getLocation()) < pointBoxWith) {
				alert.setClosestPointId(entry.getKey());
				return true;
			}
		}

		return false;
	}

	private boolean isTraceAlertValid(Alert alert) {
		boolean result = false;
		for (Entry<Integer, Segment> entry : alert.getSegmentSelected()
				.entrySet()) {
			int id = entry.getKey();
			Segment segment = entry.getValue();

			// Besides the bearing check, a segment qualifies when the location is inside the joint
			// circle around its first point and the alert has a segment at id + 1, or when it lies
			// within the segment's bounding box. The first match wins.
			if (isBearingValidForLocation(segment.getBearing(), mCurrentLocation)
				&& ( 
				(isLocationInJointCircleForSegment(mCurrentLocation, segment) && alert.getSegments().containsKey(id + 1)) // Joint && edge condition  
				|| isLocationInBoundingBoxForSegment(mCurrentLocation, segment)) // Segment && bounding box condition 
				){
				
				// The closest point becomes the segment's second point, which is the end it runs
				// toward.
				alert.setClosestPointId(segment.getSecondPoint().getSequenceId());
				
				result = true;
				break; 
			}
		}
		// The selection is cleared whatever the result, so segments must be rebuilt on every pass
		// before validation.
		alert.setSegmentSelected(null);
		return result;
	}

	private boolean isLocationInJointCircleForSegment(Location location,
			Segment segment) {
		// we're in the joint circle around the first point if our distance
		// to it is at most half the width of the second point's box
		return segment.getFirstPoint().getLocation().distanceTo(location)
				<= (segment.getSecondPoint().getBoxWidth() / 2.0);
	}

	private boolean isLocationInBoundingBoxForSegment(Location location,
			Segment segment) {
		final int validAngle = 90;
		
		// The second point's box width is the allowed perpendicular distance from the segment.
		int radius = segment.getSecondPoint().getBoxWidth();
		Distance distFromS = segment.orthogonalDistanceToLocation(location);
		
		// Both angles returned for the two ends must be at most 90 degrees, with the orthogonal
		// distance no greater than the box width.
		return
				// Segment
				(distFromS.valueForUnit(Unit.M) <= radius
						&& segment.firstPointBearingWithLocation(location) <= validAngle 
						&& segment.secondPointBearingWithLocation(location) <= validAngle);

	}

	/*
	 * Return true if the angle between the bearing of the point in segment and
	 * the bearing of the location is at most 45 degree
	 */
	private boolean isBearingValidForLocation(int bearing, Location location) {
		// The shift applies to both values, so their difference is unchanged while the window no
		// longer crosses 0. For example, heading 10 and segment 350 become 100 and 80, inside 35
		// to 125, so they are valid. Heading 300 and segment 20 become 210 and 290, outside 245 to
		// 335, so they are not.
		int planeAngle = 45;
		int segmentCourse = bearing; 
		// Location.getBearing returns degrees as a float; the cast drops the fraction.
		int currentLocationCourse = (int) location.getBearing();
		
		// shift both courses by 90 degrees near north so the comparison does not wrap around 0/360
		if (currentLocationCourse < 90){
			currentLocationCourse += 90;
			segmentCourse += 90;
			if (segmentCourse >= 360)
				segmentCourse -= 360;
		} else if (currentLocationCourse > 270){
			currentLocationCourse -= 90;
			segmentCourse -= 90;
			if (segmentCourse < 0)
				segmentCourse += 360;
		}
		
		return (currentLocationCourse >= (segmentCourse - planeAngle)) && (currentLocationCourse <= (segmentCourse + planeAngle));
	}

	public List<Alert> selectAlertsAndAssociateSegmentsForAlerts(List<Alert> _alerts) {
		List<Alert> alertsSelected = new ArrayList<Alert>();
		for (Alert a : _alerts) {
			// Circle alerts pass through unchanged, since they are validated from points only.
			if (a.getShape() == Shape.Circle){
				alertsSelected.add(a);
				continue;
			}
				
			
			Map<Integer, Segment> segmentSelected = new HashMap<Integer, Segment>();
			for (Entry<Integer, AlertPoint> e : a.getPointSelected().entrySet()) {
				int id = e.getKey();
				AlertPoint pt = e.getValue();
				// A segment is taken when the next key is also selected. The segment is looked up
				// by the point's sequence id, while the neighbour test uses the map key.
				if (a.getPointSelected().containsKey(id + 1)) {
					segmentSelected.put(pt.getSequenceId(), a.getSegments().get(pt.getSequenceId()));
				}
			}
			
			// Non-circle alerts with no segment left are dropped from this pass.
			if (!segmentSelected.isEmpty()) {
				a.setSegmentSelected(segmentSelected);
				alertsSelected.add(a);
			}
		}
		
		return alertsSelected;
	}
	
	/**
	 * Select the points to be considered Return a list of points to be
	 * considered for computation
	 * 
	 * @return the alerts that have at least one selected point
	 */
	public List<Alert> selectAlertsAndUpdatePointsForAlerts(List<Alert> alerts) {
		List<Alert> alertsSelected;
		
		if (alerts == null) {
			alertsSelected = new ArrayList<Alert>();
		} else {
			
			alertsSelected = new ArrayList<Alert>();
			
			// Iterates a copy, since updateAlertsAroundMe clears the old shared list when it
			// rebuilds it on another thread.
			List<Alert> alertsCopy = new ArrayList<Alert>(alerts);
			for (Alert a : alertsCopy) {
				Map<Integer, AlertPoint> pointsSelected = new HashMap<Integer, AlertPoint>();
				
				// OUT points are kept only for the alert already displayed, so it stays shown
				// while the user leaves it but cannot be newly detected from one.
				boolean outRejected = (mCurrentAlert == null) || a.getIdentifier() != mCurrentAlert.getIdentifier();
				
				// Check disabled alert types
				if ((a.isLiveAlert() && !PersistentDataUtils.getAlertLiveActivation(getContext()))
						|| (a.isMobileAlert() && !PersistentDataUtils.getAlertMobileActivation(getContext())))
					continue;
				
				for (Entry<Integer, AlertPoint> e : a.getPointsAroundMe().entrySet()) {
					int index = e.getKey();
					AlertPoint pt = e.getValue();
				
					if (
							// Rejected if it's an OUT point, excepting if it's the current alert
							(pt.getType() == Type.OUT && outRejected) ||
							// For NOT circle shape, require previous or next point
							(a.getShape() != Shape.Circle && !containsNextOrPreviousPointForPoint(a.getPointsAroundMe(), pt)) 
					)
						continue;
					
					// Points keep their key from getPointsAroundMe, which later stages use for
					// neighbour and segment lookups.
					pointsSelected.put(index, pt);
				}
				if (!pointsSelected.isEmpty()) {
					a.setPointSelected(pointsSelected);
					alertsSelected.add(a);
				}
			}
		}

		return alertsSelected;
	}

	/**
	 * Open the database if needed and start the timer that periodically
	 * reloads the closest static alerts
	 */

	private void startRefresh() {
		DebugUtils.log(LOG_NAME, "Start refresh");
		// The database is shared through a static field on the application and is created and
		// opened here if needed.
		if (WikangoAndroidApp.sDatabase == null){
  		 	WikangoAndroidApp.sDatabase = new Database(getContext().getApplicationContext());
  	 	}
  	 	if (!WikangoAndroidApp.sDatabase.isOpen()){
  	 		WikangoAndroidApp.sDatabase.openDb();  	 		
  	 	}
  	 	
		if (mFindClosestAlertTimer == null) {
			mFindClosestAlertTimer = new Timer();
			mFindClosestAlertsTimerTask = new TimerTask() {
				@Override
				public void run() {
					if (mCurrentLocation != null) {
						refresh();
					} else {
						DebugUtils.log(LOG_NAME,"--- refresh --- currentLocationIsNull");
					}
				}
			};
			// A first delay of 0 runs a refresh immediately, then every mRefreshTimeInterval
			// milliseconds on the Timer's own thread.
			mFindClosestAlertTimer.scheduleAtFixedRate(
					mFindClosestAlertsTimerTask, 0, mRefreshTimeInterval);
		}
	}

	private void stopRefresh() {
		DebugUtils.log(LOG_NAME, "Stop refresh");
		if ((mFindClosestAlertTimer != null)
				&& (mFindClosestAlertsTimerTask != null)) {
			// A cancelled Timer cannot be scheduled again, so both references are dropped and
			// startRefresh creates new ones.
			mFindClosestAlertsTimerTask.cancel();
			mFindClosestAlertTimer.cancel();
			mFindClosestAlertTimer.purge();
			mFindClosestAlertTimer = null;
			mFindClosestAlertsTimerTask = null;
		}
	}

	private void refresh() {
		// Only called when mCurrentLocation is non-null, because it queries around that latitude
		// and longitude.
		List<StaticAlert> alerts = WikangoAndroidApp.sDatabase
				.findClosestRadars(mCurrentLocation.getLatitude(),
						mCurrentLocation.getLongitude());
		DebugUtils.log(LOG_NAME, "Refresh nb alerts:[" + alerts.size() + "]");

		if (mStaticAlertAroundMe == null){
			mStaticAlertAroundMe = new ArrayList<StaticAlert>();
		}
		// The intersection keeps fresh instances that were already known, in the query's order.
		// The union then adds the remaining fresh ones, so every element comes from the new query
		// and previously known alerts come first.
		mStaticAlertAroundMe = (ArrayList<StaticAlert>) intersection(
				mStaticAlertAroundMe, alerts);
		mStaticAlertAroundMe = (ArrayList<StaticAlert>) union(
				mStaticAlertAroundMe, alerts);
		for (StaticAlert a : mStaticAlertAroundMe) {
			a.updatePointsAroundMeWithLocation(mCurrentLocation);
		}

		updateAlertsAroundMe();
	}
	
	public void setLiveOff(boolean isLiveOff){
		// Passing false changes nothing; true empties the real-time alerts and broadcasts a list
		// holding only static alerts.
		if (isLiveOff){
			if (mRealTimeAlertAroundMe != null)
				mRealTimeAlertAroundMe.clear();
			updateAlertsAroundMe();
		}
	}

}
