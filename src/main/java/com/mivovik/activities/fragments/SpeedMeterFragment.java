/*
 * Shows the latest speed as a whole number in the user's chosen unit, with a unit label, and
 * switches to a red background when a known max speed is below the latest speed. Two broadcast
 * receivers store incoming Speed values in fields and call updateViews. The receivers are
 * registered in onCreateView and unregistered in onDestroyView. updateViews also runs from
 * onActivityCreated and onResume, and it draws nothing until the fragment is resumed and attached
 * and has both a latest speed and a unit. Values that arrive earlier are kept and drawn later. The
 * latest speed, max speed and unit survive recreation through the saved-instance Bundle.
 */
package com.mivovik.activities.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.models.Speed;

import java.lang.ref.WeakReference;

/**
 * This class is the central speedometer. Current speed is shown and updated by
 * WpBroadcastReceiver. The background turns red when the max speed is exceeded.
 */
public class SpeedMeterFragment extends BaseFragment {
    public final static String TAG = SpeedMeterFragment.class.getSimpleName() + ".tag";
    private final static String LATEST_SPEED_KEY = SpeedMeterFragment.class.getSimpleName() + ".latestSpeedKey";
    private final static String MAX_SPEED_KEY = SpeedMeterFragment.class.getSimpleName() + ".maxSpeedKey";
    private static final String USER_UNIT_KEY = SpeedMeterFragment.class.getSimpleName() + ".userUnitKey";
    
    /**
     * Measured in km/h even when another unit is displayed, so the cut-off point is the same for
     * every unit.
     */
    private static final int MIN_SPEED_KMH_TO_BE_DISPLAYED = 14;
    
    /**
     * Weakly held, so updateViews reads it each time and skips the background change once it has
     * been cleared.
     */
    private WeakReference<View> mRootViewReference;
    private TextView mValueTextView;
    private TextView mValueUnitTextView;
    
    private Speed mLatestSpeed;
    private Speed mMaxSpeed;
    // Keeps the max speed up to date and refreshes the views
    private WpBroadcastReceiver mMaxSpeedReceiver = new WpBroadcastReceiver("maxSpeedChangedBroadcast") {
        @Override
        public void onBroadcastReceived(final Context context, Intent intent) {
            mMaxSpeed = intent.getParcelableExtra("maxSpeedChangedBroadcast.speedData");
            updateViews();
        }
    };

    // The intention of this broadcast is to keep the speedometer up to date
    private WpBroadcastReceiver mSpeedReceiver = new WpBroadcastReceiver("speedChangedBroadcast") {
        @Override
        public void onBroadcastReceived(final Context context, Intent intent) {
            mLatestSpeed = intent.getParcelableExtra("speedChangedBroadcast.speedData");
            updateViews();
        }
    };
    
    /**
     * Set from outside through setUserUnit or restored from the Bundle; while it is null,
     * updateViews leaves the views untouched.
     */
    private Speed.Unit mUserUnit;

    public void setUserUnit(Speed.Unit userUnit) {
        mUserUnit = userUnit;
    }

    /**
     * Handles the lifecycle for inner temporary data saving
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Null on first creation, so the fields keep whatever the receivers or setUserUnit already
        // stored.
        if (savedInstanceState != null) {
            mLatestSpeed = savedInstanceState.getParcelable(LATEST_SPEED_KEY);
            mMaxSpeed = savedInstanceState.getParcelable(MAX_SPEED_KEY);
            mUserUnit = (Speed.Unit) savedInstanceState.getSerializable(USER_UNIT_KEY);
        }

        /* register receiver for broadcast messages */
        WikangoBroadcastHandler.registerReceiver(getActivity(), mMaxSpeedReceiver);
        // Each receiver lives exactly as long as this view, because onDestroyView unregisters both
        // of them.
        WikangoBroadcastHandler.registerReceiver(getActivity(), mSpeedReceiver);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This call only draws if the fragment is already resumed, because updateViews checks
        // isResumed; onResume repeats the call so the first real drawing happens there.
        updateViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null speed is stored as null and restored as null, which keeps updateViews from
        // drawing.
        outState.putParcelable(LATEST_SPEED_KEY, mLatestSpeed);
        outState.putParcelable(MAX_SPEED_KEY, mMaxSpeed);
        outState.putSerializable(USER_UNIT_KEY, mUserUnit);

    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    @Override
    public void onDestroyView() {
        // Unregistering first means no broadcast reaches updateViews while the drawables are being
        // unbound.
        WikangoBroadcastHandler.unregisterReceiver(getActivity(), mMaxSpeedReceiver);
        WikangoBroadcastHandler.unregisterReceiver(getActivity(), mSpeedReceiver);        
        unbindDrawables(getView());        
        super.onDestroyView();
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        // The text views are looked up right after inflation; updateViews writes to them directly,
        // without a null check.
        mRootViewReference = new WeakReference<View>(inflater.inflate(R.layout.speedmeter, container, false));
        mValueTextView = (TextView) mRootViewReference.get().findViewById(R.id.value);
        mValueUnitTextView = (TextView) mRootViewReference.get().findViewById(R.id.unit);
        return mRootViewReference.get();
    }

    @Override
    protected void deflateView() {
        // Clears the weak reference and both text views, so the views can be collected once the
        // fragment lets go of them.
        unbindDrawables(getView());
        if (mRootViewReference != null)
            mRootViewReference.clear();
        mRootViewReference = null;
        mValueTextView = null;
        mValueUnitTextView = null;
    }

    private void updateViews() {
        if (isResumed() && getActivity() != null && mLatestSpeed != null && mUserUnit != null) {
            double value = mLatestSpeed.valueForUnit(mUserUnit);

            // speeds below MIN_SPEED_KMH_TO_BE_DISPLAYED are shown as "--"
            int intValue = (int) value;
            // The threshold is compared with the truncated value in km/h; for example 13.9 km/h
            // becomes 13 and shows "--", while 14.0 km/h shows "14", or "8" in mph.
            mValueTextView.setText((int) mLatestSpeed.valueForUnit(Speed.Unit.KMH) < MIN_SPEED_KMH_TO_BE_DISPLAYED ? "--" : String.valueOf(intValue));
            
            // The label is picked by enum ordinal, so the entries in speedunit_entries_pref must
            // follow the declaration order of Speed.Unit.
            mValueUnitTextView.setText(getResources().getStringArray(R.array.speedunit_entries_pref)[mUserUnit.ordinal()]);
            
            // change bg image when user-defined speed limit is exceeded/set again
            boolean hasExceededSpeedLimit = mMaxSpeed != null && mMaxSpeed.compareTo(mLatestSpeed) == -1;
            View v = mRootViewReference.get();
            if (v != null) {
                // hasExceededSpeedLimit is true only when a max speed exists and compareTo returns
                // -1, meaning the max is below the latest speed; a null max keeps the normal
                // background.
                v.setBackgroundResource(!hasExceededSpeedLimit ?  R.drawable.footer_speedmeter_bg : R.drawable.footer_speedmeter_bg_red);
            }
        }
    }
}
