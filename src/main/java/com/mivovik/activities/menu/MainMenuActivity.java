/*
 * Shows the top settings list, opens each sub-menu for a result, and can show an about view in
 * place of the list. settingsAboutDisplayed decides which of the two views is drawn on resume, on
 * back and after state restore. Sub-menus report back through negative result codes.
 * onActivityResult turns the login, subscription and timeout codes into finishing this activity
 * with a matching result, so the request travels up to the caller. A location receiver, registered
 * between onResume and onPause, keeps the latest fix for the about view, and a timer closes the
 * screen after 15 seconds without interaction.
 */
package com.mivovik.activities.menu;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.activities.adapters.SettingsViewAdapter;
import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.core.contextwrappers.WopataBaseActivity;
import com.mivovik.managers.LocationManager;
import com.mivovik.models.SettingsRow;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;
import com.mivovik.utils.ServerUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class used to manage items of the settings menu
 */
public class MainMenuActivity extends WopataBaseActivity {
    /**
     * Result codes returned to the caller. Their negative values keep them apart from RESULT_OK
     * (-1), RESULT_CANCELED (0) and RESULT_TIMEOUT (-2).
     */
    public static final int GO_TO_SUBSCRIPTION = -3;
    public static final int GO_TO_LOGIN = -4;
    public static final int QUIT = -5;

    /**
     * AlertMenuActivity returns this when it closes on inactivity, and onActivityResult then
     * closes this menu too.
     */
    protected static final int RESULT_TIMEOUT = -2;
    private Location mCurrentLocation;
    /**
     * True while the about view is shown. It drives the choice of view in onResume, the back
     * handling and the saved state.
     */
    private boolean settingsAboutDisplayed = false;
    private static String STATE = "State";

