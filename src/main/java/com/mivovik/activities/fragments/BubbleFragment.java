/*
 * Keeps user messages in a static list shared by every instance and plays them on the main thread.
 * start marks this instance and the shared flag as running. showNextMessage polls one message,
 * sets its text and schedules itself again after the message's duration; an empty poll stops and
 * removes the fragment. Hiding or destroying the view calls stop, which cancels the pending step
 * and clears the flag, so the remaining messages stay queued for the next instance. The queue and
 * the shared flag are read and written only under sLock.
 */
package com.mivovik.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.activities.MainActivity;
import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.models.UserMessage;
import com.mivovik.utils.DebugUtils;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Shows the queued user messages one after the other in R.id.bubble, each for its duration in
 * seconds. The queue is static, so messages wait there while MainActivity refuses to show the
 * bubble, and a new instance picks up where the replaced one stopped. Once the queue is empty the
 * fragment removes itself.
 */
public class BubbleFragment extends Fragment {

    public static final String TAG = BubbleFragment.class.getSimpleName() + ".tag";

    private static final Object sLock = new Object();
    /**
     * Waiting messages in arrival order. poll takes from the head, so they show first in, first
     * out.
     */
    private static final LinkedList<UserMessage> sMessages = new LinkedList<UserMessage>();
    /**
     * True while an instance is showing the queue. New messages then simply wait for their turn,
     * so MainActivity does not replace the running bubble.
     */
    private static boolean sRunning = false;

    /**
     * Bound to the main looper, so the timed step runs on the UI thread, where mContentText may be
     * touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mContentText;
    /**
     * Per-instance counterpart of sRunning. It makes start and stop idempotent, so repeated hidden
     * changes do not set or clear the shared flag twice, and it tells a late showNextMessage to do
     * nothing.
     */
    private boolean mShowing = false;

    private final Runnable mShowNextRunnable = new Runnable() {
        @Override
        public void run() {
            showNextMessage();
        }
    };

    public BubbleFragment() {
    }

    /**
     * Null lists and null entries are skipped; duplicates are kept and shown twice. Adding only
     * fills the queue and does not start a bubble.
     */
    public static void addAll(final ArrayList<UserMessage> messages) {
        if (messages != null) {
            synchronized (sLock) {
                for (UserMessage message : messages) {
                    if (message != null) {
                        sMessages.add(message);
                    }
                }
            }
        }
    }

    /**
     * A bubble is needed when messages are waiting and no bubble is already going through them.
     */
    public static boolean shouldBeDisplayed() {
        synchronized (sLock) {
            return !sMessages.isEmpty() && !sRunning;
        }
    }

    /**
     * Drops the waiting messages. The message on screen stays until its time is up.
     */
    public static void clear() {
        synchronized (sLock) {
            sMessages.clear();
        }
    }

    public static void sendMessage(final Context context, final int messageResId) {
        sendMessage(context, new UserMessage(context.getString(messageResId)));
    }

    public static void sendMessage(final Context context, final int messageResId, final int seconds) {
        sendMessage(context, new UserMessage(context.getString(messageResId), seconds));
    }

    /**
     * The message goes through the user messages broadcast, like the server's ones, so
     * MainActivity queues it and decides whether the bubble may be shown.
     */
    private static void sendMessage(final Context context, final UserMessage message) {
        ArrayList<UserMessage> messages = new ArrayList<UserMessage>(1);
        messages.add(message);
        WikangoBroadcastHandler.sendUserMessagesReceivedBroadcast(context, messages);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bubble, container, false);
        mContentText = (TextView) view.findViewById(R.id.content);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment added hidden waits for onHiddenChanged(false) before it starts.
        if (!isHidden()) {
            start();
        }
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden bubble stops, so that shouldBeDisplayed lets MainActivity replace it later.
        if (hidden) {
            stop();
        } else {
            start();
        }
    }

    @Override
    public void onDestroyView() {
        // Stopping before the view is dropped keeps a pending step from running against a released
        // view.
        stop();
        mContentText = null;
        super.onDestroyView();
    }

    private void start() {
        if (!mShowing) {
            mShowing = true;
            synchronized (sLock) {
                sRunning = true;
            }
            // The first message shows at once; the rest follow through mShowNextRunnable.
            showNextMessage();
        }
    }

    private void stop() {
        mHandler.removeCallbacks(mShowNextRunnable);
        if (mShowing) {
            mShowing = false;
            synchronized (sLock) {
                sRunning = false;
            }
        }
    }

    private void showNextMessage() {
        // Guards against a step that reaches here after stop.
        if (!mShowing) {
            return;
        }

        UserMessage message;
        synchronized (sLock) {
            message = sMessages.poll();
        }

        if (message != null) {
            DebugUtils.log("BubbleFragment", "showNextMessage(" + message + ")");
            // Server messages come from the surround's "html" field, so the content is read as HTML.
            if (mContentText != null && message.getContent() != null) {
                mContentText.setText(Html.fromHtml(message.getContent()));
            }
            // The duration is in seconds and 1000L makes the product a long, so a duration of 5
            // posts the next step after 5000 ms.
            mHandler.postDelayed(mShowNextRunnable, message.getDuration() * 1000L);
        } else {
            // An empty queue ends the run. stop clears the shared flag before removal, so
            // shouldBeDisplayed turns true again as soon as new messages arrive.
            stop();
            remove();
        }
    }

    private void remove() {
        if (getView() != null) {
            // Hiding the view first keeps the bubble off screen even if the removal does not go
            // through.
            getView().setVisibility(View.GONE);
        }
        // removeFragment swallows the IllegalStateException of a commit after the state is saved;
        // the view is already gone then, and the next replace drops this instance.
        if (getActivity() instanceof MainActivity && !getActivity().isFinishing()) {
            ((MainActivity) getActivity()).removeFragment(BubbleFragment.class);
        }
    }
}
