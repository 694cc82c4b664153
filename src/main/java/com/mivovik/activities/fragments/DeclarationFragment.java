/*
 * Runs an alert declaration as a series of screens inside one fragment. The flow goes from a short
 * splash, through either a timed quick choice or a type, subtype and direction choice, to sending
 * the alert to the server. setStep is the single switch point: it stops the quick countdown when
 * leaving the quick step, then calls a setStepTo method that records the step on the shared
 * DeclarationSelection and shows one panel while hiding the others. Most choices advance through
 * mToNextStepRunnable, which asks the selection for its next step, while back and cancel ask it
 * for the previous one. The quick countdown runs on a Timer thread and reaches the views only
 * through posts to mHandler, and the server callbacks end the flow with Step.NONE, which removes
 * the fragment.
 */
package com.mivovik.activities.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.activities.MainActivity;
import com.mivovik.communication.ServerConnection;
import com.mivovik.communication.listeners.SendRTARequestListener;
import com.mivovik.models.DeclarationSelection;
import com.mivovik.models.alerts.Alert;
import com.mivovik.ui.TypefacedTextView;
import com.mivovik.utils.DebugUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * setStepToSend registers this fragment as the listener for the real-time alert request, so the
 * two callbacks near the end of the class are what close a sent declaration.
 */
public class DeclarationFragment extends BaseFragment implements SendRTARequestListener {

