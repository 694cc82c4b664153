/*
 * Base for route-screen fragments. It holds the latest RouteInfos and the user's speed unit and
 * asks the subclass to redraw through updateViews on resume and whenever either value changes. The
 * unit is saved in the instance state and restored from it, while the route data is not saved and
 * must be supplied again through setInfos.
 */
package com.mivovik.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivovik.models.RouteInfos;
import com.mivovik.models.Speed;

public abstract class RouteFragment extends BaseFragment {
	
	// constants --------------------------------------------------------------
	
	// keys ---------------------
	private static final String USER_UNIT_KEY = "userUnitKey";
	// --------------------------
	
	// variables --------------------------------------------------------------
	private RouteInfos mRouteInfos;
	/**
	 * Defaults to km/h when no unit has been set or restored.
	 */
	private Speed.Unit mUserUnit = Speed.Unit.KMH;
	// ------------------------------------------------------------------------
	
	// lifecycle --------------------------------------------------------------
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		if (savedInstanceState!=null)
		{
			// This is restored before calling super, so the subclass already sees the saved unit
			// when it first draws.
			mUserUnit = (Speed.Unit)savedInstanceState.getSerializable(USER_UNIT_KEY);
		}
		return super.onCreateView(inflater, container, savedInstanceState);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateViews();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(USER_UNIT_KEY, mUserUnit);
	}
	// ------------------------------------------------------------------------
	
	// accessors --------------------------------------------------------------
	public RouteInfos getRouteInfos() {
		return mRouteInfos;
	}
	
	/**
	 * The views are redrawn only while the fragment is visible. Otherwise the data is stored and
	 * drawn by updateViews on the next resume.
	 */
	public void setInfos(final RouteInfos routeInfos) {
		mRouteInfos = routeInfos;
		if (isVisible()) {
			updateViews();
		}
	}
	
	protected Speed.Unit getUserUnit() {
		return mUserUnit;
	}
	
	/**
	 * This redraws right away even when the fragment is not visible, so updateViews must cope with
	 * missing views and a missing activity.
	 */
	public void setUserUnit(final Speed.Unit userUnit) {
		mUserUnit = userUnit;
		updateViews();
	}
	// ------------------------------------------------------------------------
	
	// abstract methods -------------------------------------------------------
	abstract protected void updateViews();
	// ------------------------------------------------------------------------
}
