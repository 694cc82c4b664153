/*
 * The caller creates the fragment and passes the alert, location and road name through the
 * setters. onCreateView restores them from saved state, builds the question and raises the static
 * running flag, and onActivityCreated starts the timeout. Each click, and the timeout, leads into
 * answer, which runs at most once per instance. answer sends the choice as a real-time-alert
 * request from the application context when an alert is set, then close lowers the flag and asks
 * MainActivity to remove the fragment. The request's listener turns the result into a bubble
 * message through BubbleFragment.sendMessage.
 */
package com.mivovik.activities.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.activities.MainActivity;
import com.mivovik.communication.ServerConnection;
import com.mivovik.communication.listeners.SendRTARequestListener;
import com.mivovik.enums.ConfirmationType;
import com.mivovik.models.alerts.Alert;
import com.mivovik.utils.DebugUtils;

/**
 * Asks whether the live alert just passed is still there. Confirm sends VALIDATED, delete sends
 * DELETED, cancel sends UNKNOWN, and no answer within CONFIRMATION_TIMEOUT sends NO_RESPONSE.
 * Each answer closes the fragment and calls MainActivity.onConfirmationClosed().
 */
public class ConfirmationFragment extends Fragment {

    public static final String TAG = ConfirmationFragment.class.getSimpleName() + ".tag";
    private static final String ALERT_KEY = ConfirmationFragment.class.getSimpleName() + ".alertKey";
    private static final String LOCATION_KEY = ConfirmationFragment.class.getSimpleName() + ".locationKey";
    private static final String ROAD_NAME_KEY = ConfirmationFragment.class.getSimpleName() + ".roadNameKey";

    /**
     * This is how many milliseconds the question stays without an answer.
     */
    private static final int CONFIRMATION_TIMEOUT = 10000;