    /**
     * Listens for the location broadcast named in the constructor and keeps the Location it
     * carries. It is registered in onResume and unregistered in onPause, so updates arrive only
     * while the activity is in front.
     */
    private WpBroadcastReceiver mLocationChangedReceiver = new WpBroadcastReceiver("locationChangedBroadcast") {

        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            // If the extra is absent, getParcelableExtra returns null and setAboutView falls back
            // to LocationManager.
            mCurrentLocation = intent.getParcelableExtra("locationChangedBroadcast.locationData");
        }
    };

    /**
     * One request code per sub-menu. onActivityResult only logs them and dispatches on the result
     * code, so every sub-menu's result is handled the same way.
     */
    private final int REQUEST_SOUND_MENU = 0;
    private final int REQUEST_ALERT_MENU = 1;
    private final int REQUEST_MISC_MENU = 2;
    private final int REQUEST_ACCOUNT_MENU = 3;
    private final long mTimeout = 15000;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Time of the last key press, touch or resume, in milliseconds, read by the timer thread.
     */
    private long mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WikangoAndroidApp.forcePreferenceLanguage(this);
        super.onCreate(savedInstanceState);

        // A true forAccount extra opens the account menu at its default screen, and a true
        // MY_ACCOUNT_DATA extra opens it with that flag set. setView still runs, so this list is
        // drawn underneath and shown when the account menu returns.
        if (getIntent().hasExtra("forAccount") && getIntent().getExtras().getBoolean("forAccount", false)) {
            goToAccountMenuActivity();
        } else if (getIntent().hasExtra(AccountMenuActivity.MY_ACCOUNT_DATA) && getIntent().getExtras().getBoolean(AccountMenuActivity.MY_ACCOUNT_DATA)) {
            goToAccountMenuActivity(true);
        }

        setView();
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so each resume registers the
        // receiver once.
        WikangoBroadcastHandler.unregisterReceiver(getApplicationContext(), mLocationChangedReceiver);

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only which view is showing is saved, as a State name.
        if (settingsAboutDisplayed) {
            outState.putString(STATE, State.Text.toString());
        } else {
            outState.putString(STATE, State.Default.toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        WikangoAndroidApp.forcePreferenceLanguage(this);
        super.onRestoreInstanceState(savedInstanceState);
        String st = savedInstanceState.getString(STATE);
        // With no saved state string, this step leaves the current view as it is.
        if (st != null) {
            State state = State.valueOf(st);
            if (state == State.Text) {
                showAboutView();
            } else {
                setView();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        mStartTime = System.currentTimeMillis();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back from the about view returns to the settings list. Back from the list sets
            // RESULT_OK, finishes, and also passes the key on to the default handling.
            if (settingsAboutDisplayed) {
                settingsAboutDisplayed = false;
                setView();
            } else {
                goToMainActivity();
                res = super.onKeyDown(keyCode, event);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // does nothing
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    public void onResume() {
        WikangoAndroidApp.forcePreferenceLanguage(this);
        super.onResume();
        // Location broadcasts feed mCurrentLocation for the about view, between resume and pause.
        WikangoBroadcastHandler.registerReceiver(getApplicationContext(), mLocationChangedReceiver);
        mStartTime = System.currentTimeMillis();
        // A pause without a stop leaves the previous timer running, so it is cancelled here.
        if (mTimer != null) mTimer.cancel();
        mTimer = new Timer();
        mTimerTask = new InactivityTimerTask();
        mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);

        // The flag survives a pause, so a screen left on the about view comes back to it, with the
        // location text refreshed.
        if (settingsAboutDisplayed) {
            showAboutView();
        } else {
            setView();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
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
    public void onUserInteraction() {
        mStartTime = System.currentTimeMillis();
        super.onUserInteraction();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) ? true : super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugUtils.log("MainMEnu", "onActivityResult(requestCode: " + requestCode + ")");
        // Dispatch is on the result code alone. A sub-menu returning GO_TO_LOGIN or
        // GO_TO_SUBSCRIPTION makes this activity return the same code, and RESULT_TIMEOUT makes it
        // return RESULT_OK. Any other code, such as a plain back from a sub-menu, keeps this menu
        // open.
        switch (resultCode) {
        case GO_TO_LOGIN:
            goToMainActivityForLogin();
            break;
        case GO_TO_SUBSCRIPTION:
            goToMainActivityForSubscription();
            break;
        case RESULT_TIMEOUT:
            goToMainActivity();
            break;
        default:
            break;
        }
    }

    private void setView() {
        setContentView(R.layout.settings_menu);

        // Titles and icon names are parallel resource arrays: row i takes title i and icon i, so
        // the icon array must be at least as long as the title array.
        String[] menuContentTitle = getResources().getStringArray(R.array.menu);
        String[] menuContentIcon = getResources().getStringArray(R.array.menu_icon);

        SettingsRow[] rows = new SettingsRow[menuContentTitle.length];
        for (int cnt = 0, rowCount = menuContentTitle.length; cnt < rowCount; cnt++) {
            rows[cnt] = new SettingsRow(this, menuContentIcon[cnt], menuContentTitle[cnt]);
        }

        SettingsViewAdapter adapter = new SettingsViewAdapter(this, R.layout.setting_item_row, rows);

        setTitle(this.getResources().getString(R.string.AppMenuSettings));

        ListView list = (ListView) findViewById(R.id.listViewMenu);
        list.setAdapter(adapter);
        list.requestFocus();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of the menu resource array: account, alerts, sounds,
                // misc, about, quit. A position above 5 does nothing.
                switch (position) {
                case 0:
                    goToAccountMenuActivity();
                    break;
                case 1:
                    goToAlertMenuActivity();
                    break;
                case 2:
                    goToSoundMenuActivity();
                    break;
                case 3:
                    goToMiscMenuActivity();
                    break;
                case 4:
                    showAboutView();
                    break;
                case 5:
                    goToMainActivityForQuit();
                    break;
                }
            }
        });
    }

    /**
     * The flag is set before the layout swap, so a save during the about view records State.Text.
     */
    private void showAboutView() {
        settingsAboutDisplayed = true;
        setContentView(R.layout.about);
        setAboutView();
    }

    private void setAboutView() {
        ScrollView scroll = (ScrollView) findViewById(R.id.about_scroll);
        TextView appVersionTitle = (TextView) findViewById(R.id.app_version_title);
        TextView appVersionContent = (TextView) findViewById(R.id.app_version_content);
        TextView dbVersionTitle = (TextView) findViewById(R.id.db_version_title);
        TextView dbVersionContent = (TextView) findViewById(R.id.db_version_content);
        TextView dbAlertsTitle = (TextView) findViewById(R.id.db_alerts_title);
        TextView dbAlertsContent = (TextView) findViewById(R.id.db_alerts_content);
        TextView supportTitle = (TextView) findViewById(R.id.support_title);
        TextView supportContent = (TextView) findViewById(R.id.support_content);
        TextView gpsTitle = (TextView) findViewById(R.id.gps_title);
        TextView deviceIdTitle = (TextView) findViewById(R.id.device_id_title);
        TextView deviceIdContent = (TextView) findViewById(R.id.device_id_content);

        scroll.requestFocus();

        setTitle(R.string.miscHelpAboutButton);

        String countryCode = PersistentDataUtils.getCurrentCountryCode(this);
        // The stored update time is in seconds and is multiplied by 1000 to give the milliseconds
        // Timestamp expects, so a stored 60 becomes 60000 ms. The literal 1000L keeps the
        // multiplication in long arithmetic.
        Timestamp lastUpdate = new Timestamp(PersistentDataUtils.getLastUpdateTimeStamp(this, countryCode) * 1000L);
        SimpleDateFormat dateFormat;
        // French puts the day first, as dd-MM-yyyy; every other language gets yyyy-MM-dd.
        if (PersistentDataUtils.getPrefLanguage(this).equalsIgnoreCase("fr")) {
            dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        } else {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        String dbVersion = dateFormat.format(lastUpdate);
        String deviceID = ServerUtils.getPhoneUniqueIdentifier(this);

        appVersionTitle.setText(getString(R.string.miscHelpAboutVersionTitle, getString(R.string.__APP_NAME_)));
        appVersionContent.setText(getString(R.string.miscHelpParrotAboutVersionText, getString(R.string.__APP_NAME_), ((WikangoAndroidApp) getApplication())
                .getApplicationVersion(this)));
        dbVersionTitle.setText(R.string.miscHelpAboutDBTitle);
        dbVersionContent.setText(getString(R.string.miscHelpAboutDBText, countryCode.toUpperCase(), dbVersion));
        dbAlertsTitle.setText(getString(R.string.alerts) + " :");
        dbAlertsContent.setText(String.valueOf(WikangoAndroidApp.sDatabase.getAlertsCount()));
        supportTitle.setText("Support");
        supportContent.setText("mobile@vendor.example");
        // Tapping the support text opens a chooser for a send intent filled in with the support
        // address and the report subject.
        supportContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // set the type to 'email'
                emailIntent.setType("plain/text");
                // set the address
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "mobile@vendor.example" });
                // the mail subject
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.AppMenuReport));
                startActivity(Intent.createChooser(emailIntent, ""));
            }
        });

        // The last broadcast fix is preferred, with the location manager's last location as the
        // fallback. If neither exists, the GPS line keeps its layout text.
        Location loc = mCurrentLocation;
        if (loc == null) {
            loc = LocationManager.getLastLocation();
        }
        if (loc != null) {
            // Latitude and longitude get five decimals and accuracy two. String.format uses the
            // default locale, so the decimal separator can be a comma.
            gpsTitle.setText(getString(R.string.miscHelpAboutLocationText, String.format("%.5f", loc.getLatitude()), String.format("%.5f", loc.getLongitude()), String
                    .format("%.2f", loc.getAccuracy())));
        }

        deviceIdTitle.setText(R.string.accountDeviceLabel);
        deviceIdContent.setText(deviceID);
    }

    /**
     * Each sub-menu is started for a result, so its negative codes come back through
     * onActivityResult.
     */
    private void goToAlertMenuActivity() {
        Intent intent = new Intent(this, AlertMenuActivity.class);
        startActivityForResult(intent, REQUEST_ALERT_MENU);
    }

    private void goToMiscMenuActivity() {
        Intent intent = new Intent(this, MiscMenuActivity.class);
        startActivityForResult(intent, REQUEST_MISC_MENU);
    }

    private void goToSoundMenuActivity() {
        Intent intent = new Intent(this, SoundMenuActivity.class);
        startActivityForResult(intent, REQUEST_SOUND_MENU);
    }

    /**
     * The flag travels as the MY_ACCOUNT_DATA extra; only the second branch in onCreate passes
     * true.
     */
    private void goToAccountMenuActivity(boolean goToMyAccount) {
        Intent intent = new Intent(this, AccountMenuActivity.class);
        intent.putExtra(AccountMenuActivity.MY_ACCOUNT_DATA, goToMyAccount);
        startActivityForResult(intent, REQUEST_ACCOUNT_MENU);
    }

    private void goToAccountMenuActivity() {
        goToAccountMenuActivity(false);
    }

    /**
     * RESULT_OK is used both for a normal back and for this menu's own inactivity timeout.
     */
    private void goToMainActivity() {
        setResult(RESULT_OK);
        finish();
    }

    private void goToMainActivityForQuit() {
        setResult(QUIT);
        finish();
    }

    private void goToMainActivityForLogin() {
        setResult(GO_TO_LOGIN);
        finish();
    }

    private void goToMainActivityForSubscription() {
        setResult(GO_TO_SUBSCRIPTION);
        finish();
    }

    private class InactivityTimerTask extends TimerTask {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // Checked once a second. If the last interaction was at 100000 ms, the menu finishes
            // on the first run at or after 115000 ms and returns RESULT_OK, not a timeout code.
            if (currentTime >= mStartTime + mTimeout) {
                goToMainActivity();
            }
        }
    }

    private enum State {
        Default, Text
    }

}
