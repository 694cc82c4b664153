/*
 * Builds one-second TranslateAnimations whose offsets are multiples of the animated view's own
 * size, for sliding a view vertically out or in, or horizontally in from or out to the left.
 */
package com.mivovik.utils;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;

public class AnimUtils {

	/**
	 * Moves the view from its place to two of its own heights downward; a listener is attached
	 * only when one is given.
	 */
	public static Animation verticalOutTranslation(AnimationListener animationListener) {
		Animation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 2.0f);
		animation.setDuration(1000L);
		if (animationListener != null) {
			animation.setAnimationListener(animationListener);
		}
		return animation;
	}

	/**
	 * Mirrors the out animation: it starts two heights below and ends at the view's laid-out
	 * position.
	 */
	public static Animation verticalInTranslation(AnimationListener animationListener) {
		Animation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 2.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(1000L);
		if (animationListener != null) {
			animation.setAnimationListener(animationListener);
		}
		return animation;
	}

	/**
	 * When inOrOut is true the view slides in from two widths to the left to its resting place;
	 * when false the same path runs backwards.
	 */
	public static Animation horizontalFromLeftTranslationGeneric(AnimationListener animationListener, boolean inOrOut) {
		float startTranslation = -2.0f;
		float endTranslation = 0.0f;
		if (!inOrOut) {
			startTranslation = 0.0f;
			endTranslation = -2.0f;
		}
		Animation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, startTranslation,
				TranslateAnimation.RELATIVE_TO_SELF, endTranslation,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(1000L);
		if (animationListener != null) {
			animation.setAnimationListener(animationListener);
		}
		return animation;
	}

}
