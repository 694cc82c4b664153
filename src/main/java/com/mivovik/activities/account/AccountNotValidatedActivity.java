/*
 * Shows a one-button notice that the account is not yet confirmed, then sends the user to
 * LoginActivity. The button, the center or back key, or a 30-second java.util.Timer all end in
 * goToLoginActivity. That method cancels the timer and its task, starts LoginActivity on a cleared
 * task and finishes this screen.
 */
package com.mivovik.activities.account;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.activity.RoboActivity;

public class AccountNotValidatedActivity extends RoboActivity {

    /**
     * Delay in milliseconds for Timer.schedule: 30 * 1000 = 30,000 ms, which is 30 seconds.
     */
    private static final long sGoToLoginActivityDelay = 30 * 1000;
    /**
     * Each instance builds its own task because a TimerTask can be scheduled only once. The task
     * runs on the timer's background thread, not the UI thread.
     */
    private TimerTask mGoToLoginActivityTask = new TimerTask() {

        @Override
        public void run() {
            goToLoginActivity();
        }
    };
    private Timer mTimer;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BACK) {
            // Hitting the center key or back key both launch login activity
            goToLoginActivity();
        } else {
            // Volume keys return true without calling the superclass, so their default handling is
            // skipped, while other keys keep normal handling.
            if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                    keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
                handled = super.onKeyDown(keyCode, event);
            }
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());

        showAccountNotValidatedView();

        // Start a timer to auto launch login activity after 30sec
        mTimer = new Timer();
        // A one-shot schedule: the task fires once, unless goToLoginActivity or onDestroy cancels
        // it first.
        mTimer.schedule(mGoToLoginActivityTask, sGoToLoginActivityDelay);
    }

    @Override
    protected void onDestroy() {
        // A screen destroyed before the delay does not open the login screen later.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

    private void showAccountNotValidatedView() {
        WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
        setContentView(R.layout.generic_message_one_button);

        final TextView title = (TextView) findViewById(R.id.title);
        final TextView content = (TextView) findViewById(R.id.content);
        final Button createAccountButton = (Button) findViewById(R.id.button);
        createAccountButton.setText(R.string.LoginRegisterButton);
        title.setText(R.string.AccountUnconfirmedTitle);
        content.setText(R.string.AccountUnconfirmedContent);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button stops repeated taps from starting the login screen again.
                createAccountButton.setEnabled(false);
                goToLoginActivity();
            }
        });
    }

    private void goToLoginActivity() {
        // Stop our timer
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mGoToLoginActivityTask != null) {
            mGoToLoginActivityTask.cancel();
            mGoToLoginActivityTask = null;
        }

        // Go to login activity
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
}
