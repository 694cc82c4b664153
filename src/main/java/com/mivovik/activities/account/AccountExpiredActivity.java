/*
 * Shows a two-button notice that the subscription is no longer valid, then sends the user on from
 * it. One button or the back key opens LiveOffActivity with an expired-subscription type, and the
 * other button opens SubscriptionActivity. Both screens are started for a result, and
 * onActivityResult picks the next step from the request code. A return from the live-off screen,
 * or a successful purchase, ends in goToMainActivityWithLiveOff, which starts MainActivity on a
 * cleared task with a step extra and finishes this activity.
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
import com.mivovik.activities.LiveOffActivity;
import com.mivovik.activities.MainActivity;
import com.mivovik.inapp.SubscriptionActivity;
import com.mivovik.utils.DebugUtils;

import roboguice.activity.RoboActivity;

public class AccountExpiredActivity extends RoboActivity {

    public static final String CHECK_MESSAGE_ID = "checkMessageId";

    /**
     * Result codes expected back from SubscriptionActivity and checked against resultCode in
     * onActivityResult. The value 25 is also passed to goToLiveOffActivity as an error type, which
     * maps it to the no-product live-off type.
     */
    public static final int BILLING_SUCCEED = 5;
    public static final int ERROR_BILLING_NO_PRODUCT = 25;

    /**
     * Request codes that tell onActivityResult which launched screen is returning, so the two
     * values must stay distinct.
     */
    private static final int REQUEST_CODE_LIVE_OFF_ACTIVITY = 1;
    private static final int REQUEST_CODE_SUBSCRIPTION_ACTIVITY = 2;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        // Back opens the live-off screen and never reaches the superclass, so back does not close
        // this activity. Volume keys return true without the superclass, so their default handling
        // is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goToLiveOffActivity(LiveOffActivity.ACCOUNT_SUB_EXPIRED);
        } else {
            if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                    keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
                handled = super.onKeyDown(keyCode, event);
            }
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume key releases are consumed the same way as presses in onKeyDown, so each press and
        // release pair is handled alike.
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

        showExpiredAccountView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from the live-off screen leads to MainActivity, whatever its resultCode.
        if (requestCode == REQUEST_CODE_LIVE_OFF_ACTIVITY) {
            // Go to MainActivity with PERSISTENT_LIVE_OFF
            goToMainActivityWithLiveOff(true);

        } else if (requestCode == REQUEST_CODE_SUBSCRIPTION_ACTIVITY) {

            // Only codes 25 and 5 are acted on. Any other subscription result, such as a cancel,
            // leaves this notice on screen so the user can choose again.
            if (resultCode == ERROR_BILLING_NO_PRODUCT) {
                goToLiveOffActivity(ERROR_BILLING_NO_PRODUCT);
            } else if (resultCode == BILLING_SUCCEED) {
                goToMainActivityWithLiveOff(false);
            }
        }
    }

    private void showExpiredAccountView() {
        WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
        setContentView(R.layout.generic_message_two_buttons);

        TextView title = (TextView) findViewById(R.id.title);
        TextView content1 = (TextView) findViewById(R.id.content1);
        TextView content2 = (TextView) findViewById(R.id.content2);

        Button buttonToLiveOff = (Button) findViewById(R.id.button2);
        final Button buttonToSubscription = (Button) findViewById(R.id.button1);

        title.setText(R.string.SubscriptionInvalidAlertTitle);
        content1.setText(R.string.SubscriptionInvalidAlertContent);
        content2.setText(R.string.SubscriptionInvalidLiveoffContent);
        buttonToSubscription.setText(R.string.SubscriptionInvalidAlertButton);
        buttonToLiveOff.setText(R.string.NEXT);

        buttonToSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSubscriptionActivity();
            }
        });
        buttonToLiveOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToLiveOffActivity(LiveOffActivity.ACCOUNT_SUB_EXPIRED);
            }
        });
    }

    private void goToLiveOffActivity(int errorType) {
        Intent intent = new Intent(AccountExpiredActivity.this, LiveOffActivity.class);
        // Translates the billing code into the live-off screen's own type. For example, passing 25
        // stores LiveOffActivity.ACCOUNT_NO_PRODUCT under LIVE_OFF_TYPE, while ACCOUNT_SUB_EXPIRED
        // is stored unchanged.
        if (errorType == ERROR_BILLING_NO_PRODUCT) {
            intent.putExtra(LiveOffActivity.LIVE_OFF_TYPE, LiveOffActivity.ACCOUNT_NO_PRODUCT);
        } else {
            intent.putExtra(LiveOffActivity.LIVE_OFF_TYPE, errorType);
        }
        startActivityForResult(intent, REQUEST_CODE_LIVE_OFF_ACTIVITY);
    }

    private void goToSubscriptionActivity() {
        Intent intent = new Intent(AccountExpiredActivity.this, SubscriptionActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SUBSCRIPTION_ACTIVITY);
    }

    private void goToMainActivityWithLiveOff(boolean persistent) {
        // Go to main activity
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes the activities above an existing MainActivity in its task. The
        // finish() below then removes this screen, so back cannot return to the expired notice.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (persistent) {
            DebugUtils.log("trololo", "Go to MainActivity for Live OFF PERSISTENT");
            intent.putExtra(MainActivity.STEP_KEY, MainActivity.Step.PERSISTENT_LIVE_OFF);
        } else {
            // For waiting for server response
            intent.putExtra(MainActivity.STEP_KEY, MainActivity.Step.WAITING_FOR_SERVER);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
}
