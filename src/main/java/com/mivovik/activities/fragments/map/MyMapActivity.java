/*
 * Shows a map with a my-location overlay and an alert icon overlay. It keeps the shown alerts in
 * step with alert lists received by broadcast, filtered by the mobile and live activation
 * preferences. A locked mode makes the map follow the user's location at LOCK_ZOOM_LEVEL; a
 * two-finger touch, an alert tap or the lock button changes it, and setLocked keeps the overlay
 * and the button icon in step. onCreate must run assignViews before initializeOverlays, because
 * the overlays are built on the MapView held in mRootViewReference. Counts and quality use -1 for
 * unknown, shown as "--" or hidden. Saved alerts wait in mAlerts until the next onResume.
 */
package com.mivovik.activities.fragments.map;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.enums.ViewMode;
import com.mivovik.models.RouteInfos;
import com.mivovik.models.SmartDriver;
import com.mivovik.models.alerts.Alert;
import com.mivovik.models.alerts.RealTimeAlert;
import com.mivovik.models.map.IconOverlayList;
import com.mivovik.models.map.MyOverlay;
import com.mivovik.utils.PersistentDataUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyMapActivity extends MapActivity implements OnOverlayTapListener {

    /**
     * Zoom used whenever the map is locked: in onResume and when no zoom was saved.
     */
    private static final int LOCK_ZOOM_LEVEL = 19;
    /**
     * Bundle keys are prefixed with the class name so they stay apart from other entries in the
     * saved state.
     */
    private static final String LOCKED_KEY = MyMapActivity.class.getSimpleName() + ".lockedKey";
    private static final String LIVE_ON_KEY = MyMapActivity.class.getSimpleName() + ".liveOnKey";
    private static final String SD_COUNT_KEY = MyMapActivity.class.getSimpleName() + ".sdCountKey";
    private static final String ALERTS_COUNT_KEY = MyMapActivity.class.getSimpleName() + ".alertsCountKey";
    private static final String MAP_CENTER_LAT_KEY = MyMapActivity.class.getSimpleName() + ".mapCenterLatKey";
    private static final String MAP_CENTER_LNG_KEY = MyMapActivity.class.getSimpleName() + ".mapCenterLngKey";
    private static final String MY_LOC_LAT_KEY = MyMapActivity.class.getSimpleName() + ".myLocLatKey";
    private static final String MY_LOC_LNG_KEY = MyMapActivity.class.getSimpleName() + ".myLocLngKey";
    private static final String MAP_ZOOM_KEY = MyMapActivity.class.getSimpleName() + ".mapKey";
    private static final String ALERTS_KEY = MyMapActivity.class.getSimpleName() + ".alertsKey";

    private MyOverlay mMyOverlay;
    /**
     * Held weakly and cleared in onDestroy, so callers fetch the MapView through get() and most of
     * them check it for null.
     */
    private WeakReference<MapView> mRootViewReference;
    private IconOverlayList mIconOverlayList;
    /**
     * Locked by default; initializeOverlays passes this starting value to MyOverlay.
     */
    private boolean mLocked = true;
    private boolean mLiveOn = true;
    /**
     * -1 means unknown. mSDCount and mSDQuality start at 0, but assignViews shows all three as
     * unknown.
     */
    private int mSDCount, mAlertsCount = -1, mSDQuality;
    private ImageView mSDQualityImageView;
    private TextView mSDCountTextView;
    private TextView mAlertsCountTextView;
    private ImageButton mLockButton;
    /**
     * Alerts read back from the saved state, parked here until onResume adds them and sets this
     * back to null.
     */
    private List<Alert> mAlerts;

    /**
     * While locked, a one-finger release taps the icon overlay, and returning true swallows
     * one-finger events so the map cannot be panned. A two-finger touch unlocks and returns false
     * so the MapView can pinch-zoom. When unlocked, the listener returns false for every event.
     */
    private final View.OnTouchListener mMapTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (mLocked && event.getPointerCount() == 2) {
                setLocked(false);
            } else {
                if (mLocked && event.getPointerCount() == 1 && event.getAction() == MotionEvent.ACTION_UP) {
                    // Converts the touch pixel to a GeoPoint through the map's current projection.
                    final GeoPoint tappedPoint = mRootViewReference.get().getProjection().fromPixels((int) event.getX(), (int) event.getY());
                    mIconOverlayList.onTap(tappedPoint, (MapView) view);
                }
                // Example: locked with one pointer gives true and the event is consumed; unlocked
                // gives false and the MapView pans.
                return mLocked && event.getPointerCount() != 2;
            }
            return false;
        }
    };

    private final View.OnClickListener mLockButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setLocked(!mLocked);
            // Locking again closes any open popup and recenters on the last known location, if
            // there is one.
            if (mLocked) {
                mIconOverlayList.hidePopup();
                if (mMyOverlay.getMyLocation() != null && mRootViewReference.get() != null)
                    mRootViewReference.get().getController().setCenter(mMyOverlay.getMyLocation());
            }
        }
    };

    /** Check alerts to update alerts list and display */
    private WpBroadcastReceiver mAlertsUpdatedReceiver = new WpBroadcastReceiver("alertsUpdatedBroadcast") {
        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            final List<Alert> newAlerts = intent.getParcelableArrayListExtra("alertsUpdatedBroadcast.alertsData");
            final List<Alert> oldAlerts = mIconOverlayList.getAlerts();

            // The live counter changes only while live mode is on. It counts live alerts before
            // any preference filtering: three live and two mobile alerts give 3.
            if (mLiveOn) {
                int realTimeAlertsCount = 0;
                for (final Alert a : newAlerts) {
                    if (a.isLiveAlert()) {
                        realTimeAlertsCount++;
                    }
                }
                mAlertsCount = realTimeAlertsCount;
                updateAlertsCountView(mAlertsCount);
            }

            final List<Alert> alertsToAdd = new ArrayList<Alert>();
            final List<Alert> alertsToRemove = new ArrayList<Alert>();

            // An alert that is already shown stays in place. Only its declared date and
            // confirmations are refreshed, so its overlay is not added twice.
            for (final Alert newAlert : newAlerts) {
                boolean exist = false;
                for (final Alert a : oldAlerts) {
                    if (a.getIdentifier() == newAlert.getIdentifier()) {
                        // Update declaration date and confirmations if alert already exists
                        if (a instanceof RealTimeAlert) {
                            final RealTimeAlert oldRTA = (RealTimeAlert) a;
                            // The new alert with the same identifier is expected to be a
                            // RealTimeAlert as well.
                            final RealTimeAlert newRTA = (RealTimeAlert) newAlert;
                            oldRTA.setDeclaredAt(newRTA.getDeclaredAt());
                            oldRTA.setConfirmations(newRTA.getConfirmations());
                        }
                        exist = true;
                        break;
                    }
                }

                // An alert is kept if it is mobile with mobile activation on, live with live
                // activation on, or neither mobile nor live. Example: a live alert while live
                // activation is off is filtered out.
                final boolean filtered = !((newAlert.isMobileAlert() && PersistentDataUtils.getAlertMobileActivation(MyMapActivity.this))
                        || (newAlert.isLiveAlert() && PersistentDataUtils.getAlertLiveActivation(MyMapActivity.this))
                        || (!newAlert.isLiveAlert() && !newAlert.isMobileAlert()));

                if (!exist && !filtered) {
                    alertsToAdd.add(newAlert);
                }
            }

            // A shown alert is removed unless some new alert has its identifier and passes the
            // same activation rule. Alerts that vanished from the feed, and types switched off
            // since, are both dropped.
            for (final Alert oldAlert : oldAlerts) {
                boolean exist = false;
                for (final Alert a : newAlerts) {
                    if (a.getIdentifier() == oldAlert.getIdentifier()
                            && ((a.isMobileAlert() && PersistentDataUtils.getAlertMobileActivation(MyMapActivity.this))
                            || (a.isLiveAlert() && PersistentDataUtils.getAlertLiveActivation(MyMapActivity.this))
                            || (!a.isLiveAlert() && !a.isMobileAlert()))) {
                        exist = true;
                    } else {
                        exist = false;
                    }
                    if (exist) {
                        break;
                    }
                }

                if (!exist) {
                    alertsToRemove.add(oldAlert);
                }
            }

            // Both lists are built first, so the shown list is never changed while it is being
            // compared.
            addAlerts(alertsToAdd);
            removeAlerts(alertsToRemove);

            invalidate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());

        setContentView(R.layout.mode_map);

        // Must come before initializeOverlays, which reads the MapView from mRootViewReference and
        // builds nothing without it.
        assignViews();

        initializeOverlays();

        // Registered for the activity's whole life and unregistered in onDestroy.
        WikangoBroadcastHandler.registerReceiver(getApplicationContext(), mAlertsUpdatedReceiver);
    }

    @Override
    protected void onDestroy() {
        if (mRootViewReference != null) {
            // Clearing the reference and then nulling the field makes the null checks elsewhere
            // skip the MapView.
            mRootViewReference.clear();
        }
        mRootViewReference = null;
        WikangoBroadcastHandler.unregisterReceiver(getApplicationContext(), mAlertsUpdatedReceiver);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(LOCKED_KEY, mLocked);
        outState.putBoolean(LIVE_ON_KEY, mLiveOn);
        outState.putInt(SD_COUNT_KEY, mSDCount);
        outState.putInt(ALERTS_COUNT_KEY, mAlertsCount);
        final MapView root = mRootViewReference.get();
        if (root != null) {
            final GeoPoint mapCenter = root.getMapCenter();
            if (mapCenter != null) {
                outState.putInt(MAP_CENTER_LAT_KEY, mapCenter.getLatitudeE6());
                outState.putInt(MAP_CENTER_LNG_KEY, mapCenter.getLongitudeE6());
            }
            final GeoPoint myLoc = mMyOverlay.getMyLocation();
            // My location is saved only while locked. onRestoreInstanceState reads it after the
            // map center, so it wins and the map recenters on the user.
            if (myLoc != null && mLocked) {
                // Location is stored as E6 coordinates
                outState.putInt(MY_LOC_LAT_KEY, myLoc.getLatitudeE6());
                outState.putInt(MY_LOC_LNG_KEY, myLoc.getLongitudeE6());
            }
            if (mIconOverlayList != null) {
                outState.putParcelableArrayList(ALERTS_KEY, mIconOverlayList.getAlerts());
                // Any open popup is closed as the state is saved.
                mIconOverlayList.hidePopup();
            }

            // The zoom, center and alerts are saved only while the MapView is still reachable.
            outState.putInt(MAP_ZOOM_KEY, root.getZoomLevel());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ALERTS_KEY)) {
                // Not added here but in onResume, where the current activation preferences filter
                // them.
                mAlerts = savedInstanceState.getParcelableArrayList(ALERTS_KEY);
            }
            // getInt gives 0 for a missing key, and getBoolean gives false, so a missing
            // LOCKED_KEY unlocks the map.
            mSDCount = savedInstanceState.getInt(SD_COUNT_KEY);
            mAlertsCount = savedInstanceState.getInt(ALERTS_COUNT_KEY);

            // setLocked relies on mMyOverlay, which onCreate has already built.
            setLocked(savedInstanceState.getBoolean(LOCKED_KEY));
            setLiveOn(savedInstanceState.getBoolean(LIVE_ON_KEY));

            // The pair (0, 0) means nothing was saved, so a center of exactly 0,0 is not restored.
            int latE6 = 0;
            int lngE6 = 0;

            final MapView root = mRootViewReference.get();

            if (savedInstanceState.containsKey(MAP_CENTER_LAT_KEY) && savedInstanceState.containsKey(MAP_CENTER_LNG_KEY)) {
                latE6 = savedInstanceState.getInt(MAP_CENTER_LAT_KEY);
                lngE6 = savedInstanceState.getInt(MAP_CENTER_LNG_KEY);
            }
            if (savedInstanceState.containsKey(MY_LOC_LAT_KEY) && savedInstanceState.containsKey(MY_LOC_LNG_KEY)) {
                latE6 = savedInstanceState.getInt(MY_LOC_LAT_KEY);
                lngE6 = savedInstanceState.getInt(MY_LOC_LNG_KEY);
            }
            if ((latE6 != 0 || lngE6 != 0) && root != null) {
                root.getController().setCenter(new GeoPoint(latE6, lngE6));
            }

            if (mLocked && root != null) {
                if (savedInstanceState.containsKey(MAP_ZOOM_KEY)) {
                    // Zoom is only set while locked. onResume, which runs after this, sets
                    // LOCK_ZOOM_LEVEL again while locked.
                    root.getController().setZoom(savedInstanceState.getInt(MAP_ZOOM_KEY, LOCK_ZOOM_LEVEL));
                } else {
                    root.getController().setZoom(LOCK_ZOOM_LEVEL);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates run only between onResume and onPause.
        mMyOverlay.enableMyLocation();

        // Ensure that locked zoom level is respected
        final MapView root = mRootViewReference.get();
        if (mLocked && root != null) {
            root.getController().setZoom(LOCK_ZOOM_LEVEL);
        }

        // Add the alerts restored from the saved state
        if (mAlerts != null) {
            for (final Alert a : mAlerts) {
                // The same activation rule as the broadcast receiver, applied with the preferences
                // as they are now.
                if ((a.isMobileAlert() && PersistentDataUtils.getAlertMobileActivation(this))
                        || (a.isLiveAlert() && PersistentDataUtils.getAlertLiveActivation(this))
                        || (!a.isLiveAlert() && !a.isMobileAlert())) {
                    addAlerts(a);
                }
            }
            // Cleared so later resumes do not add the same alerts again.
            mAlerts = null;
        }

        // Drops shown alerts whose mobile or live type has been switched off. Alerts that are
        // neither mobile nor live are never removed here.
        updateAlertsDisplayed();

        invalidate();
    }

    private void updateAlertsDisplayed() {
        final List<Alert> alerts = mIconOverlayList.getAlerts();
        final List<Alert> alertsMustBeRemoved = new ArrayList<Alert>();
        for (Alert a : alerts) {
            boolean filtered = ((a.isMobileAlert() && !PersistentDataUtils.getAlertMobileActivation(this))
                    || (a.isLiveAlert() && !PersistentDataUtils.getAlertLiveActivation(this)));
            if (filtered) {
                alertsMustBeRemoved.add(a);
            }
        }
        if (!alertsMustBeRemoved.isEmpty()) {
            removeAlerts(alertsMustBeRemoved);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMyOverlay.disableMyLocation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When hosted inside another activity, key presses go to that parent instead of being
        // handled here.
        if (getParent() != null) {
            return getParent().onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void updateInfos(RouteInfos infos) {
        if (infos != null) {
            // In zone mode the count covers the whole zone and no quality is shown
            mSDCount = infos.getMode() == ViewMode.ZONE ? infos.getZoneSDCount() : infos.getRoadMySideSDCount() + infos.getRoadOtherSideSDCount();
            // In road mode the quality is the integer mean of both sides' ordinals; ordinals 1 and
            // 2 give (1 + 2) / 2 = 1.
            mSDQuality = infos.getMode() == ViewMode.ZONE ? -1 : (infos.getRoadMySideSDQuality().ordinal() + infos.getRoadOtherSideSDQuality().ordinal()) / 2;
        } else {
            // Null infos resets all three values, the alerts count included, so every counter
            // shows as unknown.
            mSDCount = -1;
            mAlertsCount = -1;
            mSDQuality = -1;
        }
        updateSDCountView(mSDCount);
        updateAlertsCountView(mAlertsCount);
        updateSDQualityView(mSDQuality);
    }

    public void setLiveOn(boolean liveOn) {
        mLiveOn = liveOn;
        // Captured before the reset. If the alerts count was already unknown on entry, its view is
        // left as it was.
        final boolean alertsCountUnknown = (mAlertsCount == -1);
        // Switching live mode off blanks every counter. Switching it on restores nothing; values
        // return with the next updateInfos or broadcast.
        if (!mLiveOn) {
            mSDCount = -1;
            mAlertsCount = -1;
            mSDQuality = -1;
        }
        if (!alertsCountUnknown) {
            updateAlertsCountView(mAlertsCount);
        }
        updateSDCountView(mSDCount);
        updateSDQualityView(mSDQuality);
    }

    private void addAlerts(Alert... alerts) {
        addAlerts(Arrays.asList(alerts));
    }

    private void addAlerts(List<Alert> alerts) {
        if (mIconOverlayList != null) {
            for (final Alert a : alerts) {
                // The trace overlay is added only when addOverlay returns true, so an alert that
                // is not newly added gets no second trace.
                if (mIconOverlayList.addOverlay(a)) {
                    addOverlays(a.getTraceOverlay(this));
                }
            }
        }
    }

    private void removeAlerts(Alert... alerts) {
        removeAlerts(Arrays.asList(alerts));
    }

    private void removeAlerts(List<Alert> alerts) {
        if (mIconOverlayList != null) {
            for (final Alert a : alerts) {
                // The trace is removed only when removeOverlay reports the alert was removed.
                if (mIconOverlayList.removeOverlay(a)) {
                    removeOverlays(a.getTraceOverlay(this));
                }
            }
        }
    }

    private void invalidate() {
        // Refreshes the icon overlay, then asks the MapView to redraw. postInvalidate may be
        // called from any thread.
        mIconOverlayList.refresh();

        if (mRootViewReference != null) {
            final MapView root = mRootViewReference.get();
            if (root != null) {
                root.postInvalidate();
            }
        }
    }

    private void initializeOverlays() {
        if (mRootViewReference != null) {
            final MapView root = mRootViewReference.get();
            // Without a MapView both overlays stay null, and later calls that use them fail.
            if (root != null) {
                mIconOverlayList = new IconOverlayList(this, root);
                mIconOverlayList.setOnTapListener(this);
                mMyOverlay = new MyOverlay(this, root, mLocked);

                addOverlays(mMyOverlay, mIconOverlayList);
            }
        }
    }

    private void addOverlays(Overlay... overlays) {
        if (mRootViewReference != null) {
            final MapView root = mRootViewReference.get();
            if (root != null) {
                final List<Overlay> mapOverlays = root.getOverlays();
                for (Overlay o : overlays) {
                    if (!mapOverlays.contains(o)) {
                        // Each overlay goes to the front of the list, and one already present is
                        // skipped. After initializeOverlays the list holds the icon list before
                        // the my-location overlay, and traces added later go before both.
                        mapOverlays.add(0, o);
                    }
                }
            }
        }
    }

    private void removeOverlays(Overlay... overlays) {
        if (mRootViewReference != null) {
            final MapView root = mRootViewReference.get();
            if (root != null) {
                final List<Overlay> mapOverlays = root.getOverlays();
                for (Overlay o : overlays) {
                    if (mapOverlays.contains(o)) {
                        mapOverlays.remove(o);
                    }
                }
            }
        }
    }

    private void setLocked(boolean lock) {
        mLocked = lock;
        // Tells the location overlay whether to keep moving the map to the user, and updates the
        // button icon to match.
        mMyOverlay.setMoveToLocation(mLocked);
        updateLockButton();
    }

    /**
     * Required by MapActivity; this map never shows a route.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void onOverlayTap(Alert alert) {
        // Tapping an alert icon releases the lock, so the map stops following the user's location.
        if (mLocked) {
            setLocked(false);
        }
    }

    public void setLockButton(ImageButton lockButton) {
        mLockButton = lockButton;
        // The caller owns the button; this activity only attaches its click handler and sets its
        // icon and tag.
        mLockButton.setOnClickListener(mLockButtonClickListener);
        updateLockButton();
    }

    private void assignViews() {
        mRootViewReference = new WeakReference<MapView>((MapView) findViewById(R.id.map));
        // The weak reference is read right after creation, while the view is still held by the
        // layout.
        mRootViewReference.get().setOnTouchListener(mMapTouchListener);

        mSDCountTextView = (TextView) findViewById(R.id.sd_count);
        mSDQualityImageView = (ImageView) findViewById(R.id.map_sd_quality);
        mAlertsCountTextView = (TextView) findViewById(R.id.alert_count);

        // All three counters start as unknown.
        updateSDCountView(-1);
        updateAlertsCountView(-1);
        updateSDQualityView(-1);
    }

    private void updateSDCountView(final int newSDCount) {
        if (mSDCountTextView != null) {
            mSDCountTextView.setText(newSDCount == -1 ? "--" : String.valueOf(newSDCount));
        }
    }

    private void updateAlertsCountView(final int newAlertsCount) {
        // runOnUiThread runs the update at once on the UI thread and posts it from any other
        // thread, so any caller can use this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String countText = (newAlertsCount != -1 ? String.valueOf(newAlertsCount) : "--");
                if (mAlertsCountTextView != null) {
                    mAlertsCountTextView.setText(countText);
                }
            }
        });
    }

    private void updateSDQualityView(int quality) {
        // The quality -1 for unknown is passed as it is to fromOrdinal.
        final SmartDriver.Quality currentQuality = SmartDriver.Quality.fromOrdinal(quality);

        if (mSDQualityImageView != null) {
            setQualityImage(currentQuality, mSDQualityImageView, true);
        }
    }

    private void updateLockButton() {
        if (mLockButton != null) {
            // Locked shows the "_off" pointer drawable. The tag stores the lock state as a Boolean
            // on the button.
            final int iconResId = mLocked ? R.drawable.mode_map_footer_pointer_off : R.drawable.mode_map_footer_pointer;
            mLockButton.setImageResource(iconResId);
            mLockButton.setTag(mLocked);
        }
    }

    protected void setOrientationedBackground(View v, int portraitBgId, int landscapeBgId) {
        v.setBackgroundResource(isPortrait() ? portraitBgId : landscapeBgId);
    }

    protected boolean isPortrait() {
        // Reads the current configuration each call, so the answer follows rotation.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected void setQualityImage(final SmartDriver.Quality quality, ImageView imageView, boolean mySide) {
        final int qualityResId = SmartDriver.Quality.getResourceId(quality, mySide);
        // A resource id of 0 means no image exists for this quality. The view is then set to GONE
        // and takes no space.
        if (qualityResId != 0) {
            imageView.setImageResource(qualityResId);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
}