    /**
     * Runs about once a second on the Timer's own thread, so it touches no views. It only computes
     * the whole seconds left and posts the matching runnable to the main-thread handler.
     */
    private class QuickTimerTask extends TimerTask {

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // The difference is cast to int before the integer division, so partial seconds are
            // dropped. With the 6000 ms timeout and 2500 ms elapsed, 3500 / 1000 gives 3; with
            // 5200 ms elapsed, 800 / 1000 gives 0, which sends the alert although 800 ms remain.
            mTimeRemaining = (int)(mQuickTimeout - (currentTime -  mStartTime))/ 1000;
            if(mTimeRemaining > 0) {
                mHandler.post(mUpdateQuickTimer);
            } else {
                // Every tick that finds less than a full second left posts another send until
                // clearQuickTimer cancels the timer, which is why mSendQuickAlert checks the step
                // before acting.
                mHandler.post(mSendQuickAlert);
            }
        }
    }

    /**
     * setStep maps each value to one setStepTo method; which value follows which is decided by
     * DeclarationSelection.nextStep and previousStep, not here. NONE shows no panel and removes
     * the fragment.
     */
    public enum Step {
        NONE, QUICK, SPLASH, TYPE, SUBTYPE, DIRECTION, SEND
    }

    /**
     * The three keys below share the class-name prefix, which sets them apart from other entries
     * in the saved Bundle.
     */
    public static final String TAG = DeclarationFragment.class.getSimpleName() + ".tag";
    private static final String VISIBLE_KEY = DeclarationFragment.class.getSimpleName() + ".visibleKey";
    private static final String LOCATION_KEY = DeclarationFragment.class.getSimpleName() + ".locationKey";
    private static final String SELECTION_KEY = DeclarationFragment.class.getSimpleName() + ".selectionKey";
    /**
     * This flag is static, so it is shared across instances. It is set in onCreateView and cleared
     * by clear() when the view is destroyed, whoever removes the fragment, or by a remove() that
     * goes through.
     */
    private static boolean sRunning = false;

    /**
     * Milliseconds the splash panel stays up before mToNextStepRunnable advances the flow.
     */
    private static final int SPLASH_STEP_DELAY = 2000;
    /**
     * Keys into each slot map built by typeSelectionLayout.
     */
    private static final String TYPE_SELECT_LAYOUT_KEY = "typeSelectLayoutKey";
    private static final String TYPE_SELECT_BUTTON_KEY = "typeSelectButtonKey";
    private static final String TYPE_SELECT_TEXT_KEY = "typeSelectTextKey";
    private static final String TYPE_SELECT_IMAGE_KEY = "typeSelectImageKey";

    /**
     * Created in onCreateView on the main thread, so its posts run there; timer ticks and click
     * listeners use it to reach the views.
     */
    private Handler mHandler;
    /**
     * Position sent with the alert, set through setLocation and kept across recreation in the
     * saved state. When it is null, setStepToSend ends the declaration without sending.
     */
    private Location mLocation;
    private String mCurrentRoadName;
    /**
     * Wall-clock start of the quick countdown. QuickTimerTask measures elapsed time from it
     * instead of counting ticks, so a late tick still shows the right number of seconds.
     */
    private long mStartTime;
    /**
     * Written on the timer thread and read on the main thread by mUpdateQuickTimer.
     */
    private int mTimeRemaining;
    /**
     * Length of the quick step countdown in milliseconds.
     */
    private final long mQuickTimeout = 6000;
    /**
     * Both are non-null only while a quick countdown runs; clearQuickTimer cancels them and sets
     * them to null.
     */
    private Timer mQuickTimer;
    private TimerTask mQuickTimerTask;
    /**
     * Its background is cast to AnimationDrawable, which is started with the quick countdown and
     * stopped with it.
     */
    private ViewGroup mTimerLayout;
    private TextView mTimerText;

    // Declaration UI
    private ViewGroup mSplashView;
    private ViewGroup mTypeSelectionView;
    private ViewGroup mDirectionSelectionView;
    private ViewGroup mQuickView;
    private ImageButton mDirectionMineButton;
    private TextView mDirectionMineTextView;
    private ImageButton mDirectionOppositeButton;
    private TextView mDirectionOppositeTextView;
    private Button mCancelButton;

    /**
     * Three slot maps, index 0 to 2 in the order of the type_selection_button_1 to 3 views. Both
     * the type step and the subtype step reuse them through setTypeSelectionView.
     */
    private List<Map<String, View>> mTypeSelectionLayouts;

    /**
     * The declaration in progress, or null when there is none. It is created at the splash step
     * and cleared after sending and at NONE. Its step field is the current screen, and it survives
     * recreation through onSaveInstanceState.
     */
    private DeclarationSelection mCurrentSelection;

    /**
     * Tapping the default quick alert sends it at once by posting the same runnable the countdown
     * uses when it runs out.
     */
    private View.OnClickListener mValidateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            mHandler.post(mSendQuickAlert);
        }
    };

    /**
     * The other quick choice leaves the countdown for the full type list: setSelection(0) goes to
     * Step.TYPE, and setStep stops the timer on the way.
     */
    private View.OnClickListener mOthersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            setSelection(0);
        }
    };

    /**
     * Acts as cancel or back depending on the step, with DeclarationSelection.previousStep
     * deciding the target; it does nothing once the selection is gone.
     */
    private View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (mCurrentSelection != null) {
                setStep(mCurrentSelection.previousStep());
            }
        }
    };

    /**
     * Resets the shared flag without touching any instance; onDestroyView calls it.
     */
    public static void clear() {
        sRunning = false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // setStep below reads the view fields that inflateView fills, so they must be set by this
        // point.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        DebugUtils.log("DeclarationFragment", "onCreateView(savedInstance:" + savedInstanceState + ")");
        mHandler = new Handler();
        // On recreation the saved step is shown again. A saved SPLASH step falls into setStep's
        // default branch, which replaces the restored selection with a fresh one.
        if (savedInstanceState != null) {
            if (savedInstanceState.getParcelable(SELECTION_KEY) != null) {
                mCurrentSelection = savedInstanceState.getParcelable(SELECTION_KEY);
                setStep(mCurrentSelection.getStep());
            }
            if (savedInstanceState.getParcelable(LOCATION_KEY) != null) {
                mLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }
        } else {
            // A fragment with no saved state starts at the splash step.
            setStep(Step.SPLASH);
        }
        // Set after the step is chosen; isRunning reports this flag.
        sRunning = true;
        return view;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null selection or location is stored as null, which onCreateView treats as absent.
        outState.putParcelable(SELECTION_KEY, mCurrentSelection);
        outState.putParcelable(LOCATION_KEY, mLocation);
        // Lets a recreated fragment that had been hidden, for example after sending, be removed in
        // onActivityCreated instead of shown again.
        outState.putBoolean(VISIBLE_KEY, isVisible());
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DebugUtils.log("DeclarationFragment", "onActivityCreated(savedInstance:" + savedInstanceState + ")");
        // The key check matters: without it, a Bundle lacking the key would read false and remove
        // a fragment that should stay.
        if (savedInstanceState != null && savedInstanceState.containsKey(VISIBLE_KEY) && !savedInstanceState.getBoolean(VISIBLE_KEY)) {
            setStep(Step.NONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Removed from outside as well (MainActivity.clearTemporaryFragments): no declaration runs
        // any more.
        clear();
        super.onDestroyView();
    }

    /**
     * Reports the static flag, so the answer covers every instance, not just this one.
     */
    public static boolean isRunning() {
        return sRunning;
    }

    public void setLocation(final Location location) {
        mLocation = location;
    }

    public void setCurrentRoadName(final String roadName) {
        mCurrentRoadName = roadName;
    }

    /**
     * Restarts at the splash only when the fragment is visible and no declaration is in progress,
     * so a repeated call mid-flow does nothing.
     */
    public void start() {
        if (isVisible() && mCurrentSelection == null) {
            setStep(DeclarationFragment.Step.SPLASH);
        }
    }

    /**
     * Same target as the cancel button, but callable from outside; it is ignored while the
     * fragment is hidden.
     */
    public void showPreviousStep(){
        if(mCurrentSelection != null && isVisible()){
            setStep(mCurrentSelection.previousStep());
        }
    }

    /**
     * Does nothing until the fragment is attached, because the step methods use getString,
     * getResources and the activity.
     */
    private void setStep(final Step newStep) {
        DebugUtils.log("DeclarationFragment", "setStep(newStep:" + newStep + ")");
        if (getActivity() != null) {
            // Leaving or re-entering the quick step stops its countdown first, so a new quick step
            // never runs beside an old Timer.
            if (mCurrentSelection != null && mCurrentSelection.getStep() == Step.QUICK) {
                clearQuickTimer();
            }
            switch (newStep) {
            case NONE:
                setStepToNone();
                break;
            case TYPE:
                setStepToTypeSelection();
                break;
            case SUBTYPE:
                setStepToSubTypeSelection();
                break;
            case QUICK:
                setStepToQuickDeclaration();
                break;
            case DIRECTION:
                setStepToDirectionSelection();
                break;
            case SEND:
                setStepToSend();
                break;
            case SPLASH:
            default:
                // Only the splash case creates a selection; the other cases work on the existing
                // one.
                mCurrentSelection = new DeclarationSelection();
                setStepToSplash();
            }
        }
    }

    /**
     * Clears the selection before removing the fragment, so a delayed mToNextStepRunnable finds
     * nothing to advance.
     */
    private void setStepToNone() {
        mCurrentSelection = null;
        remove();
    }

    /**
     * Shows only the splash panel. The cancel button is hidden, so there is no way back out of the
     * splash.
     */
    private void showSplashStep() {
        ((TextView) mSplashView.findViewById(R.id.title)).setText(R.string.DeclareAlertSavedLocationTitle);

        mSplashView.setVisibility(View.VISIBLE);
        mTypeSelectionView.setVisibility(View.GONE);
        mQuickView.setVisibility(View.GONE);
        mDirectionSelectionView.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.GONE);
    }

    private void setStepToSplash() {
        mCurrentSelection.setStep(Step.SPLASH);
        // Protocol mode is on only when the current zone is 1; it decides which alert types the
        // later steps offer.
        mCurrentSelection.setProtocol(WikangoAndroidApp.getCurrentZone() == 1);

        showSplashStep();
        // Advances after SPLASH_STEP_DELAY; when it fires, the runnable re-checks visibility and
        // the selection.
        mHandler.postDelayed(mToNextStepRunnable, SPLASH_STEP_DELAY);
    }

    private void setStepToQuickDeclaration() {
        mCurrentSelection.setStep(Step.QUICK);
        mCurrentSelection.setProtocol(WikangoAndroidApp.getCurrentZone() == 1);
        showQuickSelectionStep();
    }

    /**
     * Shows the quick panel with a default alert and an other choice, then starts the countdown
     * that sends the default when it runs out.
     */
    private void showQuickSelectionStep() {
        String title;
        if (mCurrentSelection.inProtocol()) {
            title = getString(R.string.DeclareAlertFastDeclareProtocolTitle);
        } else {
            title = getString(R.string.DeclareAlertFastDeclareNoProtocolTitle);
        }

        ((TextView) mQuickView.findViewById(R.id.title)).setText(title);
        mCancelButton.setText(R.string.CANCEL);

        // Reuses the button's existing layout params when present and resets only width and
        // height, so any other rules on them are kept.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mCancelButton.getLayoutParams();
        if (params != null) {
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        params.setMargins(getResources().getDimensionPixelSize(R.dimen.declaration_cancel_marginLeft),
                getResources().getDimensionPixelSize(R.dimen.declare_cancel_button_paddingTop),
                getResources().getDimensionPixelSize(R.dimen.declare_cancel_button_paddingRight),
                getResources().getDimensionPixelSize(R.dimen.declare_cancel_button_paddingBottom));

        mCancelButton.setLayoutParams(params);
        mCancelButton.setPadding(getResources().getDimensionPixelSize(R.dimen.generic_button_paddingLeft),
                getResources().getDimensionPixelSize(R.dimen.generic_button_paddingTop),
                getResources().getDimensionPixelSize(R.dimen.generic_button_paddingRight),
                getResources().getDimensionPixelSize(R.dimen.generic_button_paddingBottom));

        ViewGroup defaultAlert = (ViewGroup) mQuickView.findViewById(R.id.type_quick_selection_default);
        ViewGroup othersAlerts = (ViewGroup) mQuickView.findViewById(R.id.type_quick_selection_other);
        defaultAlert.setVisibility(View.VISIBLE);
        othersAlerts.setVisibility(View.VISIBLE);

        View buttonDefaultBg = defaultAlert.findViewById(R.id.button_bg);
        View buttonOtherBg = othersAlerts.findViewById(R.id.button_bg);

        ImageButton thumbImageButtonDefault = (ImageButton) defaultAlert.findViewById(R.id.icon);
        ImageButton thumbImageButtonOthers = (ImageButton) othersAlerts.findViewById(R.id.icon);

        ((TypefacedTextView) defaultAlert.findViewById(R.id.button_text)).setText(R.string.DeclareAlertFastDeclareButton);
        ((TypefacedTextView) othersAlerts.findViewById(R.id.button_text)).setText(R.string.DeclareAlertTypeOther);

        thumbImageButtonOthers.setImageResource(R.drawable.speed_declare_other_panels);

        // The default choice's icon matches the type mSendQuickAlert sends: 620 in protocol mode,
        // 600 otherwise.
        if (mCurrentSelection.inProtocol()) {
            thumbImageButtonDefault.setImageResource(Alert.getDeclarationAlertImageResource(620));
        } else {
            thumbImageButtonDefault.setImageResource(Alert.getDeclarationAlertImageResource(600));
        }

        // The row, its icon and its background each get the listener, so a tap anywhere on a
        // choice counts.
        defaultAlert.setOnClickListener(mValidateClickListener);
        thumbImageButtonDefault.setOnClickListener(mValidateClickListener);
        othersAlerts.setOnClickListener(mOthersClickListener);
        thumbImageButtonOthers.setOnClickListener(mOthersClickListener);

        buttonDefaultBg.setOnClickListener(mValidateClickListener);
        buttonOtherBg.setOnClickListener(mOthersClickListener);

        mSplashView.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.VISIBLE);
        mQuickView.setVisibility(View.VISIBLE);
        mTypeSelectionView.setVisibility(View.GONE);
        mDirectionSelectionView.setVisibility(View.GONE);

        // The background is cast to AnimationDrawable, so the timer layout's background must be
        // one; start is skipped if the animation already runs.
        if (mTimerLayout != null && mTimerLayout.getBackground() != null) {
            AnimationDrawable anim = (AnimationDrawable)mTimerLayout.getBackground();
            if (anim != null && !anim.isRunning()) {
                anim.start();
            }
        }
        // Started last, after the panel is visible.
        startQuickTimer();
    }

    private void startQuickTimer() {
        mStartTime = System.currentTimeMillis();
        mQuickTimer = new Timer();
        mQuickTimerTask = new QuickTimerTask();

        // Fixed rate with no initial delay gives ticks at about 0, 1000 and 2000 ms from the
        // start; the first tick shows 6 for the 6000 ms timeout.
        mQuickTimer.scheduleAtFixedRate(mQuickTimerTask, 0, 1000);
    }

    /**
     * Null checks let it run whether or not a countdown is active; both setStep and
     * mSendQuickAlert call it.
     */
    private void clearQuickTimer() {
        if (mTimerLayout != null && mTimerLayout.getBackground() != null) {
            AnimationDrawable anim = (AnimationDrawable)mTimerLayout.getBackground();
            if (anim != null && anim.isRunning()) {
                anim.stop();
            }
        }

        if (mQuickTimerTask != null) {
            mQuickTimerTask.cancel();
            mQuickTimerTask = null;
        }

        if (mQuickTimer != null) {
            mQuickTimer.cancel();
            // purge drops the cancelled task from the timer's queue, and cancel discards any
            // remaining scheduled runs.
            mQuickTimer.purge();
            mQuickTimer = null;
        }
    }

    /**
     * Fills the three shared slots with the top-level alert types for the current mode.
     */
    private void showTypeSelectionStep() {
        ((TextView) mTypeSelectionView.findViewById(R.id.title)).setText(R.string.DeclareAlertTypeChoiceTitle);
        mCancelButton.setText(R.string.CANCEL);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mCancelButton.getLayoutParams();
        if (params != null) {
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        params.setMargins(getResources().getDimensionPixelSize(R.dimen.declaration_cancel_marginLeft),
                getResources().getDimensionPixelSize(R.dimen.declare_cancel_button_paddingTop),
                getResources().getDimensionPixelSize(R.dimen.declare_cancel_button_paddingRight),
                getResources().getDimensionPixelSize(R.dimen.declare_cancel_button_paddingBottom));

        mCancelButton.setLayoutParams(params);
        mCancelButton.setPadding(getResources().getDimensionPixelSize(R.dimen.generic_button_paddingLeft),
                getResources().getDimensionPixelSize(R.dimen.generic_button_paddingTop),
                getResources().getDimensionPixelSize(R.dimen.generic_button_paddingRight),
                getResources().getDimensionPixelSize(R.dimen.generic_button_paddingBottom));

        mCancelButton.setVisibility(View.VISIBLE);

        mQuickView.setVisibility(View.GONE);
        mSplashView.setVisibility(View.GONE);
        mTypeSelectionView.setVisibility(View.VISIBLE);
        mDirectionSelectionView.setVisibility(View.GONE);

        // In protocol mode only two slots show, and the third is hidden with -1. 6212 is the main
        // type that showSubTypeSelectionStep answers with 621 and 622.
        if (mCurrentSelection.inProtocol()) {
            setTypeSelectionView(0, 620, R.string.AlertTitle620);
            setTypeSelectionView(1, 6212, R.string.AlertTitle621);
            setTypeSelectionView(2, -1, -1);
        } else {
            setTypeSelectionView(0, 600, R.string.DeclareAlertTypeChoice1Title);
            setTypeSelectionView(1, 601, R.string.DeclareAlertTypeChoice2Title);
            setTypeSelectionView(2, 603, R.string.DeclareAlertTypeChoice3Title);
        }
    }

    /**
     * Unlike the other setStepTo methods, this one does nothing when there is no selection.
     */
    private void setStepToTypeSelection() {
        if (mCurrentSelection != null) {
            mCurrentSelection.setStep(Step.TYPE);
            showTypeSelectionStep();
        }
    }

    /**
     * Reuses the type panel and its slots; the cancel button reads BACK here and returns to the
     * previous step.
     */
    private void showSubTypeSelectionStep() {
        ((TextView) mTypeSelectionView.findViewById(R.id.title)).setText(R.string.DeclareAlertSubTypeChoiceTitle);
        mCancelButton.setText(R.string.BACK);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mCancelButton.getLayoutParams();
        if (params != null) {
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        params.setMargins(getResources().getDimensionPixelSize(R.dimen.declaration_cancel_marginLeft),
                getResources().getDimensionPixelSize(R.dimen.declare_cancel_button_paddingTop),
                getResources().getDimensionPixelSize(R.dimen.declare_cancel_button_paddingRight),
                getResources().getDimensionPixelSize(R.dimen.declare_cancel_button_paddingBottom));

        mCancelButton.setLayoutParams(params);
        mCancelButton.setPadding(getResources().getDimensionPixelSize(R.dimen.generic_button_paddingLeft),
                getResources().getDimensionPixelSize(R.dimen.generic_button_paddingTop),
                getResources().getDimensionPixelSize(R.dimen.generic_button_paddingRight),
                getResources().getDimensionPixelSize(R.dimen.generic_button_paddingBottom));

        mCancelButton.setVisibility(View.VISIBLE);

        mQuickView.setVisibility(View.GONE);
        mSplashView.setVisibility(View.GONE);
        mTypeSelectionView.setVisibility(View.VISIBLE);
        mDirectionSelectionView.setVisibility(View.GONE);

        // Subtypes depend on the main type chosen in the type step. 601 gives 605, 601 and 602;
        // 6212 gives 621 and 622; any other main type gives 606 and 603 with the third slot
        // hidden.
        if (mCurrentSelection.getMainType() == 601) {
            setTypeSelectionView(0, 605, R.string.DeclareAlertSubTypeChoice1Title);
            setTypeSelectionView(1, 601, R.string.DeclareAlertSubTypeChoice2Title);
            setTypeSelectionView(2, 602, R.string.DeclareAlertSubTypeChoice3Title);
        } else if (mCurrentSelection.getMainType() == 6212) {
            setTypeSelectionView(0, 621, R.string.AlertTitle621);
            setTypeSelectionView(1, 622, R.string.AlertTitle622);
        } else {
            setTypeSelectionView(0, 606, R.string.DeclareAlertSubTypeChoice4Title);
            setTypeSelectionView(1, 603, R.string.DeclareAlertSubTypeChoice5Title);
            setTypeSelectionView(2, -1, -1);
        }
    }

    private void setStepToSubTypeSelection() {
        mCurrentSelection.setStep(Step.SUBTYPE);
        showSubTypeSelectionStep();
    }

    /**
     * Shows the two direction buttons; choosing one stores the side and advances.
     */
    private void showDirectionSelectionStep() {
        ((TextView) mDirectionSelectionView.findViewById(R.id.title)).setText(R.string.DeclareAlertSideChoiceTitle);
        mCancelButton.setText(R.string.BACK);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mCancelButton.getLayoutParams();
        if (params != null) {
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        } else {
            // Width follows the orientation only when the button had no params; existing params
            // are set to full width.
            params = new RelativeLayout.LayoutParams(isPortrait() ? RelativeLayout.LayoutParams.WRAP_CONTENT
                                                                  : RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        // Portrait drops the top margin and uses the direction-specific bottom margin, while
        // landscape uses the same margins as the other steps.
        if (isPortrait()) {
            params.setMargins(getResources().getDimensionPixelSize(R.dimen.declaration_cancel_marginLeft),
                    0,
                    getResources().getDimensionPixelSize(R.dimen.declare_cancel_button_paddingRight),
                    getResources().getDimensionPixelSize(R.dimen.declaration_direction_selection_cancel_marginBottom));

            mCancelButton.setLayoutParams(params);

            mCancelButton.setPadding(getResources().getDimensionPixelSize(R.dimen.generic_button_paddingLeft),
                    getResources().getDimensionPixelSize(R.dimen.generic_button_paddingTop),
                    getResources().getDimensionPixelSize(R.dimen.generic_button_paddingRight),
                    getResources().getDimensionPixelSize(R.dimen.generic_button_paddingBottom));
        } else {
            params.setMargins(getResources().getDimensionPixelSize(R.dimen.declaration_cancel_marginLeft),
                    getResources().getDimensionPixelSize(R.dimen.declare_cancel_button_paddingTop),
                    getResources().getDimensionPixelSize(R.dimen.declare_cancel_button_paddingRight),
                    getResources().getDimensionPixelSize(R.dimen.declare_cancel_button_paddingBottom));

            mCancelButton.setLayoutParams(params);

            mCancelButton.setPadding(getResources().getDimensionPixelSize(R.dimen.generic_button_paddingLeft),
                    getResources().getDimensionPixelSize(R.dimen.generic_button_paddingTop),
                    getResources().getDimensionPixelSize(R.dimen.generic_button_paddingRight),
                    getResources().getDimensionPixelSize(R.dimen.generic_button_paddingBottom));
        }

        mCancelButton.setVisibility(View.VISIBLE);

        mSplashView.setVisibility(View.GONE);
        mTypeSelectionView.setVisibility(View.GONE);
        mDirectionSelectionView.setVisibility(View.VISIBLE);
        mCancelButton.setVisibility(View.VISIBLE);

        mQuickView.setVisibility(View.GONE);

        mDirectionMineTextView.setText(R.string.DeclareAlertSideMine);
        mDirectionOppositeTextView.setText(R.string.DeclareAlertSideOther);

        final View.OnClickListener directionButtonsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Both buttons share one listener; any view other than the mine button counts as
                // the opposite side.
                boolean isMine = view.getId() == mDirectionMineButton.getId();
                if (mCurrentSelection != null) {
                    mCurrentSelection.setDirection(isMine);
                    // Runs the next-step runnable directly instead of posting it, so the step
                    // changes within the tap.
                    mToNextStepRunnable.run();
                }
            }
        };

        mDirectionMineButton.setOnClickListener(directionButtonsClickListener);
        mDirectionOppositeButton.setOnClickListener(directionButtonsClickListener);
    }

    private void setStepToDirectionSelection() {
        mCurrentSelection.setStep(Step.DIRECTION);
        showDirectionSelectionStep();
    }

    /**
     * Sends the finished selection and hides the fragment. The fragment stays added until a server
     * callback sets Step.NONE and removes it.
     */
    private void setStepToSend() {
        DebugUtils.log("DeclarationFragment", "setStepToSend()");

        if (getActivity() == null) {
            DebugUtils.log("DeclarationFragment", "setStepToSend - getActivity returns null");
        } else if (mLocation == null) {
            // ServerConnection drops an alert without a location and never calls back, so the
            // declaration ends here instead of waiting hidden for an answer.
            setStep(Step.NONE);
        } else {
            mCurrentSelection.setStep(Step.SEND);

            // Action 0 is the value onSendRTARequestSucceed checks before it shows the success
            // message. The direction argument is 0 when myDirection is true and 1 otherwise.
            ServerConnection.getInstance(getActivity()).startRealTimeAlerts(this,
                    mLocation, 0,
                    mCurrentSelection.toAlert(),
                    mCurrentSelection.myDirection() ? 0 : 1,
                    mCurrentRoadName);

            // The selection is dropped right after the request, so back, cancel and next-step
            // calls do nothing until a new declaration starts.
            hide();
            mCurrentSelection = null;
        }
    }

    // An alert type of -1 hides the slot at the given index.
    private void setTypeSelectionView(final int index, final int alertType, final int nameResourceId) {
        // index must be 0 to 2, and mTypeSelectionLayouts exists only between inflateView and
        // deflateView.
        Map<String, View> currentTypeViews = mTypeSelectionLayouts.get(index);
        View layout = currentTypeViews.get(TYPE_SELECT_LAYOUT_KEY);
        View button = currentTypeViews.get(TYPE_SELECT_BUTTON_KEY);
        ImageButton thumbImageButton = (ImageButton) currentTypeViews.get(TYPE_SELECT_IMAGE_KEY);

        if (alertType != -1) {
            ((TypefacedTextView) button.findViewById(R.id.button_text)).setText(nameResourceId);
            // A type of 0 keeps the slot's current icon but still wires its tap to
            // setSelection(0), which opens the full type list.
            if (alertType != 0) {
                thumbImageButton.setImageResource(Alert.getDeclarationAlertImageResource(alertType));
            }

            // Listeners are replaced on every call, and each captures this call's alertType, so a
            // slot reused by the subtype step selects the subtype, not the earlier type.
            thumbImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    setSelection(alertType);
                }
            });

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    setSelection(alertType);
                }
            });
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    // A type of 0 opens the full type choice instead of selecting an alert.
    private void setSelection(final int alertType) {
        if(alertType == 0) {
            setStep(Step.TYPE);
        } else {
            // Passes the type to the selection for its current step, then advances at once, within
            // the same tap.
            mCurrentSelection.setTypeForCurrentStep(alertType);
            mToNextStepRunnable.run();
        }
    }

    /**
     * Only action 0, the action setStepToSend uses, shows the success bubble; every success ends
     * with Step.NONE.
     */
    @Override
    public void onSendRTARequestSucceed(final int action) {
        if (action == 0 && getActivity() != null) {
            BubbleFragment.sendMessage(getActivity(), R.string.DeclareAlertSuccess);
        }
        setStep(Step.NONE);
    }

    /**
     * Only error code 31 shows the failure bubble, but any error still ends the declaration with
     * Step.NONE.
     */
    @Override
    public void onSendRTARequestError(final int error) {
        if (getActivity() != null && error == 31) {
            BubbleFragment.sendMessage(getActivity(), R.string.DeclareAlertFail);
        }
        setStep(Step.NONE);
    }

    private void hide() {
        // This is skipped unless the activity is alive and the fragment is resumed.
        if (getActivity() != null && !getActivity().isFinishing() && isResumed()) {
            ((MainActivity) getActivity()).hideFragment(DeclarationFragment.class);
        }
    }

    private void remove() {
        // This does nothing when the activity is finishing or the fragment is not added; in that
        // case sRunning stays true until the fragment's view is destroyed. A restored fragment is
        // added, though not yet resumed, in onActivityCreated.
        if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
            ((MainActivity) getActivity()).removeFragment(DeclarationFragment.class);
            sRunning = false;
        }
    }

    /**
     * Collects one slot's container, background button and icon under fixed keys, so
     * setTypeSelectionView can reach them by index; layoutId must exist under rootLayout.
     */
    private Map<String, View> typeSelectionLayout(final View rootLayout, final int layoutId) {
        Map<String, View> map = new HashMap<String, View>(4);

        View layout = rootLayout.findViewById(layoutId);
        map.put(TYPE_SELECT_LAYOUT_KEY, layout);
        map.put(TYPE_SELECT_BUTTON_KEY, layout.findViewById(R.id.button_bg));
        map.put(TYPE_SELECT_IMAGE_KEY, layout.findViewById(R.id.icon));
        return map;
    }

    /**
     * Sends the default quick alert: the type that matches the mode and the same direction value
     * the mine button sets.
     */
    private Runnable mSendQuickAlert = new Runnable() {
        @Override
        public void run() {
            // The timer is stopped first so that no further ticks post updates while the selection
            // advances. A second run, queued by a double tap or a tap as the countdown ends, finds
            // the quick step already left and does nothing more.
            clearQuickTimer();
            if (mCurrentSelection == null || mCurrentSelection.getStep() != Step.QUICK) {
                return;
            }
            mCurrentSelection.setTypeForCurrentStep(mCurrentSelection.inProtocol() ? 620
                                                                                   : 600);
            mCurrentSelection.setDirection(true);

            mToNextStepRunnable.run();
        }
    };

    /**
     * Shows the seconds the timer thread last computed; the null check covers a tick that was
     * posted before deflateView cleared mTimerText.
     */
    private Runnable mUpdateQuickTimer = new Runnable() {
        @Override
        public void run() {
            if (mTimerText != null) {
                mTimerText.setText(String.valueOf(mTimeRemaining));
            }
        }
    };

    /**
     * Advances to whatever step the selection reports next. It can run from a delayed post, so it
     * re-checks that the fragment is visible, the declaration still exists and the activity is
     * attached.
     */
    private Runnable mToNextStepRunnable = new Runnable() {
        @Override
        public void run() {
            if (isVisible() && mCurrentSelection != null) {
                if (getActivity() != null) {
                    setStep(mCurrentSelection.nextStep(getActivity().getApplicationContext()));
                }
            }
        }
    };

    /**
     * Binds every view field the step methods use and builds the three type slots in index order.
     */
    @Override
    protected View inflateView(final LayoutInflater inflater, final ViewGroup container) {
        View rootView = inflater.inflate(R.layout.declaration, container, false);

        mSplashView = (ViewGroup) rootView.findViewById(R.id.location_saved);
        mTypeSelectionView = (ViewGroup) rootView.findViewById(R.id.type_selection);
        mDirectionSelectionView = (ViewGroup) rootView.findViewById(R.id.direction_selection);
        mDirectionMineButton = (ImageButton) mDirectionSelectionView.findViewById(R.id.direction_mine);
        mDirectionMineTextView = (TextView) mDirectionSelectionView.findViewById(R.id.mine_txt);
        mDirectionOppositeButton = (ImageButton) mDirectionSelectionView.findViewById(R.id.direction_other);
        mDirectionOppositeTextView = (TextView) mDirectionSelectionView.findViewById(R.id.other_txt);
        mCancelButton = (Button) rootView.findViewById(R.id.cancel);

        mQuickView = (ViewGroup) rootView.findViewById(R.id.quick);
        mTimerLayout = (ViewGroup) rootView.findViewById(R.id.timer_layout);
        mTimerText = (TextView) mQuickView.findViewById(R.id.timer_text);

        mTypeSelectionLayouts = new ArrayList<Map<String, View>>(3);
        mTypeSelectionLayouts.add(typeSelectionLayout(mTypeSelectionView, R.id.type_selection_button_1));
        mTypeSelectionLayouts.add(typeSelectionLayout(mTypeSelectionView, R.id.type_selection_button_2));
        mTypeSelectionLayouts.add(typeSelectionLayout(mTypeSelectionView, R.id.type_selection_button_3));

        // The cancel listener is set once here; each step changes only the button's text, layout
        // and visibility.
        mCancelButton.setOnClickListener(mCancelClickListener);

        return rootView;
    }

    /**
     * Releases the drawables in the view tree and drops view references once the view is torn
     * down.
     */
    @Override
    protected void deflateView() {
        unbindDrawables(getView());

        mSplashView = null;
        mTypeSelectionLayouts = null;
        mDirectionMineButton = null;
        mDirectionMineTextView = null;
        mDirectionOppositeButton = null;
        mDirectionOppositeTextView = null;
        mCancelButton = null;
        mTimerText = null;
    }
}
