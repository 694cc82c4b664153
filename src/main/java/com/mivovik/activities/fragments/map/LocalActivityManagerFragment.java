/*
 * Forwards each fragment lifecycle callback to the matching dispatch method of the
 * LocalActivityManager the fragment owns. The manager's own saved state is nested in the
 * fragment's bundle under KEY_STATE_BUNDLE, so hosted activities come back after a restore.
 * Subclasses reach the manager through getLocalActivityManager once onCreate has run.
 */
package com.mivovik.activities.fragments.map;

import android.app.LocalActivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A support fragment that can host activities (for example in a TabHost) through its own
 * LocalActivityManager, driven by the fragment's lifecycle.
 */
public class LocalActivityManagerFragment extends Fragment {

    private static final String KEY_STATE_BUNDLE = "LocalActivityManagerFragment.state";

    private LocalActivityManager mLocalActivityManager;

    /**
     * Null before onCreate.
     */
    protected LocalActivityManager getLocalActivityManager() {
        return mLocalActivityManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle state = null;
        if (savedInstanceState != null) {
            state = savedInstanceState.getBundle(KEY_STATE_BUNDLE);
        }
        // With true as the second argument, the manager keeps at most one hosted activity resumed
        // at a time.
        mLocalActivityManager = new LocalActivityManager(getActivity(), true);
        // dispatchCreate gets null on a first start and the nested bundle on a restore.
        mLocalActivityManager.dispatchCreate(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(KEY_STATE_BUNDLE, mLocalActivityManager.saveInstanceState());
    }

    @Override
    public void onResume() {
        super.onResume();
        mLocalActivityManager.dispatchResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hosted activities are finished with the fragment when it is removed or its activity ends.
        mLocalActivityManager.dispatchPause(isRemoving() || getActivity().isFinishing());
    }

    @Override
    public void onStop() {
        super.onStop();
        mLocalActivityManager.dispatchStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLocalActivityManager.dispatchDestroy(isRemoving() || getActivity().isFinishing());
    }
}
