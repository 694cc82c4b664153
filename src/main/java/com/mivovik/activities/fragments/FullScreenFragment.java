/*
 * Shows the current road alert as a full-screen or minimized overlay, and runs its visual changes
 * through a static queue of AlertAnimation steps. The AlertDetectionListener callbacks turn
 * detected, updated and vanished alerts into queued Hide, Update and Show steps. start() begins
 * draining the queue, and play() polls one step at a time, with onAnimationEnd pulling the next.
 * Update steps have no view animation and run synchronously, refreshing the title, icon,
 * background, stars, declarer, speed limit and distance progress from the alert. The fragment
 * hides itself when its view is created and becomes visible only when a Show step starts; a click
 * toggles the static minimized mode through a hide that re-queues the same alert. Pausing, saving
 * state or detaching stops the drain, and resuming restarts it with whatever is still queued.
 */
package com.mivovik.activities.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.models.Distance;
import com.mivovik.models.SmartDriver;
import com.mivovik.models.Speed;
import com.mivovik.models.alerts.Alert;
import com.mivovik.models.alerts.RealTimeAlert;
import com.mivovik.models.alerts.StaticAlert;
import com.mivovik.utils.AnimUtils;
import com.mivovik.utils.DebugUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class FullScreenFragment extends BaseFragment implements Animation.AnimationListener, AlertDetectionListener
{
    public static final String  TAG                 = FullScreenFragment.class.getSimpleName() + ".tag";
    /**
     * The root view is held weakly, while the child views found in inflateView are held strongly
     * until deflateView nulls them.
     */
    private WeakReference<View> mRootViewReference;
    /**
     * Drives both the speed-limit unit and the distance display: KMH gives meters, any other unit
     * gives feet. It stays KMH until setUserUnit is called.
     */
    private Speed.Unit          mUserUnit = Speed.Unit.KMH;

    private ImageView           mIconImageView;
    private ImageView           mDeclaredByImageView;
    private ImageView           mStarOne;
    private ImageView           mStarTwo;
    private ImageView           mStarThree;
    private ImageView           mMinimizeIconImageView;
    
    private TextView            mTitleTextView;
    private TextView            mDeclaredByTextView;
    private TextView            mDeclaredAtTextView;
    private TextView            mConfirmationTextView;
    private TextView            mSpeedLimitTextView;
    private TextView            mDistanceTextView;
    private TextView            mDistanceUnitTextView;
    private TextView            mDeclaredAtUnitTextView;

    /**
     * Static, so the full-or-minimized choice is shared by every instance and outlives a recreated
     * fragment; the click listener toggles it and onAlertDisappeared resets it to full.
     */
    private static boolean      sMinimized = false;
    /**
     * Together with mLastAlertType, records what the icon was last set for, so updateViews reloads
     * the icon image only when the alert type or the mode changed.
     */
    private boolean             mLastMinimizeMode;
    /**
     * Set in onPause and cleared in onResume; while set, play() stops polling and leaves the
     * remaining steps queued.
     */
    private boolean             mShouldStop;

    private View                mRTALayout;
    private View                mSpeedLimitLayout;
    private View                mStarsLayout;
    private View                mFooter;
    private View                mBackgroundView;
    private View                mMinimizeView;
    private View                mFullView;

    private ProgressBar         mProgressBarBlue;
    private ProgressBar         mCurrentProgressBar;
    private ProgressBar         mProgressBarOrange;
    private ProgressBar         mProgressBarRed;
    
    private int                 mLastAlertType;
    /**
     * Null at first, so the first alert always runs the visibility pass in setProgressBar;
     * mLastAlertColor likewise forces the first background.
     */
    private Alert.Color         mProgressBarColor;
    private Alert.Color         mLastAlertColor;
    /**
     * Distance at which the current alert was first shown, used as the 100 % baseline by
     * updateProgress. The first UpdateAnimation after mCurrentAlert became null sets it, and a
     * dismissing HideAnimation clears it.
     */
    private Distance            mFirstDistance;
    /**
     * Latest distance applied by an UpdateAnimation, carried by the mode-switch HideAnimation so
     * the alert is redrawn at its last position.
     */
    private Distance            mLastDistance;

    /**
     * Static, so the instance methods and clear() share it. Its animations act on the fragment
     * that queued them, so deflateView clears it when that fragment's view goes.
     */
    private static LinkedList<AlertAnimation>  sAnimations = new LinkedList<AlertAnimation>();
    /**
     * True from start() until play() finds nothing it may run. While it is true, start() does
     * nothing, because the running step's end callback calls play() again and picks up anything
     * queued meanwhile.
     */
    private boolean                            mStarted = false;
    /**
     * The step polled most recently; the fragment's own animation callbacks forward to it.
     */
    private AlertAnimation                     mCurrentAnimation = null;
    /**
     * Alert currently displayed; null means none is on screen, which makes the next
     * UpdateAnimation adopt its own alert and distance as a new baseline.
     */
    private Alert                              mCurrentAlert;
    
    
    /**
     * Empties the shared queue without needing an instance; the step held in mCurrentAnimation is
     * not touched.
     */
    public static void clear() {
        if (sAnimations != null) {
            sAnimations.clear();
        }
    }
    
    /**
     * Scans the queue backwards from its tail and returns the newest Show or Hide step, or null
     * when the queue holds neither, for example only Update steps. The class test is exact, so a
     * subclass of either would not count.
     */
    private AlertAnimation getLastShowOrHideAnimation()
    {
        AlertAnimation animation = null;
        int animationsCount = sAnimations.size();
        
        int i = animationsCount - 1;
        if (i >= 0) {
            do {
                animation = sAnimations.get(i);
                i--;
            } while (animation.getClass() != ShowAnimation.class &&
                      animation.getClass() != HideAnimation.class &&
                      i >= 0);
            
            // Reached when the loop stopped because it passed the head; the head itself may be an
            // Update step, which must not be returned.
            if (animation.getClass() != ShowAnimation.class &&
                animation.getClass() != HideAnimation.class)
            {
                animation = null;
            }
        }
        return animation;
    }
    
    private AlertAnimation getLastAnimation()
    {
        AlertAnimation animation = null;
        if (sAnimations.size() > 0) {animation = sAnimations.getLast();}
        return animation;
    }
    
    private boolean currentIsA(Class<? extends AlertAnimation> animationClass)
    {
        return animIsA(mCurrentAnimation, animationClass);
    }
    
    private boolean animIsA(AlertAnimation animation, Class<? extends AlertAnimation> animationClass)
    {
        return animation != null && animation.getClass() == animationClass;
    }

    /**
     * Predicts whether the fragment will be hidden once every queued step has run, so callers know
     * whether a hide or a show is still needed. The newest queued Show or Hide decides. With none
     * queued, the current visibility decides, adjusted by a Show or Hide that is playing now.
     * Example: visible now, queue empty and a Hide playing gives true. While the fragment is not
     * added the answer is true.
     */
    private boolean willBeHiddenAfterLastAnimation()
    {
        boolean result = true;
        if (isAdded()) {
            boolean wasHidden = this.isHidden();
            if (sAnimations.isEmpty()) {
                result = (wasHidden && !currentIsA(ShowAnimation.class)) ||
                         (!wasHidden && currentIsA(HideAnimation.class));
            } else {
                AlertAnimation animation = getLastShowOrHideAnimation();
                if (animation == null) {
                    if (wasHidden) {
                        result = !currentIsA(ShowAnimation.class);
                    } else {
                        result = currentIsA(HideAnimation.class);
                    }
                } else {
                    result = animIsA(animation, HideAnimation.class);
                }
            }
        }
        return result;
    }
    
    /**
     * Appends at the tail, and play() polls from the head, so steps run first in, first out.
     */
    private void addAnimation(AlertAnimation animation) {
        sAnimations.offer(animation);
    }
    
    public void clearAnimations() {
        sAnimations.clear();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Schedules a hide of this fragment at creation, so nothing is visible until a
        // ShowAnimation commits a show in its start callback.
        this.getFragmentManager().beginTransaction().hide(this).commit();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        // Dropping the current step makes its later end callback skip that step's own
        // onAnimationEnd, and resetting mStarted lets the next start() drain the queue again.
        mCurrentAnimation = null;
        mCurrentAlert = null;
        mStarted = false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The pause flag is cleared before start() so play() may poll; steps queued while paused
        // are played now.
        mShouldStop = false;
        start();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Only sets a flag. An animation already running ends normally, and the play() in its
        // callback then stops and resets mStarted.
        mShouldStop = true;
    }

    public void setUserUnit(Speed.Unit unit)
    {
        mUserUnit = unit;
    }

    /**
     * True only while an alert is displayed and that alert reports itself as live.
     */
    public boolean isInLive()
    {
        return mCurrentAlert != null && mCurrentAlert.isLiveAlert();
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container)
    {
        // The inflated root is referenced only weakly here; the caller holds it through the return
        // value.
        mRootViewReference = new WeakReference<View>(inflater.inflate(R.layout.fullscreen, container, false));
        mMinimizeView = mRootViewReference.get().findViewById(R.id.minimize_fs_alert_layout);
        mFullView = mRootViewReference.get().findViewById(R.id.full_fs_layout);
        mBackgroundView = mRootViewReference.get().findViewById(R.id.content_bg);
        mFooter = mRootViewReference.get().findViewById(R.id.footer);
        
        mTitleTextView = (TextView) mRootViewReference.get().findViewById(R.id.title);
        
        mIconImageView = (ImageView) mRootViewReference.get().findViewById(R.id.icon);
        mMinimizeIconImageView = (ImageView) mRootViewReference.get().findViewById(R.id.minimize_fs_alert_img);
        mDeclaredByTextView = (TextView) mRootViewReference.get().findViewById(R.id.declared_by);
        mDeclaredByImageView = (ImageView) mRootViewReference.get().findViewById(R.id.declarer_quality);
        
        mStarsLayout = mRootViewReference.get().findViewById(R.id.stars_layout);
        mStarOne = (ImageView) mStarsLayout.findViewById(R.id.star_1);
        mStarTwo = (ImageView) mStarsLayout.findViewById(R.id.star_2);
        mStarThree = (ImageView) mStarsLayout.findViewById(R.id.star_3);
        
        mRTALayout = mRootViewReference.get().findViewById(R.id.rta_infos_layout);
        mDeclaredAtTextView = (TextView) mRTALayout.findViewById(R.id.declared_at);
        mDeclaredAtUnitTextView = (TextView) mRTALayout.findViewById(R.id.declared_at_unit);
        mConfirmationTextView = (TextView) mRTALayout.findViewById(R.id.confirm);
        
        mSpeedLimitLayout = mRootViewReference.get().findViewById(R.id.speed_limit);
        mSpeedLimitTextView = (TextView) mRootViewReference.get().findViewById(R.id.speed_limit_content);
        
        View progressBarLayout = mRootViewReference.get().findViewById(R.id.progress_bar);
        mProgressBarBlue = ((ProgressBar)progressBarLayout.findViewById(R.id.pb_blue));
        mProgressBarRed = ((ProgressBar)progressBarLayout.findViewById(R.id.pb_red));
        mProgressBarOrange = ((ProgressBar)progressBarLayout.findViewById(R.id.pb_orange));
        // Orange is the default, matching the default branch of setProgressBar, until an alert of
        // another color arrives.
        mCurrentProgressBar = mProgressBarOrange;
        
        mDistanceTextView = (TextView) progressBarLayout.findViewById(R.id.distance);
        mDistanceUnitTextView = (TextView) mRootViewReference.get().findViewById(R.id.distance_unit);

        // Both layouts share one listener, so a click on either one toggles the mode.
        mFullView.setOnClickListener(mChangeModeListener);
        mMinimizeView.setOnClickListener(mChangeModeListener);
        
        return mRootViewReference.get();
    }

    @Override
    protected void deflateView()
    {
        clearAnimations();
        unbindDrawables(this.getView());
        mBackgroundView = null;
        mFooter = null;

        mTitleTextView = null;
        
        mIconImageView = null;
        
        mDeclaredByTextView = null;
        mDeclaredByImageView = null;
        mStarsLayout = null;
        mStarOne = null;
        mStarTwo = null;
        mStarThree = null;
        mDeclaredAtTextView = null;
        mDeclaredAtUnitTextView = null;
        mConfirmationTextView = null;
        mSpeedLimitLayout = null;
        mSpeedLimitTextView = null;
        mCurrentProgressBar = null;
        mProgressBarBlue = null;
        mProgressBarOrange = null;
        mProgressBarRed = null;
        mDistanceTextView = null;
        mDistanceUnitTextView = null;

        mFullView = null;
        mMinimizeView = null;
        if (mRootViewReference != null) {
            mRootViewReference.clear();
        }
        mRootViewReference = null;
    }

    /**
     * Applies one alert and distance to every part of the layout, and does nothing for a null
     * alert or when the fragment has no activity. Color-dependent parts and the icon are redone
     * only when their cached key changed, while texts, visibilities and progress are refreshed on
     * each call.
     */
    private void updateViews(Alert alert, Distance distance)
    {
        if (alert != null && getActivity() != null) {
            setBackgrounds(alert);
            setProgressBar(alert);
            // The title is looked up by the resource name the alert reports, as a string resource
            // in the app's package.
            int titleStringId = getResources().getIdentifier(alert.getResourceName(), "string", 
                                                             getActivity().getApplicationContext().getPackageName());
            mTitleTextView.setText(titleStringId);
            
            // Only the icon view of the current mode is set; after a mode change, the other view
            // gets its image on the next update.
            if (alert.getType() != mLastAlertType || sMinimized != mLastMinimizeMode) {
                int resId = Alert.getAlertImageResource(alert.getType());
                
                (sMinimized ? mMinimizeIconImageView : mIconImageView).setImageResource(resId);
                mLastMinimizeMode = sMinimized;
                mLastAlertType = alert.getType();
            }

            updateDeclaredByView(alert);
            updateStarViews(alert);
            updateRTAView(alert);
            updateSpeedLimitView(alert);
            updateProgress(distance);
        }
    }

    /**
     * One int carries either a color value or a drawable id, so the apply step must test
     * orientation the same way the switch does. The whole step is skipped while the color is
     * unchanged.
     */
    private void setBackgrounds(Alert alert)
    {
        Alert.Color newAlertColor = alert.getColor();
        if (newAlertColor != mLastAlertColor) {
            int backgroundResource = -1;
            switch (newAlertColor) {
                case Blue:
                    if (isPortrait()) {
                        backgroundResource = Color.argb(255, 0, 145, 213);
                    } else {
                        backgroundResource = R.drawable.fullscreen_blue;
                    }
                    break;
                case Red:
                    if (isPortrait()) {
                        backgroundResource = Color.argb(255, 236, 1, 1);
                    } else {
                        backgroundResource = R.drawable.fullscreen_red;
                    }
                    break;
                default: // Orange one
                    if (isPortrait()) {
                        backgroundResource = Color.argb(255, 248, 163, 2);
                    } else {
                        backgroundResource = R.drawable.fullscreen_orange;
                    }
                    break;
            }
            // Portrait uses a plain color, landscape a drawable
            if (isPortrait()) {
                mBackgroundView.setBackgroundColor(backgroundResource);
            } else {
                mBackgroundView.setBackgroundResource(backgroundResource);
            }
            mLastAlertColor = newAlertColor;
        }
    }

    /**
     * Leaves exactly one of the three bars visible, the one matching the alert color; any color
     * other than Blue or Red uses the orange bar.
     */
    private void setProgressBar(Alert alert)
    {
        if (mProgressBarColor != alert.getColor()) {
            mProgressBarColor = alert.getColor();
            
            switch (alert.getColor()) {
                case Blue:
                    mCurrentProgressBar = mProgressBarBlue;
                    break;
                case Red:
                    mCurrentProgressBar = mProgressBarRed;
                    break;
                default: // Orange one
                    mCurrentProgressBar = mProgressBarOrange;
                    break;
            }
            
            View[] progressBars = new View[] {mProgressBarBlue,
                                              mProgressBarOrange, 
                                              mProgressBarRed};
            for (View progressBar : progressBars) {
                progressBar.setVisibility( mCurrentProgressBar == progressBar ? View.VISIBLE: View.GONE);
            }
        }
    }

    /**
     * Applies only to live alerts, showing the declarer's name and, for a defined quality, a
     * medal. A non-live alert hides both views.
     */
    private void updateDeclaredByView(Alert alert)
    {
        if (!alert.isLiveAlert()) {
            mDeclaredByTextView.setVisibility(View.GONE);
            mDeclaredByImageView.setVisibility(View.GONE);
        }
        else {
            // The cast relies on every live alert being a RealTimeAlert.
            RealTimeAlert realTimeAlert = (RealTimeAlert) alert;
            int maxLength = isPortrait() ? 11 : 9;
            String smartDriverName;
            SmartDriver smartDriver = realTimeAlert.getDeclaredBy();
            smartDriverName = smartDriver.getName();
            // Portrait allows 11 characters and landscape 9. A longer name is cut to two less than
            // the limit, so a 12-character name in portrait keeps its first 9 characters.
            if (smartDriverName.length() > maxLength)
            {
                smartDriverName = smartDriverName.substring(0, maxLength -2) ;
            }
            String text = getString(R.string.FSAlertDeclaredBy, smartDriverName);
            // The medal view is shown only for a defined quality, and hidden otherwise.
            if (smartDriver.getQuality() != SmartDriver.Quality.UNDEFINED) {
                SmartDriver.Quality quality = smartDriver.getQuality();
                int resource;
                switch (quality) {
                case GOLD:
                    resource = R.drawable.mode_route_board_medal;
                    break;
                case SILVER:
                    resource = R.drawable.mode_route_board_medal_silver;
                    break;
                case BRONZE:
                    resource = R.drawable.mode_route_board_medal_bronze;
                    break;
                // Any defined quality other than the three medal levels falls back to the generic
                // alert icon.
                default:
                    resource = R.drawable.alert_popup_icon;
                    break;
                }
                mDeclaredByImageView.setBackgroundResource(resource);
                mDeclaredByImageView.setVisibility(View.VISIBLE);
            } else {
                mDeclaredByImageView.setVisibility(View.GONE);
            }
            mDeclaredByTextView.setText(text);
            mDeclaredByTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies only to non-live alerts. The first numberOfStars of the three stars get the alert
     * color and the rest the empty star, so 2 gives filled, filled, empty, and 3 or more fills
     * all. Zero or less hides all three stars but still shows the layout. Live alerts hide the
     * layout.
     */
    private void updateStarViews(Alert alert)
    {
        if (alert.isLiveAlert()) {
            mStarsLayout.setVisibility(View.GONE);
        }
        else {
            // The cast relies on every non-live alert being a StaticAlert.
            int nbStars = ((StaticAlert)alert).numberOfStars();
            ImageView[] imageViews = new ImageView[]{mStarOne,mStarTwo, mStarThree };
            if (nbStars > 0) {
                int starId;
                switch (alert.getColor()) {
                case Blue:
                    starId = R.drawable.alert_fullscreen_star_blue;
                    break;
                case Red:
                    starId = R.drawable.alert_fullscreen_star_red;
                    break;
                default:
                    starId = R.drawable.alert_fullscreen_star_orange;
                    break;
                }
                int alphaStarId = R.drawable.alert_fullscreen_star_empty;
                for (int i = 0; i < imageViews.length; i++) {
                    ImageView imageView = imageViews[i];
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource( (i<nbStars) ? starId: alphaStarId);
                }
            } else {
                for (View imageView : imageViews) {imageView.setVisibility(View.GONE);}
            }
            mStarsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For live alerts, shows the alert's age in minutes and its confirmation count as plain
     * numbers; otherwise the whole block is hidden.
     */
    private void updateRTAView(Alert alert)
    {
        if (!alert.isLiveAlert()) {
            mRTALayout.setVisibility(View.GONE);
        }
        else {
            RealTimeAlert rtAlert = (RealTimeAlert) alert;
            mDeclaredAtTextView.setText(String.valueOf(rtAlert.getAgeInMinutes()));
            mConfirmationTextView.setText(String.valueOf(rtAlert.getConfirmations()));
            mRTALayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown only when the alert has a speed whose value in the user's unit is above zero. The
     * shown value is truncated to a whole number, so 49.9 shows 49.
     */
    private void updateSpeedLimitView(Alert alert)
    {
        Speed alertSpeedLimit = alert.getSpeed();
        if (alertSpeedLimit == null || alertSpeedLimit.valueForUnit(mUserUnit, true) <= 0) {
            mSpeedLimitLayout.setVisibility(View.GONE);
        } else {
            mSpeedLimitTextView.setText( String.valueOf((int) alertSpeedLimit.valueForUnit(mUserUnit, true)));
            mSpeedLimitLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Progress is the share of the baseline distance already covered: with mFirstDistance 500 m
     * and 200 m left, 100 - 200*100/500 = 60. It reads mFirstDistance, which UpdateAnimation sets
     * with the first update of an alert. A distance above the baseline gives a negative value.
     */
    private void updateProgress(Distance distance)
    {
        DebugUtils.log("FullScreenFragment", "updateProgress: " + distance);

        Distance.Unit meterUnit = Distance.Unit.M;
        double currentDistanceValue  = distance.valueForUnit(meterUnit);
        double hundredPercentValue = mFirstDistance.valueForUnit(meterUnit);
        
        int progressValue = (int) (100 - (currentDistanceValue * 100) / hundredPercentValue);
        mCurrentProgressBar.setProgress(progressValue);
        
        // Rounds to the nearest 10 m, so 1234 m gives 1230, and the value is capped at 4000 m.
        int roundedDistanceMeters = (int) (Math.round( currentDistanceValue/10)*10);
        
        int roundedDistanceValue = roundedDistanceMeters > 4000 ? 4000 : roundedDistanceMeters;
        // Index 0 of the unit array (m) is used for KMH and index 1 (ft) for any other speed unit,
        // whose value is then given in feet, again to the nearest 10.
        int distanceUnitIndex = (mUserUnit == Speed.Unit.KMH)? 0 : 1;
        if (distanceUnitIndex == 1) {
            // Converts the rounded meters to feet and rounds to 10 again: 1230 m is 4035.4 ft and
            // shows 4040, and the 4000 m cap shows 13120.
            roundedDistanceValue = (int) (Math.round(roundedDistanceValue * 3.28084 / 10) * 10);
        }
        mDistanceTextView.setText(String.valueOf(roundedDistanceValue));
        String roundedDistanceUnit = getResources().getStringArray(R.array.distance_small_unit_pref)[distanceUnitIndex];
        mDistanceUnitTextView.setText(roundedDistanceUnit);
    }

    /* ======================================================== *
     * Click Listener
     * ======================================================== */
    private View.OnClickListener mChangeModeListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Toggles the shared mode, then plays a hide. Its setViewToGone flag swaps the full
            // and minimized layouts at the end of the animation, and the alert it carries is
            // shown again in the new mode.
            FullScreenFragment.sMinimized = !FullScreenFragment.sMinimized;
            // If a step is already playing, start() does nothing and this hide plays after the
            // steps queued ahead of it.
            addAnimation( new HideAnimation(true, mCurrentAlert, mLastDistance));
            start();
        }
    };
    
    /* ======================================================== *
     * Animation
     * ======================================================== */
    public abstract class AlertAnimation implements Animation.AnimationListener {
        /**
         * Alert and distance the step applies. Both may be null, as in the dismissing hide queued
         * by onAlertDetected and onAlertDisappeared, and onAlertUpdated rewrites them on an Update
         * step that is still queued.
         */
        private Alert mAlert;
        private Distance mDistance;
        
        /**
         * The listener methods are driven by the fragment: play() calls onAnimationStart just
         * before starting the view animation, and the fragment's onAnimationEnd forwards the end.
         */
        public AlertAnimation(Alert alert, Distance distance) {
            mAlert = alert;
            mDistance = distance;
        }

        protected void setAlert(Alert alert) {
            mAlert = alert;
        }
        
        protected Alert getAlert() {
            return mAlert;
        }
        
        protected void setDistance(Distance distance) { mDistance = distance;}
        
        protected Distance getDistance(){ return mDistance;}
        
        /**
         * Returns the view animation to run, or null for a step that play() runs synchronously.
         */
        public abstract Animation getAnimation();
    }

    /* ======================================================== *
     * Show Animation
     * ======================================================== */
    public class ShowAnimation extends AlertAnimation {
        public ShowAnimation(Alert alert, Distance distance) {
            super(alert, distance);
        }

        @Override
        public Animation getAnimation()
        {
            return isPortrait() ?   AnimUtils.horizontalFromLeftTranslationGeneric( FullScreenFragment.this, true) :
                                    AnimUtils.verticalInTranslation(this);
        }

        /**
         * Sets up the layout for the current mode before the view animates in. It then commits the
         * show, so the fragment becomes visible while the animation plays.
         */
        @Override
        public void onAnimationStart(Animation animation)
        {
            if (!isPortrait()) {
                mFooter.setVisibility(View.VISIBLE);
            }
            
            View viewToShow, viewToHide;
            if (sMinimized) {
                viewToShow = mMinimizeView;
                viewToHide = mFullView;
            } else {
                viewToShow = mFullView;
                viewToHide = mMinimizeView;
            }
            // The null checks cover a call after deflateView released the views.
            if (viewToShow != null) {
                viewToShow.setVisibility(View.VISIBLE);
                viewToShow.setClickable(true);
                viewToShow.setFocusable(true);
            }
            
            if (viewToHide != null) {
                viewToHide.setVisibility(View.GONE);
                viewToHide.setClickable(false);
                viewToHide.setFocusable(false);
            }

            FullScreenFragment.this.getFragmentManager().beginTransaction().show(FullScreenFragment.this).commit();
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /* ======================================================== *
     * Update Animation
     * ======================================================== */
    public class UpdateAnimation extends AlertAnimation {
        /**
         * Has no view animation, so play() runs its start callback at once and goes on to the next
         * step in the same call.
         */
        public UpdateAnimation(Alert alert, Distance distance) {
            super(alert, distance);
        }

        @Override
        public Animation getAnimation()
        {
            return null;
        }

        /**
         * The first update after mCurrentAlert became null adopts this alert and distance as the
         * current alert and progress baseline. Later updates redraw with their own alert but leave
         * mCurrentAlert and the baseline unchanged.
         */
        @Override
        public void onAnimationStart(Animation animation)
        {
            if (FullScreenFragment.this.mCurrentAlert == null ) {
                FullScreenFragment.this.mCurrentAlert = getAlert();
                FullScreenFragment.this.mFirstDistance = getDistance();
            }
            FullScreenFragment.this.mLastDistance = getDistance();
            updateViews(getAlert(), getDistance());
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * setViewToGone true means a mode switch that swaps the layouts at the end. False means the
     * alert is dismissed and its baseline cleared. A hide that carries an alert shows it again.
     */
    public class HideAnimation extends AlertAnimation {
        boolean mSetToGone;
        public HideAnimation(boolean setViewToGone, Alert alert, Distance distance)
        {
            super(alert, distance);
            mSetToGone = setViewToGone;
        }

        @Override
        public Animation getAnimation()
        {
            return isPortrait() ?   AnimUtils.horizontalFromLeftTranslationGeneric( FullScreenFragment.this, false) :
                                    AnimUtils.verticalOutTranslation( this);
        }
        
        @Override
        public void onAnimationStart(Animation animation)
        {
        }
        
        @Override
        public void onAnimationEnd(Animation animation)
        {
            if (mSetToGone) {
                View viewToHide, viewToShow;
                // The swap follows sMinimized, which the click listener toggled before queuing
                // this hide.
                if (sMinimized) {
                    viewToHide = mFullView;
                    viewToShow = mMinimizeView;
                } else {
                    viewToHide = mMinimizeView;
                    viewToShow = mFullView;
                }
                if (viewToHide != null) {
                    viewToHide.setVisibility(View.GONE);
                }
                if (viewToShow != null) {
                    viewToShow.setVisibility(View.VISIBLE);
                }
            } 
            else {
                FullScreenFragment.this.mCurrentAlert = null;
                FullScreenFragment.this.mFirstDistance = null;
            }

            // A mode switch, or a hide that carries an alert, re-queues an update and a show for
            // the alert carried by the animation being finished. Otherwise the fragment is hidden.
            boolean updateFullScreen = mCurrentAnimation != null && 
                                       (mSetToGone || mCurrentAnimation.getAlert() != null);
            // mCurrentAnimation is normally this hide, since play() set it before starting.
            // start() does nothing here because mStarted is still true, but the fragment's
            // onAnimationEnd calls play() right after, and that polls the re-queued steps behind
            // anything queued before them.
            if (updateFullScreen)
            {
                addAnimation( new UpdateAnimation( mCurrentAnimation.getAlert(), mCurrentAnimation.getDistance()));
                addAnimation( new ShowAnimation( mCurrentAnimation.getAlert(), mCurrentAnimation.getDistance()));
                start();
            } else {
                // With no alert to bring back, the fragment is hidden at the end of the slide-out,
                // and play() carries on with the queue.
                FullScreenFragment.this.getFragmentManager().beginTransaction().hide(FullScreenFragment.this).commit();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }
    }

    /**
     * Polls and runs one step only if the fragment is resumed, attached, has an activity, is not
     * paused and the queue is not empty. Otherwise it ends the drain by resetting mStarted and
     * mCurrentAnimation. The queue is left intact, and since it is static, steps queued while
     * paused survive until onResume.
     */
    private synchronized void play()
    {
        if ( isResumed() && 
             sAnimations.peek() != null && 
             !isDetached() && 
             getActivity()!=null &&
             !mShouldStop) {
            mCurrentAnimation = sAnimations.poll();
            Animation animation = mCurrentAnimation.getAnimation();
            if (animation != null) {
                // The fragment, not the step, listens to the view animation, so each end passes
                // through onAnimationEnd, which forwards to the step and then plays the next one.
                animation.setAnimationListener(FullScreenFragment.this);
                // Called before startAnimation so the step prepares its views before the view
                // animation begins.
                mCurrentAnimation.onAnimationStart(animation);

                if (mRootViewReference.get() != null) {
                    mRootViewReference.get().startAnimation(animation);
                }
            } else {
                // No visual animation: run it synchronously and move on
                mCurrentAnimation.onAnimationStart(null);
                // Ending synchronously re-enters play(), so a run of steps without view animations
                // executes in one call chain until a visual step starts or the queue empties.
                this.onAnimationEnd(null);
            }
        } else {
            mStarted = false;
            mCurrentAnimation = null;
        }
    }

    /**
     * Begins draining only if no drain is in progress; calls made while a step plays just leave
     * their steps queued for the running chain.
     */
    private void start() {
        if (!mStarted) {
            mStarted = true;
            play();
        }
    }


    /* ======================================================== *
     * Alert Detection and Animation Listeners
     * ======================================================== */
    @Override
    public void onAlertDetected(Alert alert, Distance distance)
    {
        // A new alert replaces whatever is shown. If the fragment will still be visible after the
        // queue, a dismissing hide goes first and clears mCurrentAlert, so the following update
        // sets a fresh baseline. The update then fills the views and the show brings them in.
        DebugUtils.log("FullScreenFragment", "onAlertDetected(distance:" + distance.valueForUnit(Distance.Unit.M) + ")");
        
        if (!willBeHiddenAfterLastAnimation()) {
            addAnimation( new HideAnimation(false, null, null));
        }
        addAnimation( new UpdateAnimation(alert, distance));
        addAnimation( new ShowAnimation(alert, distance));
        start();
    }

    /**
     * Merges bursts of updates: when the newest queued step is an Update not yet played, it is
     * rewritten with the new values instead of queuing another, so only the latest values are
     * drawn. If the fragment would end up hidden, mCurrentAlert is cleared, so the pending update
     * takes its distance as a new baseline, and a show is queued.
     */
    @Override
    public void onAlertUpdated(Alert alert, Distance distance)
    {
        AlertAnimation lastAnim = getLastAnimation();
        if (lastAnim != null && lastAnim instanceof UpdateAnimation) {
            lastAnim.setAlert(alert);
            lastAnim.setDistance(distance);
        }
        else {
            addAnimation(new UpdateAnimation(alert, distance));
        }
        if (willBeHiddenAfterLastAnimation()) {
            mCurrentAlert = null;
            addAnimation( new ShowAnimation( alert, distance));
        }
        start();
        
    }

    /**
     * Queues a dismissing hide only if the fragment would otherwise stay visible, so back-to-back
     * calls add at most one. The mode is reset to full at once, so the next show uses the full
     * layout unless the user toggles again.
     */
    @Override
    public void onAlertDisappeared()
    {
        DebugUtils.log("FullScreenFragment", "onAlertDisappeared()");
        
        if (!willBeHiddenAfterLastAnimation()) {
            addAnimation( new HideAnimation(false, null, null));
        }
        sMinimized = false;
        start();
    }

    /**
     * Empty because play() calls the step's start callback itself before the view animation
     * starts.
     */
    @Override
    public void onAnimationStart(Animation animation)
    {
    }
    
    @Override
    public void onAnimationRepeat( Animation animation)
    {
        if (mCurrentAnimation != null) {
            mCurrentAnimation.onAnimationRepeat(animation);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Lets the finished animation do its work, then plays the next queued one. A save while
        // it ran has dropped it (see onSaveInstanceState), so then only the next one plays.
        if (mCurrentAnimation != null) {
            mCurrentAnimation.onAnimationEnd(animation);
        }
        play();
    }
}