    /**
     * This flag is static, like DeclarationFragment's: MainActivity reads it to hold the bubble back.
     * It is set in onCreateView and cleared when the fragment closes or its view is destroyed.
     */
    private static boolean sRunning = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Alert mAlert;
    private Location mLocation;
    private String mCurrentRoadName;
    /**
     * Set by the first answer. Later clicks, or a timeout that was already queued, return early,
     * so only one request is sent.
     */
    private boolean mClosed = false;

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            answer(ConfirmationType.NO_RESPONSE);
        }
    };

    /**
     * Each answer's image and its caption share this one listener, so tapping either part of an
     * answer counts the same.
     */
    private final View.OnClickListener mAnswerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            int id = view.getId();
            if (id == R.id.confirm || id == R.id.confirm_txt) {
                answer(ConfirmationType.VALIDATED);
            } else if (id == R.id.delete || id == R.id.delete_txt) {
                answer(ConfirmationType.DELETED);
            } else if (id == R.id.cancel) {
                answer(ConfirmationType.UNKNOWN);
            }
        }
    };

    public ConfirmationFragment() {
    }

    public static boolean isRunning() {
        return sRunning;
    }

    /**
     * A missing alert or location gives false, since a Circle alert measures from the location.
     */
    public static boolean canBeConfirmed(final Context context, final Alert alert, final Location location) {
        return context != null && alert != null && location != null && alert.canBeConfirm(context, location);
    }

    /**
     * Action 0 is the declaration (full alert info), so each answer is sent as its ordinal plus one:
     * VALIDATED 1, DELETED 2, NO_RESPONSE 3, UNKNOWN 4.
     */
    private static int actionFor(final ConfirmationType type) {
        // Depends on the declaration order of ConfirmationType; reordering its constants changes
        // the action numbers sent.
        return type.ordinal() + 1;
    }

    /**
     * The setters are for the caller before the fragment's view is built. On a restore,
     * onCreateView overwrites only the fields whose saved value is non-null.
     */
    public void setAlert(final Alert alert) {
        mAlert = alert;
    }

    public void setLocation(final Location location) {
        mLocation = location;
    }

    public void setCurrentRoadName(final String roadName) {
        mCurrentRoadName = roadName;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Only non-null saved values are copied, so a field set through a setter is not erased by
        // an empty saved slot.
        if (savedInstanceState != null) {
            if (savedInstanceState.getParcelable(ALERT_KEY) != null) {
                mAlert = savedInstanceState.getParcelable(ALERT_KEY);
            }
            if (savedInstanceState.getParcelable(LOCATION_KEY) != null) {
                mLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }
            if (savedInstanceState.getString(ROAD_NAME_KEY) != null) {
                mCurrentRoadName = savedInstanceState.getString(ROAD_NAME_KEY);
            }
        }

        View view = inflater.inflate(R.layout.confirmation, container, false);

        TextView title = (TextView) view.findViewById(R.id.title);
        if (title != null) {
            title.setText(R.string.DeclareAlertValidateTitle);
        }
        setAnswerView(view, R.id.confirm);
        setAnswerView(view, R.id.delete);
        // The cancel answer has no caption view to fill, so it only gets the click listener.
        setAnswerView(view, R.id.cancel);
        setAnswerText(view, R.id.confirm_txt, R.string.DeclareAlertValidateLabel);
        setAnswerText(view, R.id.delete_txt, R.string.DeclareAlertInvalidateLabel);

        // Raised with the view rather than on creation, so the flag follows the view's life;
        // onDestroyView and close lower it.
        sRunning = true;
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A restored question gets a full timeout again.
        mHandler.removeCallbacks(mTimeoutRunnable);
        // Posted on the main looper, so the NO_RESPONSE answer runs on the UI thread like the
        // clicks do.
        mHandler.postDelayed(mTimeoutRunnable, CONFIRMATION_TIMEOUT);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The alert and the location are stored as Parcelables, so the question can be rebuilt
        // after the activity is recreated.
        outState.putParcelable(ALERT_KEY, mAlert);
        outState.putParcelable(LOCATION_KEY, mLocation);
        outState.putString(ROAD_NAME_KEY, mCurrentRoadName);
    }

    @Override
    public void onDestroyView() {
        // Removed from outside (MainActivity.clearTemporaryFragments): no answer is sent.
        mHandler.removeCallbacks(mTimeoutRunnable);
        sRunning = false;
        super.onDestroyView();
    }

    private void setAnswerView(final View root, final int viewId) {
        View answerView = root.findViewById(viewId);
        if (answerView != null) {
            // A layout without this id simply offers one answer fewer.
            answerView.setOnClickListener(mAnswerClickListener);
        }
    }

    private void setAnswerText(final View root, final int viewId, final int textResId) {
        View answerView = root.findViewById(viewId);
        // instanceof also rejects null, so a missing caption view is skipped.
        if (answerView instanceof TextView) {
            ((TextView) answerView).setText(textResId);
            answerView.setOnClickListener(mAnswerClickListener);
        }
    }

    /**
     * Sends the answer once, then closes. The request reports back after the fragment is gone, so
     * its listener keeps the application context for the result bubble.
     */
    private void answer(final ConfirmationType type) {
        // Without an activity there is no context for the request. Nothing is sent, and this path
        // does not close the fragment.
        if (mClosed || getActivity() == null) {
            return;
        }
        mClosed = true;
        mHandler.removeCallbacks(mTimeoutRunnable);
        DebugUtils.log("ConfirmationFragment", "answer(" + type + ")");

        final Context appContext = getActivity().getApplicationContext();
        // Without an alert no request goes out, but the fragment still closes.
        if (mAlert != null) {
            // The action sent is actionFor(type), for example 1 for VALIDATED. The success
            // callback hands back an action, which successMessageFor maps to a string.
            ServerConnection.getInstance(appContext).startRealTimeAlerts(new SendRTARequestListener() {
                @Override
                public void onSendRTARequestSucceed(final int action) {
                    // NO_RESPONSE has no success string, so a timed-out answer that succeeds shows
                    // nothing.
                    int messageResId = successMessageFor(action);
                    if (messageResId != 0) {
                        BubbleFragment.sendMessage(appContext, messageResId);
                    }
                }

                @Override
                public void onSendRTARequestError(final int responseCode) {
                    // A missed question fails silently; an answer the user gave reports the failure.
                    if (type != ConfirmationType.NO_RESPONSE) {
                        BubbleFragment.sendMessage(appContext, R.string.DeclareAlertValidateFail);
                    }
                }
            }, mLocation, actionFor(type), mAlert, 0, mCurrentRoadName);
        }

        // close runs right after sending, without waiting for the server's reply.
        close();
    }

    /**
     * Any other action gives 0, which the caller treats as no message.
     */
    private static int successMessageFor(final int action) {
        if (action == actionFor(ConfirmationType.VALIDATED)) {
            return R.string.DeclareAlertValidateSuccess;
        } else if (action == actionFor(ConfirmationType.DELETED)) {
            return R.string.DeclareAlertInvalidateSuccess;
        } else if (action == actionFor(ConfirmationType.UNKNOWN)) {
            return R.string.DeclareAlertUnknownSuccess;
        }
        return 0;
    }

    private void close() {
        // Lowered before the activity check, so the flag drops even when no removal follows.
        sRunning = false;
        if (getActivity() instanceof MainActivity && !getActivity().isFinishing()) {
            MainActivity activity = (MainActivity) getActivity();
            // removeFragment swallows the IllegalStateException of a commit after the state is saved.
            activity.removeFragment(ConfirmationFragment.class);
            // Called only when the activity is a live MainActivity, after the removal has been
            // requested.
            activity.onConfirmationClosed();
        }
    }
}
