/*
 * Shows the road-mode screen: the current road name, counts and quality medals of smart drivers on
 * the road, the next smart driver ahead, the speed limit and a preview of an upcoming real-time
 * alert. Route data comes through the parent's RouteInfos and is drawn by updateViews, which hands
 * each panel to its own helper. The preview alert instead arrives from three broadcast receivers,
 * which store the alert and its distance in fields and redraw only that panel. Those two fields
 * are saved to and restored from the instance state. The panel mode, two-sided advanced or single
 * total, is read from persistent settings in onResume and decides which widgets updateViews
 * writes.
 */
package com.mivovik.activities.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.models.Distance;
import com.mivovik.models.NextSmartDriver;
import com.mivovik.models.RouteInfos;
import com.mivovik.models.SmartDriver;
import com.mivovik.models.Speed;
import com.mivovik.models.alerts.Alert;
import com.mivovik.models.alerts.NextRealTimeAlert;
import com.mivovik.ui.ViewEditorSelector;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;

import java.lang.ref.WeakReference;

/**
 * Fills the layout built in inflateView, keeping each widget in a field so the update helpers can
 * write to it without further lookups.
 */
public class RoadFragment extends RouteFragment {
	
	// constants --------------------------------------------------------------
	
	// tags ---------------------
	public static final String TAG = RoadFragment.class.getSimpleName() + ".tag";
	// --------------------------
	
	// keys ---------------------
	private static final String PREVIEW_ALERT_KEY = RoadFragment.class.getSimpleName() + ".previewAlertKey";
	/**
	 * Bundle keys under which onSaveInstanceState stores the preview alert and its distance, read
	 * back in onCreateView.
	 */
	private static final String PREVIEW_DISTANCE_KEY = RoadFragment.class.getSimpleName() + ".previewDistanceKey";
	// --------------------------
	
	// variables --------------------------------------------------------------
	
	// widgets ----------------
	private WeakReference<View> mRootViewReference;
	/**
	 * Front-facing image of the user's own car, set from the stored model and colour in
	 * inflateView and again on every resume.
	 */
	private ImageView mMyCarImageView;
	// smart driver panels ----
	private TextView mSDRoadNameTextView;
	private TextView mSDMySideCountTextView;
	private TextView mSDSimpleRoadNameTextView;
	private ImageView mSDMySideQualityImageView;
	private ImageView mSDSimpleSideQualityImageView;
	private TextView mSDSimpleSideCountTextView;
	private TextView mSDOtherSideCountTextView;
	private ImageView mSDOtherSideQualityImageView;
	/**
	 * Advanced panel, which shows counts and medals for my side and the other side separately.
	 */
	private ViewGroup mPanelLayout;
	/**
	 * Simple panel, which shows one summed count and one averaged medal.
	 */
	private ViewGroup mPanelTotalLayout;
	// next driver ------------
	private ViewGroup mNextSDLayout;
	private ImageView mNextSDQualityImageView;
	private TextView mNextSDNameTextView;
	private TextView mNextSDAtTextView;
	private TextView mNextSDDistanceTextView;
	private TextView mNextSDDistanceUnitTextView;
	private ImageView mNextSDCarImageView;
	// speedlimit -------------
	private ViewGroup mSpeedLimitLayout;
	private TextView mSpeedLimitTextView;
	// preview alert ----------
	private ViewGroup mPreviewLayout;
	private ImageView mPreviewTypeImageView;
	private TextView mPreviewAtTextView;
	private TextView mPreviewConfTextView;
	private TextView mPreviewDeclaredSinceTextView;
	private TextView mPreviewDeclaredSinceHoursTextView;
	private TextView mPreviewDeclaredSinceHoursUnitTextView;
	private TextView mPreviewDistanceTextView;
	private TextView mPreviewDistanceUnitTextView;
	// ------------------------
	
	private NextRealTimeAlert mPreviewAlert;
	private Distance mPreviewDistance;
	/**
	 * Holds the last non-null road name passed to updateViews, and starts empty.
	 */
	private String mLastRoadName = "";
	/**
	 * False until displayPanelMode reads the stored setting in onResume, so any update before the
	 * first resume writes to the simple panel.
	 */
	private boolean mAdvancedPanelMode ;
	// ------------------------------------------------------------------------
	
