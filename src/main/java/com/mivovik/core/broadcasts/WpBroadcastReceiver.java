/*
 * Base receiver that keeps the bare action names WpBroadcastHandler.registerReceiver turns into
 * filters, and marks when a subclass's handler is running.
 */
package com.mivovik.core.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class WpBroadcastReceiver extends BroadcastReceiver
{
	private List<String> mActions;
	private boolean mIsRunning = false;

	public WpBroadcastReceiver(String action)
	{
		mActions = new ArrayList<String>();
		mActions.add(action);
	}

	/**
	 * The List and varargs constructors copy their input, so later add and remove calls leave the
	 * caller's list untouched.
	 */
	public WpBroadcastReceiver(List<String> actions)
	{
		mActions = new ArrayList<String>(actions);
	}

	public WpBroadcastReceiver(String... actions)
	{
		mActions = new ArrayList<String>(actions.length);
		mActions.addAll(Arrays.asList(actions));
	}

	/**
	 * Final, so subclasses handle broadcasts in onBroadcastReceived; isRunning is true only for
	 * that call and stays true if it throws.
	 */
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		mIsRunning = true;
		onBroadcastReceived(context, intent);
		mIsRunning = false;
	}

	public boolean isRunning()
	{
		return mIsRunning;
	}

	public abstract void onBroadcastReceived(Context context, Intent intent);

	/**
	 * Filters are built from this list when the receiver is registered, so editing it afterwards
	 * does not change what an already registered receiver gets.
	 */
	public List<String> getActions()
	{
		return mActions;
	}

	/**
	 * Unlike the constructors, this keeps the given list itself, so later changes through either
	 * reference are shared.
	 */
	public void setActions(List<String> actions)
	{
		this.mActions = actions;
	}

	public void addAction(String action)
	{
		if (!mActions.contains(action))
		{
			mActions.add(action);
		}
	}

	public void addActions(List<String> actions)
	{
		for (String action : actions)
		{
			addAction(action);
		}
	}

	public void removeAction(String action)
	{
		if (mActions.contains(action))
		{
			mActions.remove(action);
		}
	}

	public void removeActions(List<String> actions)
	{
		for (String action : actions)
		{
			removeAction(action);
		}
	}
}
