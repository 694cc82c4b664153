/*
 * Runs an account settings menu inside a single activity, swapping between a top-level menu, a My
 * Account list, an About screen and an account help screen by calling setContentView again.
 * Boolean flags record which sub-screen is showing. The back key and the save/restore callbacks
 * read those flags to go up one level or rebuild the same screen. A Timer started in onResume
 * checks every second and finishes the activity with a timeout result after 15 seconds without
 * interaction, and onStop cancels it. Menu rows open a sub-screen, start MyCarActivity for a
 * result, or finish with a result code that the caller acts on.
 */
package com.mivovik.activities.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.activities.MainActivity;
import com.mivovik.activities.MyCarActivity;
import com.mivovik.activities.adapters.SettingsViewAdapter;
import com.mivovik.core.contextwrappers.WopataBaseActivity;
import com.mivovik.models.SettingsRow;
import com.mivovik.utils.PersistentDataUtils;
import com.mivovik.utils.ServerUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

public class AccountMenuActivity extends WopataBaseActivity {

    /**
     * Intent extra key. When present and true, onCreate opens the My Account list instead of the
     * top-level menu.
     */
    public static final String MY_ACCOUNT_DATA = "myAccountData";
    /**
     * Request code passed when MyCarActivity is started for a result.
     */
    private static final int REQUEST_CODE_MY_CAR = 1;

    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Time of the last interaction in milliseconds. onResume, onKeyDown and onUserInteraction
     * reset it, and CloseActivityTimerTask compares the current time against it.
     */
    private long mStartTime;
    /**
     * Sub-screen flags. onKeyDown and onSaveInstanceState test them in different fixed orders, so
     * when several are true, the first one tested decides.
     */
    private boolean settingsMyAccountDisplayed = false;
    private boolean settingsAboutViewDisplayed = false;
    private boolean settingsDisconnectViewDisplayed = false;
    private boolean settingsAccountHelpDisplayed = false;
    /**
     * Set by setView to match the menu it built. It decides what row 1 of the top-level menu does.
     */
    private boolean mHasAccount = false;
    /**
     * Bundle key under which the name of the current State constant is saved.
     */
    private static String STATE = "State";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
        super.onCreate(savedInstanceState);
        // The extra must both exist and be true. Otherwise the top-level menu is built.
        if ((getIntent().hasExtra(MY_ACCOUNT_DATA) && getIntent().getExtras().getBoolean(MY_ACCOUNT_DATA))) {
            showMyAccountView();
        } else {
            setView();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Checked in the order About, Help, MyAccount, Disconnected. Example: after About is
        // opened from My Account, both settingsMyAccountDisplayed and settingsAboutViewDisplayed
        // are true, and AboutView is the state that gets saved.
        State state = State.Default;
        if (settingsAboutViewDisplayed) {
            state = State.AboutView;
        } else if (settingsAccountHelpDisplayed) {
            state = State.AccountHelp;
        } else if (settingsMyAccountDisplayed) {
            state = State.MyAccount;
        } else if (settingsDisconnectViewDisplayed) {
            state = State.Disconnected;
        }
        // Saved as the enum name so that onRestoreInstanceState can parse it back with
        // State.valueOf.
        outState.putString(STATE, state.toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
        super.onResume();
        // To reboot countdown if escape
        mStartTime = System.currentTimeMillis();
        // timer for this activity
        // A pause without a stop leaves the previous timer running, so it is cancelled here.
        if (mTimer != null) mTimer.cancel();
        // A new Timer is made on each resume. The task runs at once and then every 1000 ms, and it
        // only finishes the activity once 15 s have passed since mStartTime.
        mTimer = new Timer();
        mTimerTask = new CloseActivityTimerTask();
        mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
        super.onRestoreInstanceState(savedInstanceState);
        // Null when no state was saved; the view built in onCreate then stays. Disconnected hits
        // the default branch and also keeps that view.
        String st = savedInstanceState.getString(STATE);
        State state;
        if (st != null) {
            // valueOf throws IllegalArgumentException for a name that is not a State constant. The
            // saved name comes from onSaveInstanceState.
            state = State.valueOf(st);
            switch (state) {
                case Default:
                    setView();
                    break;
                case AboutView:
                    showAboutView();
                    break;
                case AccountHelp:
                    showAccountHelpView();
                    break;
                case MyAccount:
                    showMyAccountView();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both the task and the timer are cancelled and nulled, so onResume finds no timer to
        // cancel and starts a fresh countdown.
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // To reboot countdown if escape
        mStartTime = System.currentTimeMillis();
        switch (keyCode) {
            // Back goes up one level. Disconnect or About returns to the My Account list, and My
            // Account or Help returns to the top-level menu. At the top level the activity
            // finishes with RESULT_OK, and the event still reaches super.onKeyDown through the
            // break.
            case (KeyEvent.KEYCODE_BACK):
                if (settingsDisconnectViewDisplayed) {
                    settingsDisconnectViewDisplayed = false;
                    showMyAccountView();
                    return true;
                } else if (settingsAboutViewDisplayed) {
                    settingsAboutViewDisplayed = false;
                    showMyAccountView();
                    return true;
                } else if (settingsMyAccountDisplayed) {
                    settingsMyAccountDisplayed = false;
                    setView();
                    return true;
                } else if (settingsAccountHelpDisplayed) {
                    settingsAccountHelpDisplayed = false;
                    setView();
                    return true;
                } else {
                    goToMainMenuActivity(false);
                    break;
                }
            // Volume keys are consumed here and in onKeyUp, so they do nothing while this activity
            // is in front.
            case (KeyEvent.KEYCODE_VOLUME_DOWN):
            case (KeyEvent.KEYCODE_VOLUME_UP):
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key press restarts the 15 second countdown.
        mStartTime = System.currentTimeMillis();
        super.onUserInteraction();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    // Countdown definition
    private class CloseActivityTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread every second. Example: with mStartTime 10000 and a
            // check at 25000, 25000 >= 10000 + 15000, so it finishes with RESULT_TIMEOUT. It keeps
            // firing until onStop cancels it.
            long currentTime = System.currentTimeMillis();
            long timeout = 15000L;
            if (currentTime >= mStartTime + timeout) {
                goToMainMenuActivity(true);
            }
        }
    }

    /**
     * Builds the top-level menu. The title array and icon array are chosen together and read in
     * parallel by index.
     */
    private void setView() {
        // Set view
        setContentView(R.layout.settings_menu);

        // Retrieves connection status
        int liveMode = PersistentDataUtils.getLiveMode(getApplicationContext());

        // Set title and Menu items
        String[] menuContentTitle;
        String[] menuContentIcon;

        // The account menu is used only when an account exists and the stored live mode, kept as
        // an ordinal of MainActivity.Step, is LIVE_ON or PERSISTENT_LIVE_OFF.
        if (PersistentDataUtils.getAccountExist(getApplicationContext())
                && (liveMode == MainActivity.Step.LIVE_ON.ordinal() || liveMode == MainActivity.Step.PERSISTENT_LIVE_OFF.ordinal())) {
            menuContentTitle = getResources().getStringArray(R.array.menu_account);
            menuContentIcon = getResources().getStringArray(R.array.menu_account_icon);
            mHasAccount = true;
        } else {
            menuContentTitle = getResources().getStringArray(R.array.menu_without_account);
            menuContentIcon = getResources().getStringArray(R.array.menu_without_account_icon);
            mHasAccount = false;
        }

        SettingsRow[] rows = new SettingsRow[menuContentTitle.length];
        // One row per title. The icon array is read at the same index, so it needs at least as
        // many entries as the title array, or this throws ArrayIndexOutOfBoundsException.
        for (int cnt = 0, length = menuContentTitle.length; cnt < length; cnt++) {
            rows[cnt] = new SettingsRow(this, menuContentIcon[cnt], menuContentTitle[cnt]);
        }
        SettingsViewAdapter adapter = new SettingsViewAdapter(this, R.layout.setting_item_row, rows);
        // Set title
        setTitle(getResources().getString(R.string.ConfigMenuAccount));

        ListView list = (ListView) findViewById(R.id.listViewMenu);
        list.setAdapter(adapter);
        list.requestFocus();

        ColorDrawable divider = new ColorDrawable(this.getResources().getColor(R.color.settings_divider));
        list.setDivider(divider);
        list.setDividerHeight(1);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of the resource arrays. Row 1 opens subscription when
                // the account menu is shown and account help otherwise, and row 2 always opens
                // help.
                switch (position) {
                    case 0:
                        showMyAccountView();
                        break;
                    case 1:
                        if (mHasAccount) {
                            goToSubscriptionActivity();
                        } else {
                            showAccountHelpView();
                        }
                        break;
                    case 2:
                        showAccountHelpView();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void showAccountHelpView() {
        // The flag is set before the layout changes, so back from this screen returns to the
        // top-level menu.
        settingsAccountHelpDisplayed = true;
        setContentView(R.layout.account_help);
        setAccountHelpView();
    }

    private void setAccountHelpView() {

        setTitle(R.string.accountInformationsButton);

        final TextView textView = (TextView) findViewById(R.id.first_information_content);
        final TextView link = (TextView) findViewById(R.id.link);

        // Account informations
        Timestamp newExpirationDate = new Timestamp(PersistentDataUtils.getExpirationDate(getApplicationContext()) * 1000L);
        SimpleDateFormat dateFormat;
        // A French preference gives day-first dates such as dd-MM-yyyy. Any other language gives
        // year-first yyyy-MM-dd.
        if (PersistentDataUtils.getPrefLanguage(this).equalsIgnoreCase("fr"))
            dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        else
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        textView.setText(getString(R.string.accountInformationsTextAndroid, dateFormat.format(newExpirationDate)));
        link.setText(Html.fromHtml(getString(R.string.AppLink)));

        if (link != null) {
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://" + link.getText().toString()));
                    startActivity(browserIntent);
                }
            });
        }
    }

    private void showMyAccountView() {
        // The About and Help flags are cleared here. The Disconnect flag is left alone; onKeyDown
        // clears it itself before calling this.
        settingsAboutViewDisplayed = false;
        settingsAccountHelpDisplayed = false;
        settingsMyAccountDisplayed = true;
        setContentView(R.layout.settings_menu);
        setMyAccountView();
    }

    private void setMyAccountView() {

        // The item count depends on live mode: LIVE_ON gives three rows, PERSISTENT_LIVE_OFF gives
        // two, and any other mode gives only About. The click cases for positions 1 and 2 are
        // reachable only when those rows exist.
        int liveMode = PersistentDataUtils.getLiveMode(getApplicationContext());

        boolean isInLiveOn = liveMode == MainActivity.Step.LIVE_ON.ordinal();


        // Define view content
        String[] menuContent;
        if (isInLiveOn) {
            menuContent = new String[]{
                    getString(R.string.miscHelpAboutButton),
                    getString(R.string.accountConnectButton),
                    getString(R.string.accountChangeMyCarButton)};
        } else {

            boolean isPersistentLiveOff = liveMode == MainActivity.Step.PERSISTENT_LIVE_OFF.ordinal();

            if (isPersistentLiveOff) {
                menuContent = new String[]{
                        getString(R.string.miscHelpAboutButton),
                        getString(R.string.accountConnectButton)};
            } else {
                menuContent = new String[]{
                        getString(R.string.miscHelpAboutButton)};
            }
        }

        // Define the adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.settings_list_item, menuContent);

        // Set title
        setTitle(R.string.accountConnectButton);

        ListView list = (ListView) findViewById(R.id.listViewMenu);
        list.setAdapter(adapter);
        list.requestFocus();

        ColorDrawable divider = new ColorDrawable(this.getResources().getColor(R.color.settings_divider));
        list.setDivider(divider);
        list.setDividerHeight(1);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens About in place, position 1 finishes with GO_TO_LOGIN, and
                // position 2 starts MyCarActivity.
                switch (position) {
                    case 0:
                        showAboutView();
                        break;
                    case 1:
                        goToLoginActivity();
                        break;
                    case 2:
                        goToMyCarActivity();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void showAboutView() {
        // settingsMyAccountDisplayed stays true. Because onKeyDown checks About first, back from
        // this screen returns to the My Account list.
        settingsAboutViewDisplayed = true;
        setAboutView();
    }

    private void setAboutView() {
        // Fill the view
        setContentView(R.layout.params_my_account_about);

        ScrollView scrollView = (ScrollView) findViewById(R.id.about_scroll);
        // The scroll view takes focus so that key navigation scrolls the about text.
        scrollView.requestFocus();
        TextView nameTitle = (TextView) findViewById(R.id.account_name_title);
        TextView nameContent = (TextView) findViewById(R.id.account_name_content);
        TextView expirationDateTitle = (TextView) findViewById(R.id.account_expiration_date_title);
        TextView expirationDateContent = (TextView) findViewById(R.id.account_expiration_date_content);
        TextView deviceIdTitle = (TextView) findViewById(R.id.device_id_title);
        TextView deviceIdContent = (TextView) findViewById(R.id.device_id_content);

        // Defines account informations
        String deviceId = ServerUtils.getPhoneUniqueIdentifier(getApplicationContext());

        // Same seconds-to-milliseconds conversion and language-based date pattern as the account
        // help screen.
        Timestamp newExpirationDate = new Timestamp(PersistentDataUtils.getExpirationDate(getApplicationContext()) * 1000L);
        SimpleDateFormat dateFormat;
        if (PersistentDataUtils.getPrefLanguage(this).equalsIgnoreCase("fr"))
            dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        else
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String timestamp = dateFormat.format(newExpirationDate);

        // Set title
        setTitle(getResources().getString(R.string.miscHelpAboutButton));

        // Define informations to display
        nameTitle.setText(R.string.accountUsernameLabel);
        nameContent.setText(PersistentDataUtils.getAccountPseudo(getApplicationContext()));
        expirationDateTitle.setText(R.string.accountEndAtLabel);
        expirationDateContent.setText(timestamp);
        deviceIdTitle.setText(R.string.accountDeviceLabel);
        deviceIdContent.setText(deviceId);
    }

    private void goToMainMenuActivity(boolean forTimeOut) {
        // The caller tells an inactivity timeout (RESULT_TIMEOUT) apart from a back press
        // (RESULT_OK) by the result code set before finish.
        if (forTimeOut) {
            setResult(MainMenuActivity.RESULT_TIMEOUT);
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    private void goToLoginActivity() {
        // This screen closes and leaves the login flow to the caller through the result code.
        setResult(MainMenuActivity.GO_TO_LOGIN);
        finish();
    }

    private void goToSubscriptionActivity() {
        setResult(MainMenuActivity.GO_TO_SUBSCRIPTION);
        finish();
    }

    private void goToMyCarActivity() {
        // MyCarActivity is started for a result, so this activity stays underneath. onStop cancels
        // the countdown while it is in front, and onResume restarts it on return with a fresh
        // mStartTime.
        Intent i = new Intent(this, MyCarActivity.class);
        i.putExtra(MyCarActivity.FOR_RESULT_DATA, true);
        startActivityForResult(i, REQUEST_CODE_MY_CAR);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only passes the change to the superclass; the current sub-screen is not rebuilt here.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Constant names are stored in the saved bundle, so renaming one stops states saved under the
     * old name from being restored.
     */
    private enum State{
        Default, MyAccount, AboutView, AccountHelp, Disconnected
    }
}