	// lifecycle --------------------------------------------------------------
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		DebugUtils.log("ZoneFragment", "onCreateView(savedInstanceState:" + savedInstanceState + ")");
		// The parent restores the user unit from the bundle here, before any view is filled.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// The preview state has to be restored before updateViews, because the preview panel is
		// always redrawn from these two fields.
		if (savedInstanceState != null) {
			mPreviewAlert = (NextRealTimeAlert)savedInstanceState.get(PREVIEW_ALERT_KEY);
			mPreviewDistance = (Distance)savedInstanceState.get(PREVIEW_DISTANCE_KEY);
		}
		
		updateViews();
		
		// Each receiver is registered once per view and unregistered in onDestroyView, so they
		// stay active only while the view exists.
		WikangoBroadcastHandler.registerReceiver(getActivity(), mPreviewAlertDetectedReceiver);
		WikangoBroadcastHandler.registerReceiver(getActivity(), mPreviewAlertUpdatedReceiver);
		WikangoBroadcastHandler.registerReceiver(getActivity(), mPreviewAlertDisappearedReceiver);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle saveInstanceState) {
		super.onActivityCreated(saveInstanceState);
		// Called only after the activity is created, so the editor receives a fragment whose views
		// are already inflated.
		ViewEditorSelector.getEditor().setRoadViews(this);
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// putParcelable accepts null here, and onCreateView then restores a null preview, which
		// keeps the panel hidden.
		outState.putParcelable(PREVIEW_ALERT_KEY, mPreviewAlert);
		outState.putParcelable(PREVIEW_DISTANCE_KEY, mPreviewDistance);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// super.onResume has already run updateViews, but with the panel mode from the last read.
		// displayPanelMode rereads the mode and calls updateViews again, so the correct panel gets
		// filled.
		updatePreviewAlertViews(mPreviewAlert, mPreviewDistance, true);
		if (getActivity()!= null) {
			updateMyCarView(getActivity());
			displayPanelMode();
		}
	}
	
	@Override
	public void onDestroyView() {
		// Unregistering before the view is torn down stops late broadcasts from writing into views
		// that are being released.
		WikangoBroadcastHandler.unregisterReceiver(getActivity(), mPreviewAlertDetectedReceiver);
		WikangoBroadcastHandler.unregisterReceiver(getActivity(), mPreviewAlertUpdatedReceiver);
		WikangoBroadcastHandler.unregisterReceiver(getActivity(), mPreviewAlertDisappearedReceiver);
		unbindDrawables(getView());
		super.onDestroyView();
	}
	// ------------------------------------------------------------------------
	
	// override ---------------------------------------------
	@Override
	protected View inflateView(final LayoutInflater inflater, final ViewGroup container) {
		// Only a weak reference is kept. The strong reference goes back to the caller, which holds
		// the view tree.
		mRootViewReference = new WeakReference<View>(inflater.inflate(R.layout.mode_road, container, false));
		
		mMyCarImageView = (ImageView)mRootViewReference.get().findViewById(R.id.my_car);
		// The application context is passed because it only serves to read the stored car settings
		// and look up the image.
		updateMyCarView(inflater.getContext().getApplicationContext());
		
		// Panel view ---
		mPanelLayout = (ViewGroup)mRootViewReference.get().findViewById(R.id.panel_advanced);
		mSDRoadNameTextView = (TextView)mPanelLayout.findViewById(R.id.road_name);
		mSDMySideCountTextView = (TextView)mPanelLayout.findViewById(R.id.panel_sd_count_right);
		mSDMySideQualityImageView = (ImageView)mPanelLayout.findViewById(R.id.panel_sd_medal_right);
		mSDOtherSideCountTextView = (TextView)mPanelLayout.findViewById(R.id.panel_sd_count_left);
		mSDOtherSideQualityImageView = (ImageView)mPanelLayout.findViewById(R.id.panel_sd_medal_left);
		
		mPanelTotalLayout = (ViewGroup)mRootViewReference.get().findViewById(R.id.panel_simple);
		mSDSimpleRoadNameTextView = (TextView)mPanelTotalLayout.findViewById(R.id.road_name_total);
		mSDSimpleSideQualityImageView = (ImageView)mPanelTotalLayout.findViewById(R.id.panel_sd_medal_total);
		mSDSimpleSideCountTextView = (TextView)mPanelTotalLayout.findViewById(R.id.panel_sd_count_total);
		
		// Next Smart Driver ---
		mNextSDLayout = (ViewGroup)mRootViewReference.get().findViewById(R.id.next_sd);
		mNextSDCarImageView = (ImageView)mRootViewReference.get().findViewById(R.id.next_sd_car);
		mNextSDQualityImageView = (ImageView)mNextSDLayout.findViewById(R.id.quality);
		mNextSDNameTextView = (TextView)mNextSDLayout.findViewById(R.id.pseudo);
		mNextSDDistanceTextView = (TextView)mNextSDLayout.findViewById(R.id.distance);
		mNextSDDistanceUnitTextView = (TextView)mNextSDLayout.findViewById(R.id.distance_unit);
		// The next-driver panel starts hidden and is shown only once updateNextSDViews finds a
		// driver with a quality and a valid distance.
		mNextSDLayout.setVisibility(View.GONE);
		
		// Preview Realtime alert ---
		mPreviewLayout = (ViewGroup)mRootViewReference.get().findViewById(R.id.preview);
		mPreviewTypeImageView = (ImageView)mPreviewLayout.findViewById(R.id.icon);
		mPreviewDeclaredSinceTextView = (TextView)mPreviewLayout.findViewById(R.id.declared_since);
		mPreviewDeclaredSinceHoursTextView = (TextView)mPreviewLayout.findViewById(R.id.declared_since_hours);
		mPreviewDeclaredSinceHoursUnitTextView = (TextView)mPreviewLayout.findViewById(R.id.declared_since_hours_unit);
		mPreviewConfTextView = (TextView)mPreviewLayout.findViewById(R.id.confirm_value);
		mPreviewDistanceTextView = (TextView)mPreviewLayout.findViewById(R.id.distance);
		mPreviewDistanceUnitTextView = (TextView)mPreviewLayout.findViewById(R.id.distance_unit);
		// The preview panel starts hidden until an alert and its distance are both known.
		mPreviewLayout.setVisibility(View.GONE);
		
		// Speed Limit ---
		mSpeedLimitLayout = (ViewGroup)mRootViewReference.get().findViewById(R.id.speed_limit);
		mSpeedLimitTextView = (TextView)mSpeedLimitLayout.findViewById(R.id.content);
		// The speed limit starts hidden until updateSpeedLimitViews receives a limit that falls in
		// the valid range.
		mSpeedLimitLayout.setVisibility(View.GONE);
		
		return mRootViewReference.get();
	}
	
	@Override
	protected void deflateView() {
		// Drops the widget references so that this fragment does not keep the old view tree alive
		// once the view is gone.
		mSDRoadNameTextView = null;
		mSDMySideCountTextView = null;
		mSDMySideQualityImageView = null;
		mSDOtherSideCountTextView = null;
		mSDOtherSideQualityImageView = null;
		mSDSimpleSideCountTextView = null;
		mSDSimpleSideQualityImageView = null;
		mNextSDLayout = null;
		mNextSDCarImageView = null;
		mNextSDNameTextView = null;
		mNextSDAtTextView = null;
		mNextSDDistanceTextView = null;
		mNextSDDistanceUnitTextView = null;
		mPreviewLayout = null;
		mPreviewTypeImageView = null;
		mPreviewAtTextView = null;
		mPreviewDeclaredSinceTextView = null;
		mPreviewConfTextView = null;
		mPreviewDistanceTextView = null;
		mPreviewDistanceUnitTextView = null;
		if (mRootViewReference != null) {
			mRootViewReference.clear();
		}
		mRootViewReference = null;
	}
	
	@Override
	protected void updateViews() {
		RouteInfos routeInfos = getRouteInfos();
		if (getActivity() != null && getRouteInfos() != null) {
			// SDs
			String roadName = routeInfos.getRoadName();
			if (roadName != null) {
				// Only the label of the current panel mode is written. It is rewritten only when
				// its current text differs, ignoring case, from the new name. mLastRoadName is
				// updated on every non-null name either way.
				if (mSDRoadNameTextView != null && (mSDRoadNameTextView.getText() != null)
					&& (!(mSDRoadNameTextView.getText().toString().equalsIgnoreCase(roadName))) && mAdvancedPanelMode) {
					mSDRoadNameTextView.setText(roadName);
				}
				else if (mSDSimpleRoadNameTextView != null && (mSDSimpleRoadNameTextView.getText() != null)
					&& (!(mSDSimpleRoadNameTextView.getText().toString().equalsIgnoreCase(roadName))) && !mAdvancedPanelMode) {
					mSDSimpleRoadNameTextView.setText(roadName);
				}
				mLastRoadName = roadName;
			} 
			
			// Advanced mode draws each side on its own, with my side as the first call and the
			// other side as the second.
			if (mAdvancedPanelMode) {
				updateDirectionedSDViews(true, routeInfos.getRoadMySideSDCount(), routeInfos.getRoadMySideSDQuality());
				updateDirectionedSDViews(false, routeInfos.getRoadOtherSideSDCount(), routeInfos.getRoadOtherSideSDQuality());			
			}
			else {
				// Simple mode adds the two counts and averages the two quality ordinals with
				// integer division. For example, ordinals 1 and 2 give 3/2 = 1, so the result
				// rounds down to the lower ordinal.
				updateDirectionedSDViews(false, routeInfos.getRoadMySideSDCount()+routeInfos.getRoadOtherSideSDCount(),
					SmartDriver.Quality.fromOrdinal((routeInfos.getRoadMySideSDQuality().ordinal()+routeInfos.getRoadOtherSideSDQuality().ordinal())/2));
			}
			
			// NEXT SD
			updateNextSDViews(routeInfos.getRoadNextSD());
			
			// Speed Limit Layout
			updateSpeedLimitViews(routeInfos.getRoadSpeedLimit());
			
			// Preview Alert
			updatePreviewAlertViews(mPreviewAlert, mPreviewDistance, true);
		}
	}
	
	/**
	 * In simple mode the mySide flag is ignored and the single total widgets are written, with
	 * true passed on as the side to setQualityImage.
	 */
	private void updateDirectionedSDViews(final boolean mySide, final int count, final SmartDriver.Quality quality) {
		if (mAdvancedPanelMode) {
			TextView countTextView = mySide ? mSDMySideCountTextView : mSDOtherSideCountTextView;
			ImageView qualityImageView = mySide ? mSDMySideQualityImageView : mSDOtherSideQualityImageView;

			// update views --
			if (countTextView != null) {
				countTextView.setText(String.valueOf(count));
			}
			if (qualityImageView != null) {
				setQualityImage(quality, qualityImageView, mySide);
			}
		}
		else {
			if (mSDSimpleSideCountTextView != null) {
				mSDSimpleSideCountTextView.setText(String.valueOf(count));
			}
			if (mSDSimpleSideQualityImageView != null) {
				setQualityImage(quality, mSDSimpleSideQualityImageView, true);
			}
		}	
	}
		
	private void updateNextSDViews(final NextSmartDriver nextSD) {
		// The hide branch runs only when both the layout and the car image exist. A driver is
		// hidden when it has no quality or when its distance lies outside 50 to 50000 metres.
		if (mNextSDLayout != null && mNextSDCarImageView != null &&
			(getRouteInfos() == null || nextSD == null || nextSD.getQuality() == null
				|| !isNextSDDistanceValid(nextSD.getDistance()))) {
			// update views --
			mNextSDLayout.setVisibility(View.GONE);
			mNextSDCarImageView.setVisibility(View.GONE);
		} else {
			// update infos --
			// nextSD.infos view
			if (mNextSDNameTextView != null) {
				mNextSDNameTextView.setText(nextSD.getName());				
			}
			
			// next nextSD.quality image
			int qualityResId = R.drawable.alert_popup_icon;
			if (nextSD != null && nextSD.getQuality() != null) {
				switch(nextSD.getQuality()) {
				case GOLD:
					qualityResId = R.drawable.mode_route_board_medal;
					break;
				case SILVER:
					qualityResId = R.drawable.mode_route_board_medal_silver;
					break;
				case BRONZE:
					qualityResId = R.drawable.mode_route_board_medal_bronze;
					break;
				default:
					qualityResId = R.drawable.alert_popup_icon;
					break;
				}
			}
			if (mNextSDQualityImageView != null) {
				mNextSDQualityImageView.setImageResource(qualityResId);
			}
			
			// getActivity is non-null here because updateViews calls this method only after
			// checking the activity.
			Context ctx = getActivity().getApplicationContext();
			// set car image
			if (mNextSDCarImageView != null) {
				mNextSDCarImageView.setImageResource(MyCarFragment.getCarImage(ctx, nextSD.getCarData(), MyCarFragment.CAR_REAR));
				mNextSDCarImageView.setVisibility(View.VISIBLE);
			}
			// next nextSD distance
			Speed.Unit userUnit = getUserUnit();
			int displayedDistance;
			if (mNextSDDistanceTextView != null) {
				// The distance is truncated to an int in the user's unit and raised to at least 1.
				// For example, 0.4 km truncates to 0 and is shown as 1.
				displayedDistance = (int)nextSD.getDistance().valueForUnit(Distance.convertSpeedUnit(userUnit));
				if (displayedDistance <= 1) {
					displayedDistance = 1;
				}
				mNextSDDistanceTextView.setText(String.valueOf(displayedDistance));
			}
			
			// distance unit
			String displayedUnit = getResources().getStringArray(R.array.distance_unit_pref)[userUnit.ordinal()];
			if (mNextSDDistanceUnitTextView != null) {
				mNextSDDistanceUnitTextView.setText(displayedUnit);
			}
			
			// update views --
			if (mNextSDLayout != null) {
				mNextSDLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void updateSpeedLimitViews(final Speed speedLimit) {
		// A null limit leaves the layout exactly as it was, whether that was shown or hidden.
		if (speedLimit != null) {
			if (mSpeedLimitLayout != null && !isSpeedLimitValid(speedLimit)) {
				mSpeedLimitLayout.setVisibility(View.GONE);
			} else {
				// The speed is converted to the user's unit and truncated, the same way
				// isSpeedLimitValid converts it.
				String displayedSpeedLimit = String.valueOf((int)speedLimit.valueForUnit(getUserUnit(), true));
				if (displayedSpeedLimit != null) {
					if (mSpeedLimitTextView != null) {
						mSpeedLimitTextView.setText(displayedSpeedLimit);
					}
					if (mSpeedLimitLayout != null) {
						mSpeedLimitLayout.setVisibility(View.VISIBLE);
					}						
				}
			}
		}	
	}
	
	private void updatePreviewAlertViews(final NextRealTimeAlert previewAlert, final Distance distance, final boolean resetIcon) {
		// The panel is drawn only while the fragment is resumed and attached. Otherwise the fields
		// keep the data, and onResume redraws from them.
		if (isResumed() && getActivity() != null) {
			if (mPreviewLayout != null && (previewAlert == null || distance == null)) {
				// update views --
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mPreviewLayout.setVisibility(View.GONE);
					}
				});
			} else {
				// update infos --
				// preview alert confirmations
				String confirmationCount = String.valueOf(previewAlert.getConfirmations());
				if (mPreviewConfTextView != null) {
					mPreviewConfTextView.setText(confirmationCount);
				}
				
				// preview alert declared since
				int ageInMinutes = previewAlert.getAgeInMinutes();
				int hours = ageInMinutes / 60;
				if (hours>0) {
					ageInMinutes = ageInMinutes % 60;
				}
				String displayedAgeHours = String.valueOf(hours);
				String displayedAgeMinutes = String.valueOf(ageInMinutes); 
				if (mPreviewDeclaredSinceHoursTextView != null && mPreviewDeclaredSinceHoursUnitTextView != null) {
					if (hours > 0) {
						mPreviewDeclaredSinceHoursTextView.setText(displayedAgeHours);
						mPreviewDeclaredSinceHoursTextView.setVisibility(View.VISIBLE);
						mPreviewDeclaredSinceHoursUnitTextView.setVisibility(View.VISIBLE);
					}
					else {
						mPreviewDeclaredSinceHoursTextView.setVisibility(View.GONE);
						mPreviewDeclaredSinceHoursUnitTextView.setVisibility(View.GONE);
					}
				}
				if (mPreviewDeclaredSinceTextView != null) {
					mPreviewDeclaredSinceTextView.setText(displayedAgeMinutes);
				}
				
				// preview type image
				if (resetIcon) {
					if (mPreviewTypeImageView != null) {
						mPreviewTypeImageView.setImageResource(Alert.getAlertImageResource(previewAlert.getType()));
					}					
				}

				// preview distance
				int distInUserUnit;
				Speed.Unit userUnit = getUserUnit();
				String distanceText;
				if (mPreviewDistanceTextView != null) {
					// The distance is truncated to an int in the user's unit, and 0 is shown as
					// "1". For example, 0.7 km truncates to 0 and displays as 1.
					distInUserUnit = (int)distance.valueForUnit(Distance.convertSpeedUnit(userUnit));
					if (distInUserUnit != 0) {
						distanceText = String.valueOf(distInUserUnit);
					}
					else {
						distanceText = "1";
					}
					mPreviewDistanceTextView.setText(distanceText);
				}
				
				// preview distance unit
				String displayedUnit = getResources().getStringArray(R.array.distance_unit_pref)[userUnit.ordinal()];
				if (mPreviewDistanceUnitTextView != null) {
					mPreviewDistanceUnitTextView.setText(displayedUnit);
				}
	
				// update views --
				if (mPreviewLayout != null) {
					mPreviewLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	
	/**
	 * A distance counts as valid only strictly between 50 and 50000 metres, and a null distance is
	 * never valid.
	 */
	private boolean isNextSDDistanceValid(final Distance distance) {
		boolean ret = false;
		if (distance != null) {
			double displayedDistance = distance.valueForUnit(Distance.Unit.M);
			ret = displayedDistance > 50 && displayedDistance < 50000;
		}
		
		return ret;
	}
	
	/**
	 * A limit counts as valid when, truncated in the user's unit, it lies between 6 and 199
	 * inclusive.
	 */
	private boolean isSpeedLimitValid(final Speed speedLimit) {
		boolean ret = false;
		if (speedLimit != null) {
			int speedLimitInUserUnit = (int)speedLimit.valueForUnit(getUserUnit(), true);
			ret = speedLimitInUserUnit>5 && speedLimitInUserUnit<200;
		}
		return ret;
	}
	// ------------------------------------------------------------------------
	
	// receiver ---------------------------------------------------------------
	private WpBroadcastReceiver mPreviewAlertDetectedReceiver = new WpBroadcastReceiver("previewAlertDetectedBroadcast") {
		public void onBroadcastReceived(Context context, Intent intent) {
			mPreviewAlert = intent.getParcelableExtra("previewAlertDetectedBroadcast.alertData");
			mPreviewDistance = intent.getParcelableExtra("previewAlertDetectedBroadcast.distanceData");
			updatePreviewAlertViews(mPreviewAlert, mPreviewDistance, true);
		}
	};
	
	private WpBroadcastReceiver mPreviewAlertUpdatedReceiver = new WpBroadcastReceiver("previewAlertUpdatedBroadcast") {
		public void onBroadcastReceived(Context context, Intent intent) {
			NextRealTimeAlert alert = intent.getParcelableExtra("previewAlertUpdatedBroadcast.alertData");
			Distance distance = intent.getParcelableExtra("previewAlertUpdatedBroadcast.distanceData");
			// This is computed before mPreviewAlert is overwritten, because it compares the new
			// icon name with the previous one. It is true when either alert is null or the names
			// differ.
			boolean resetIcon = alert == null || mPreviewAlert == null || !alert.getIconImageName().equals(mPreviewAlert.getIconImageName());
			mPreviewAlert = alert;
			mPreviewDistance = distance;
			updatePreviewAlertViews(mPreviewAlert, mPreviewDistance, resetIcon);
		}
	};
	
	private WpBroadcastReceiver mPreviewAlertDisappearedReceiver = new WpBroadcastReceiver("previewAlertDisappearedBroadcast") {
		public void onBroadcastReceived(Context context, Intent intent) {
			// Clearing both fields makes updatePreviewAlertViews hide the panel, so the icon flag
			// no longer matters.
			mPreviewAlert = null;
			mPreviewDistance = null;
			updatePreviewAlertViews(mPreviewAlert, mPreviewDistance, false);
		}
	};
	// ------------------------------------------------------------------------
	
	// private methods --------------------------------------------------------
	private void displayPanelMode() {
		if (getActivity() != null) {
			mAdvancedPanelMode = PersistentDataUtils.getAdvancedRoadPanelMode(getActivity().getApplicationContext());
			if (mAdvancedPanelMode) {
				if (mPanelLayout != null) {
					mPanelLayout.setVisibility(ViewGroup.VISIBLE);
				}
				if (mPanelTotalLayout != null) {
					mPanelTotalLayout.setVisibility(ViewGroup.GONE);
				}
			}
			else {
				if (mPanelLayout != null) {
					mPanelLayout.setVisibility(ViewGroup.GONE);
				}
				if (mPanelTotalLayout != null) {
					mPanelTotalLayout.setVisibility(ViewGroup.VISIBLE);
				}
			}
			updateViews();
		}
	}
	
	/**
	 * Sets the car picture as the view's background, built from the stored model and colour in its
	 * front-facing variant.
	 */
	private void updateMyCarView(final Context ctx) {
		if (mMyCarImageView != null) {
			String carModel = PersistentDataUtils.getCarModel(ctx);
			String carColor = PersistentDataUtils.getCarColor(ctx);
			mMyCarImageView.setBackgroundResource(MyCarFragment.getCarImage(ctx, carModel, carColor, MyCarFragment.CAR_FRONT));		
		}
	}
	// ------------------------------------------------------------------------
}
