/*
 * Builds four 300 ms horizontal slide animations for swapping views, each moving by exactly one
 * parent width along X with no vertical motion and an accelerating pace. Every call returns a new
 * Animation, so one instance is never shared between views. inFromLeft and outToRight move in the
 * same direction, as do inFromRight and outToLeft, so each pair can run together to slide one view
 * in while the other leaves.
 */
package com.mivovik.utils;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SwipeAnimations {
    // animation duration in milliseconds
    private static final int DURATION = 300;

    public static Animation inFromLeft() {
        // X goes from -1.0, one parent width to the left and fully off screen, to 0, the view's
        // own place.
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
        );
        // Starts slowly and speeds up, so the view is moving fastest when it stops.
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        inFromLeft.setDuration(DURATION);
        return inFromLeft;
    }
    public static Animation outToRight() {
        // Ends at 1.0 parent width, fully past the right edge.
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
        );
        outtoRight.setInterpolator(new AccelerateInterpolator());
        outtoRight.setDuration(DURATION);
        return outtoRight;
    }
    public static Animation inFromRight() {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromRight.setInterpolator(new AccelerateInterpolator());
        inFromRight.setDuration(DURATION);
        return inFromRight;
    }
    public static Animation outToLeft() {
        // Ends at -1.0 parent width, fully past the left edge.
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
        );
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        outtoLeft.setDuration(DURATION);
        return outtoLeft;
    }
}
