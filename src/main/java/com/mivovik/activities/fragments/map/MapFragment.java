/*
 * Hosts the map activity inside a fragment by embedding it as the single tab of a TabHost driven
 * by the local activity manager. It then forwards route infos, live mode and the lock button to
 * whatever activity that manager reports as current. Forwarded calls are dropped while no activity
 * exists. The lock button alone is kept, applied again in onResume and released in onDestroyView.
 */
package com.mivovik.activities.fragments.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabHost;

import com.mivovik.R;
import com.mivovik.models.RouteInfos;
import com.mivovik.utils.DebugUtils;

public class MapFragment extends LocalActivityManagerFragment {

    public static final String TAG = MapFragment.class.getSimpleName() + ".tag";
    private ImageButton mLockButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.map_fragment, container, false);
        final TabHost tabHost = (TabHost) v.findViewById(android.R.id.tabhost);
        // A TabHost whose tab content is an Intent needs setup with a LocalActivityManager first;
        // addTab throws an IllegalStateException without it.
        tabHost.setup(getLocalActivityManager());
        final Intent contentIntent = new Intent(getActivity(), MyMapActivity.class);
        final TabHost.TabSpec tab = tabHost.newTabSpec("map").setIndicator("map").setContent(contentIntent);
        tabHost.addTab(tab);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        final MyMapActivity activity = getMapActivity();

        // Applying the kept button again lets an activity that started after the first
        // setLockButton call pick it up.
        if (mLockButton != null && activity != null) {
            setLockButton(mLockButton);
        }

        DebugUtils.log("MapFragment", "onResume(activity:" + getMapActivity() + ")");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLockButton = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void updateInfos(RouteInfos infos) {
        final MyMapActivity activity = getMapActivity();
        if (activity != null) {
            activity.updateInfos(infos);
        }
    }

    public void setLiveOn(boolean liveOn) {
        final MyMapActivity activity = getMapActivity();
        if (activity != null) {
            activity.setLiveOn(liveOn);
        }
    }

    public void setLockButton(ImageButton lockButton) {
        // Stored before any activity is looked up, so onResume can hand it over later if no
        // activity exists yet.
        mLockButton = lockButton;

        if (getLocalActivityManager() != null) {
            final MyMapActivity activity = getMapActivity();
            if (activity != null) {
                activity.setLockButton(lockButton);
            }
        }
    }

    private MyMapActivity getMapActivity() {
        // Returns null until the tab has started its activity; the cast expects the current
        // activity to be MyMapActivity.
        return (MyMapActivity) getLocalActivityManager().getCurrentActivity();
    }
}
