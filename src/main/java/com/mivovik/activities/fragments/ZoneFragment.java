/*
 * Drives a zone screen that shows route counts, a radar-wave image sized to the zone length, the
 * user's car image, and clickable markers for nearby alerts placed on four concentric rings. Route
 * data flows through updateViews into the text views and the wave image, with selectZoneLength
 * snapping the zone to a fixed set of lengths. Alert markers are rebuilt by updateAlertOverlays on
 * resume and on each alerts-updated or location-changed broadcast. Each alert is mapped onto the
 * rings, dropped if it falls off screen or under the bottom bar, and matched to an existing marker
 * by id. onResume registers both receivers and onPause unregisters them and clears the markers, so
 * markers exist only while the fragment is resumed.
 */
package com.mivovik.activities.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.activities.MainActivity;
import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.core.managers.ManagerHandler;
import com.mivovik.managers.AlertManager;
import com.mivovik.managers.LocationManager;
import com.mivovik.models.Distance;
import com.mivovik.models.RouteInfos;
import com.mivovik.models.Speed;
import com.mivovik.models.alerts.Alert;
import com.mivovik.ui.OverlayPopup;
import com.mivovik.ui.ViewEditorSelector;
import com.mivovik.ui.ZoneOverlayView;
import com.mivovik.utils.AlertUtils;
import com.mivovik.utils.PersistentDataUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZoneFragment extends RouteFragment
{
	public static final String TAG = ZoneFragment.class.getSimpleName() + ".tag";
	/**
	 * Fallback used by selectZoneLength when the route's zone length is out of its accepted range.
	 */
	public static final Distance DEFAULT_ZONE_LENGTH = new Distance(20, Distance.Unit.KM);
	/**
	 * Ring radii as fractions of the device height, innermost first; each index pairs with the
	 * same index of the ring distances built in updateAlertOverlays.
	 */
	public static final double[] CIRCLES_RADII_PORTRAIT_PERCENT = { 0.0390625, 0.103125, 0.17578125, 0.24765625 };
	public static final double[] CIRCLES_RADII_LAND_PERCENT = { 0.06875, 0.1775, 0.3025, 0.41 };
	/**
	 * Ring centre as fractions of width and height, in that order.
	 */
	public static final double[] CIRCLES_CENTER_PORTRAIT_PERCENT = { .48875, .75468750 };
	public static final double[] CIRCLES_CENTER_LANDSCAPE_PERCENT = { .48984375, .9062500 };
	/**
	 * Fraction of the screen height where the bottom bar begins; markers whose bottom edge is
	 * above it are always kept.
	 */
	private static final double BOTTOM_BAR_PORT_ORIGIN_HEIGHT_PERCENT = .834645;
	private static final double BOTTOM_BAR_LAND_ORIGIN_HEIGHT_PERCENT = .715;
	/**
	 * Width fraction of each of the two side strips the landscape bottom bar covers.
	 */
	private static final double BOTTOM_BAR_SIDE_WIDTH_PERCENT = .239;

	private TextView mSDCountTextView;
	private TextView mAlertsCountTextView;
	private TextView mSDZoneLengthTextView;
	private ImageView mZoneWavesImageView;
	private ImageView mMyCarImageView;
	private WeakReference<ViewGroup> mRootViewReference;
	private OverlayPopup mOverlayPopup;
	private ViewGroup mOverlayLayout;

	/**
	 * Attached only to ZoneOverlayView markers, which is why the cast of v holds.
	 */
	private View.OnClickListener mOverlayOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (getActivity() != null)
			{
				ZoneOverlayView overlayView = (ZoneOverlayView) v;
				mOverlayPopup.updateView(getActivity(), overlayView, getDisplay());
				mOverlayPopup.showView();
			}
		}
	};

	/**
	 * Both receivers only trigger a full marker rebuild; they are registered in onResume and
	 * unregistered in onPause.
	 */
	private WpBroadcastReceiver mAlertsUpdatedReceiver = new WpBroadcastReceiver("alertsUpdatedBroadcast")
	{
		@Override
		public void onBroadcastReceived(Context context, Intent intent)
		{
			updateAlertOverlays();
		}
	};

	private WpBroadcastReceiver mLocationChangedReceiver = new WpBroadcastReceiver("locationChangedBroadcast")
	{
		@Override
		public void onBroadcastReceived(Context context, Intent intent)
		{
			updateAlertOverlays();
		}
	};

	/**
	 * -1 never matches a real length, so the first setZoneLengthImage call always sets the
	 * drawable.
	 */
	private int mLastZoneLength = -1;
	/**
	 * Cached unit flag paired with mLastZoneLength so that a unit switch alone also changes the
	 * drawable.
	 */
	private boolean mLastZoneUnitIsMiles = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		updateViews();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle saveInstanceState)
	{
		super.onActivityCreated(saveInstanceState);
		if (getActivity() != null)
		{
			ViewEditorSelector.getEditor().setZoneViews(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (getActivity() != null)
		{
			WikangoBroadcastHandler.registerReceiver(getActivity().getApplicationContext(), mAlertsUpdatedReceiver);
			WikangoBroadcastHandler.registerReceiver(getActivity().getApplicationContext(), mLocationChangedReceiver);
			updateAlertOverlays();
			updateMyCarView(getActivity());
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (getActivity() != null)
		{
			WikangoBroadcastHandler.unregisterReceiver(getActivity().getApplicationContext(), mAlertsUpdatedReceiver);
			WikangoBroadcastHandler.unregisterReceiver(getActivity().getApplicationContext(), mLocationChangedReceiver);
			removeAlertOverlays();
		}
	}
	
	/**
	 * Snaps the route's zone length in km to 5, 10 or 20, or gives 0 km when there is no route or
	 * no length. Values are truncated to int first, then rounded up to a multiple of 5, and
	 * anything above 10 becomes 20. For example, 3 gives 5, 7 gives 10 and 12 gives 15 and then
	 * 20. 0, any value under 1 km after truncation, and anything above 20 all give
	 * DEFAULT_ZONE_LENGTH.
	 */
	public Distance selectZoneLength()
	{
		RouteInfos infos = getRouteInfos();
		Distance zoneLength = null;
		if(infos == null)
		{
			zoneLength = new Distance(0, Distance.Unit.KM);
		}
		else
		{
			if(infos.getZoneLength() == null)
			{
				zoneLength = new Distance(0, Distance.Unit.KM);
			}
			else
			{
				int realZoneLength = (int) infos.getZoneLength().valueForUnit(Distance.Unit.KM);
				if (realZoneLength <= 0 || realZoneLength > 20)
				{
					zoneLength = DEFAULT_ZONE_LENGTH;
				}
				else
				{
					if (realZoneLength % 5 != 0)
					{
						realZoneLength = realZoneLength + (5 - realZoneLength % 5);
					}
					if (realZoneLength > 10)
						realZoneLength = 20;
					zoneLength = new Distance(realZoneLength, Distance.Unit.KM);
				}
			}
		}
		return zoneLength;
	}

	/**
	 * Reads the stored car model and colour and shows the matching front image.
	 */
	private void updateMyCarView(Context ctx)
	{
		String carModel = PersistentDataUtils.getCarModel(ctx);
		String carColor = PersistentDataUtils.getCarColor(ctx);
		mMyCarImageView.setImageResource(MyCarFragment.getCarImage(ctx, carModel, carColor, MyCarFragment.CAR_FRONT));
	}

	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup container)
	{
		// The root is held only weakly, while the child views found below are held in fields until
		// deflateView clears them.
		mRootViewReference = new WeakReference<ViewGroup>((ViewGroup) inflater.inflate(R.layout.mode_zone, container, false));
		mSDCountTextView = (TextView) mRootViewReference.get().findViewById(R.id.sd_count);
		mAlertsCountTextView = (TextView) mRootViewReference.get().findViewById(R.id.alert_count);
		mSDZoneLengthTextView = (TextView) mRootViewReference.get().findViewById(R.id.zone_length);
		mZoneWavesImageView = (ImageView) mRootViewReference.get().findViewById(R.id.zone_waves);
		mMyCarImageView = (ImageView) mRootViewReference.get().findViewById(R.id.my_car);
		mOverlayLayout = (ViewGroup) mRootViewReference.get().findViewById(R.id.overlay_layout);
		// Runs once the wave view is found so the first image matches the current zone length.
		setZoneLengthImage();
		updateMyCarView(inflater.getContext().getApplicationContext());

		return mRootViewReference.get();
	}

	@Override
	protected void updateViews()
	{
		// Without an activity getString and getResources cannot be used, so nothing is updated.
		if (getActivity() != null)
		{
			RouteInfos routeInfos = getRouteInfos();
			// -1 marks a missing count and is turned into "--" by sdCountText and alertsCountText.
			int sdCount = -1;
			int alertsCount = -1;
			Distance zoneLength = null;
			Speed.Unit userUnit = getUserUnit();

			if (routeInfos != null)
			{
				sdCount = routeInfos.getZoneSDCount();
				alertsCount = routeInfos.getZoneAlertsCount();
				zoneLength = routeInfos.getZoneLength();
			}

			setTexts(sdCountText(sdCount), alertsCountText(alertsCount), zoneLengthText(zoneLength, userUnit), zoneLengthUnitText(userUnit));
			setZoneLengthImage();
		}
	}

	@Override
	protected void deflateView()
	{
		// Clearing the fields lets setTexts and setZoneLengthImage skip their work through their
		// null checks until the view is inflated again.
		unbindDrawables(getView());
		mSDCountTextView = null;
		mAlertsCountTextView = null;
		mSDZoneLengthTextView = null;
		mZoneWavesImageView = null;
		// The next view gets its drawable whatever the length.
		mLastZoneLength = -1;

		if (mRootViewReference != null)
		{
			mRootViewReference.clear();
		}
		mRootViewReference = null;
	}

	/**
	 * Each view is null-checked because updateViews can run after deflateView has cleared them.
	 */
	private void setTexts(String sdCount, String alertsCount, String zoneLength, String zoneLengthUnit)
	{
		if (mSDCountTextView != null)
		{
			mSDCountTextView.setText(sdCount);
		}

		if (mAlertsCountTextView != null)
		{
			mAlertsCountTextView.setText(alertsCount);
		}

		if (mSDZoneLengthTextView != null)
		{
			mSDZoneLengthTextView.setText(zoneLength);
		}
	}

	private void setZoneLengthImage()
	{
		Distance zoneLength = selectZoneLength();
		boolean isMilesUnit = getUserUnit() == Speed.Unit.MPH;

		// The drawable is reset only when the length or unit differs from the cached values, which
		// avoids reloading the same image on every update.
		if (mZoneWavesImageView != null && (zoneLength.valueForUnit(Distance.Unit.KM) != mLastZoneLength || isMilesUnit != mLastZoneUnitIsMiles))
		{
			mLastZoneLength = (int) (isMilesUnit ? zoneLength.valueForUnit(Distance.Unit.MP) : zoneLength.valueForUnit(Distance.Unit.KM));
			mZoneWavesImageView.setImageResource(zoneLengthImageId(zoneLength, isMilesUnit));
            mLastZoneUnitIsMiles = isMilesUnit;
		}
	}

	private List<Alert> getSelectedAlerts(Location center, List<? extends Alert> alerts)
	{
		// The 90 and the 5 are passed unchanged to AlertUtils, which selects the alerts around the
		// centre and orders them by distance.
		List<Alert> currentAlerts = AlertUtils.selectAlertsAround(alerts, center, 90);

		currentAlerts = AlertUtils.sortAlertsByDistance(currentAlerts, center, 5);

		return currentAlerts;
	}

	/**
	 * True only if the whole rectangle lies inside the screen. On a 720x1280 screen, a 100x50
	 * marker at (650, 10) fails because 650 + 100 > 720.
	 */
	public boolean isInScreen(Point absOrigin, Point size, int deviceWidth, int deviceHeight)
	{
		Point deviceSize = new Point(deviceWidth, deviceHeight);
		boolean isHorizontallyInScreen = absOrigin.x >= 0 && (absOrigin.x + size.x) <= deviceSize.x;
		boolean isVerticallyInScreen = absOrigin.y >= 0 && (absOrigin.y + size.y) <= deviceSize.y;
		return isHorizontallyInScreen && isVerticallyInScreen;
	}

	/**
	 * In portrait a marker is kept only if its bottom edge is above the bar. In landscape it may
	 * also overlap the bar's height if it lies strictly between the two side strips. With width
	 * 1000, that needs x > 239 and x + width < 761.
	 */
	public boolean isOutBottomBar(Point absOrigin, Point size, int deviceWidth, int deviceHeight)
	{
		double bottomBarHeight = isPortrait() ? BOTTOM_BAR_PORT_ORIGIN_HEIGHT_PERCENT : BOTTOM_BAR_LAND_ORIGIN_HEIGHT_PERCENT;
		boolean bottomIsAboveBottomBar = absOrigin.y + size.y < deviceHeight * bottomBarHeight;
		boolean isOutBottomBar;
		if (bottomIsAboveBottomBar)
		{
			isOutBottomBar = true;
		}
		else if (isPortrait())
		{
			isOutBottomBar = false;
		}
		else
		{
			// In landscape the bottom bar only covers both sides of the screen
			isOutBottomBar = absOrigin.x > deviceWidth * BOTTOM_BAR_SIDE_WIDTH_PERCENT
					&& absOrigin.x + size.x < deviceWidth - deviceWidth * BOTTOM_BAR_SIDE_WIDTH_PERCENT;
		}
		return isOutBottomBar;
	}

	private void updateAlertOverlays()
	{
		if (getActivity() != null)
		{
			AlertManager alertManager = ManagerHandler.getManager(AlertManager.class);
			LocationManager locationManager = ManagerHandler.getManager(LocationManager.class);

			// Any missing manager, alert list or current location stops the rebuild, and so does
			// any mode other than ROUTE, so the current markers stay as they are.
			boolean canNotCreateOverlays = alertManager == null || alertManager.getRTAAroundMe() == null || locationManager == null
					|| locationManager.getCurrentLocation() == null;
			boolean canNotShowOverlays = getActivity() == null || ((MainActivity) getActivity()).getCurrentMode() != MainActivity.Mode.ROUTE;

			if (!canNotCreateOverlays && !canNotShowOverlays)
			{
				ViewGroup root = mRootViewReference.get();
				if (mOverlayPopup == null && root != null)
				{
					// The popup is created once, on the first rebuild that has a root view, and
					// reused afterwards.
					mOverlayPopup = new OverlayPopup(getActivity(), root);
				}

				Location centerLocation = locationManager.getCurrentLocation();

				List<Alert> rtas = getSelectedAlerts(centerLocation, alertManager.getRTAAroundMe());

				Point deviceSize = WikangoAndroidApp.getDisplaySize(getDisplay());
				int deviceWidth = deviceSize.x;
				int deviceHeight = deviceSize.y;

				Point realCircleCenter = circleCenter(deviceWidth, deviceHeight, isPortrait());
				Distance largestCircle = selectZoneLength();

				int[] realCirclesRadii = circlesRadii(isPortrait(), deviceHeight);
				// Ring distances pair by index with realCirclesRadii. The outermost ring follows
				// the snapped zone length, so a 10 km zone gives 10000 and makes it the cut-off
				// below.
				int[] circlesDistances = new int[] { 100, 1000, 2000, (int) largestCircle.valueForUnit(Distance.Unit.M) };

				List<ZoneOverlayView> overlayViews = new ArrayList<ZoneOverlayView>();
				for (Alert alert : rtas)
				{
					// Location.distanceTo returns metres, and an alert beyond the outermost ring
					// is skipped before any pixel maths is done.
					double distanceToCenter = alert.getFirstPoint().getLocation().distanceTo(centerLocation);
					if (distanceToCenter > circlesDistances[circlesDistances.length - 1])
						continue;

					Point alertPoint = AlertUtils.alertPointWithOrigin(centerLocation, alert);
					Point pixelPoint = AlertUtils.alertPointToPixelPoint(alertPoint, circlesDistances, realCirclesRadii);

					Point overlaySize = ZoneOverlayView.size();
					// The marker is centred horizontally on the point and sits with its bottom
					// edge on it. Screen y grows downward, so a positive pixelPoint.y moves it up.
					// With centre (351, 966), size (60, 80) and pixel (20, 100), the origin is
					// (311, 786).
					int x = realCircleCenter.x - overlaySize.x / 2 + pixelPoint.x;
					int y = realCircleCenter.y - overlaySize.y - pixelPoint.y;

					Point overlayOrigin = new Point(x, y);
					if (!isInScreen(overlayOrigin, overlaySize, deviceWidth, deviceHeight)
							|| !isOutBottomBar(overlayOrigin, overlaySize, deviceWidth, deviceHeight))
					{
						continue;
					}

					// Reuses the marker whose view id equals the alert identifier, so markers keep
					// their state across rebuilds instead of being recreated each time.
					ZoneOverlayView overlayView = null;
					int count = mOverlayLayout.getChildCount();
					for (int i = 0; i < count; i++)
					{
						ZoneOverlayView view = (ZoneOverlayView) mOverlayLayout.getChildAt(i);
						if (view.getId() == alert.getIdentifier())
						{
							overlayView = view;
							break;
						}
					}

					if (overlayView == null)
					{
						overlayView = new ZoneOverlayView(getActivity().getApplicationContext(), alert);
						overlayView.setOnClickListener(mOverlayOnClickListener);
					}

					overlayView.updateView(overlayOrigin);
					overlayViews.add(overlayView);
				}

				// Only markers that passed every filter in this pass are added back below.
				unbindDrawables(mOverlayLayout);

				Iterator<ZoneOverlayView> iterator = overlayViews.iterator();
				while (iterator.hasNext())
				{
					View view = iterator.next();
					mOverlayLayout.addView(view);
				}
			}
		}
	}

	private void removeAlertOverlays()
	{
		// Runs only while the fragment still counts as resumed and is attached; it then empties
		// the marker layout and hides the popup if one was created.
		if (isResumed() && getActivity() != null)
		{
			mOverlayLayout.removeAllViews();

			if (mOverlayPopup != null)
			{
				mOverlayPopup.hideView();
			}
		}
	}

	/**
	 * -1 is the missing-value marker set in updateViews.
	 */
	private String sdCountText(int sdCount)
	{
		return sdCount == -1 ? "--" : String.valueOf(sdCount);
	}

	private String alertsCountText(int alertCount)
	{
		return alertCount == -1 ? "--" : String.valueOf(alertCount);
	}

	private String zoneLengthText(Distance zoneLength, Speed.Unit userUnit)
	{
		String zoneLengthStr = null;

		// The value is converted to the distance unit that matches the user's speed unit and
		// truncated, and "--" is used when the route has no zone length.
		if (zoneLength != null)
			zoneLengthStr = String.valueOf((int) zoneLength.valueForUnit(Distance.convertSpeedUnit(userUnit)));
		else
			zoneLengthStr = "--";

		// Only KMH uses the km string; any other unit, including null, gets the miles string.
		return userUnit == Speed.Unit.KMH ? getString(R.string.SmartDriversZoneSizeKM, zoneLengthStr) : getString(
				R.string.SmartDriversZoneSizeMi, zoneLengthStr);
	}

	private String zoneLengthUnitText(Speed.Unit userUnit)
	{
		// Depends on the distance_unit_pref array being ordered like Speed.Unit's constants, since
		// the enum ordinal is the index.
		return userUnit != null ? getResources().getStringArray(R.array.distance_unit_pref)[userUnit.ordinal()] : "";
	}

	public int zoneLengthImageId(Distance zoneLength, boolean isMilesUnit)
	{
		// Maps the length onto an existing wave drawable name. Lengths 5 and 10 are kept in km,
		// and 3 and 6 with the miles flag. Otherwise 0 or less becomes 0 and any other positive
		// value becomes 20 in km or 12 with the miles flag, so 20 km gives
		// mode_zone_radar_waves_20.
		int zoneLengthInt = (int) (isMilesUnit ? zoneLength.valueForUnit(Distance.Unit.MP) : zoneLength.valueForUnit(Distance.Unit.KM));
		if (!isMilesUnit && (zoneLengthInt == 5 || zoneLengthInt == 10))
		{
			// Kept as it is.
		}
		else if (isMilesUnit && (zoneLengthInt == 3 || zoneLengthInt == 6))
		{
			// Kept as it is.
		}
		else
		{
			if (zoneLengthInt <= 0)
			{
				zoneLengthInt = 0;
			}
			else
			{
				if (!isMilesUnit)
				{
					zoneLengthInt = 20;
				}
				else
				{
					zoneLengthInt = 12;
				}
			}
		}

		String drawableName = "mode_zone_radar_waves_" + String.valueOf(zoneLengthInt);

		// getIdentifier returns 0 when no drawable has that name.
		return getResources().getIdentifier(drawableName, "drawable", getActivity().getPackageName());
	}
	
	/**
	 * Needs an attached activity; every caller in this class checks getActivity first.
	 */
	private Display getDisplay(){
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}

	/**
	 * Radii use the height in both orientations. A 1280-pixel portrait height gives 50, 132, 225
	 * and 317, and a 720-pixel landscape height gives 49, 127, 217 and 295 after truncation.
	 */
	public int[] circlesRadii(boolean isPortrait, int deviceHeight)
	{
		double[] circlesRadiiPercent = isPortrait ? CIRCLES_RADII_PORTRAIT_PERCENT : CIRCLES_RADII_LAND_PERCENT;
		int[] circlesRadii = new int[4];

		for (int i = 0; i < 4; i++)
		{
			circlesRadii[i] = (int) (circlesRadiiPercent[i] * deviceHeight);
		}

		return circlesRadii;
	}

	/**
	 * A 720x1280 portrait screen gives a centre of (351, 966) after truncation.
	 */
	public Point circleCenter(int deviceWidth, int deviceHeight, boolean isPortrait)
	{
		double[] circlesCenterPercent = isPortrait ? CIRCLES_CENTER_PORTRAIT_PERCENT : CIRCLES_CENTER_LANDSCAPE_PERCENT;
		return new Point((int) (circlesCenterPercent[0] * deviceWidth), (int) (circlesCenterPercent[1] * deviceHeight));
	}
}
