/*
 * Base for components with a start and stop lifecycle that own broadcast receivers. start stores
 * the context, makes a fresh receiver list, calls the subclass's onStart so it can add receivers,
 * then registers all of them. stop waits for each receiver to finish, unregisters it, drops the
 * list, calls onStop and clears the context. Both methods are synchronized and check the running
 * flag, so a repeated call does nothing.
 */
package com.mivovik.core.managers;

import android.content.Context;
import android.os.Bundle;

import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public abstract class Manager {

    private Context mContext;

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    protected List<WpBroadcastReceiver> mReceivers;

    protected abstract void onStart(Bundle params);

    protected abstract void onStop();

    private boolean mIsRunning = false;

    public final synchronized void start(Bundle params, Context context) {
        if (!mIsRunning) {
            setContext(context);
            // The list exists only while the manager runs, so addReceiver and removeReceiver must
            // be called from onStart or while the manager is running.
            mReceivers = new ArrayList<WpBroadcastReceiver>();
            onStart(params);
            // Registration comes after onStart so that receivers added there are included.
            registerReceivers();
            mIsRunning = true;
        }
    }

    public final synchronized void stop() {
        if (mIsRunning) {
            unregisterReceivers();
            mReceivers.clear();
            mReceivers = null;
            onStop();
            mIsRunning = false;
            // The context is cleared last, after onStop, so subclasses can still call getContext
            // inside onStop.
            setContext(null);
        }
    }

    private void registerReceivers() {
        if (!mReceivers.isEmpty()) {
            for (WpBroadcastReceiver receiver : mReceivers)
                WikangoBroadcastHandler.registerReceiver(mContext, receiver);
        }
    }

    private void unregisterReceivers() {
        if (mReceivers != null && !mReceivers.isEmpty()) {
            for (WpBroadcastReceiver receiver : mReceivers) {
                // Polls every 5 ms until the receiver is no longer running, so it is not
                // unregistered while handling a broadcast; an interruption is ignored and polling
                // goes on.
                while (receiver.isRunning()) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                    }
                }
                WikangoBroadcastHandler.unregisterReceiver(mContext, receiver);
            }
        }
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void addReceiver(WpBroadcastReceiver receiver) {
        // A receiver already in the list, compared with equals, is not added a second time.
        if (!mReceivers.contains(receiver))
            mReceivers.add(receiver);
    }

    public void removeReceiver(WpBroadcastReceiver receiver) {
        if (mReceivers.contains(receiver))
            mReceivers.remove(receiver);
    }

}
