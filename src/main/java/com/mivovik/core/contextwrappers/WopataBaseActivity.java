/*
 * Extends RoboActivity with a static teardown helper that walks a view tree, dropping each
 * background drawable and emptying each group.
 */
package com.mivovik.core.contextwrappers;

import android.view.View;
import android.view.ViewGroup;

import roboguice.activity.RoboActivity;

/**
 * Base of the plain (non-map, non-fragment) screens.
 */
public class WopataBaseActivity extends RoboActivity {

    /**
     * Detaches the backgrounds of a view tree so their drawables no longer hold the views. Depth
     * first: children are unbound before their parent removes them. Fragments use it too.
     */
    public static void unbindDrawables(View view) {
        if (view != null && view.getBackground() != null) {
            // The callback is cleared before the background is detached, so the drawable no longer
            // refers back to this view.
            view.getBackground().setCallback(null);
            view.setBackgroundDrawable(null);
        }
        if (view != null && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
