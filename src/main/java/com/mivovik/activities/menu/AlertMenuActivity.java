/*
 * Runs the alert settings screen as three views swapped inside one activity with setContentView: a
 * toggle list, a list of alert categories, and a voice/beep/mute choice for one category.
 * mCurrentStep records which view is shown, and the back key and saved-state restore both dispatch
 * on it to go one level up or rebuild the same view. Choices are read from and written straight to
 * PersistentDataUtils, so there is nothing to commit on exit. A timer started in onResume and
 * stopped in onStop finishes the activity with a timeout result after 15 seconds without key
 * presses or touches.
 */
package com.mivovik.activities.menu;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.activities.adapters.RadioCustomAdapter;
import com.mivovik.activities.adapters.SometimesCheckableCustomAdapter;
import com.mivovik.core.contextwrappers.WopataBaseActivity;
import com.mivovik.media.WikangoSoundItem;
import com.mivovik.models.SettingsRow;
import com.mivovik.models.alerts.Alert;
import com.mivovik.utils.PersistentDataUtils;

import java.util.Timer;
import java.util.TimerTask;

public class AlertMenuActivity extends WopataBaseActivity {
    /**
     * Category labels and their matching Alert.Category values, filled in onResume for the current
     * zone. Index i of one array pairs with index i of the other, so both must keep the same
     * length and order. Being static, they are shared by every instance of this activity.
     */
    private static String[] sAlertsCategoriesTitles;
    private static Alert.Category[] sAlertsCategoriesValues;

    /**
     * Index into the category arrays of the category whose sound is being edited. It is restored
     * only when the step is AlertSounds.
     */
    private int mCurrentAlertCategoryPosition;
    /**
     * Which of the three views is shown. Each show...View method sets it first, and onKeyDown,
     * onSaveInstanceState and onRestoreInstanceState read it.
     */
    private Step mCurrentStep;
    /**
     * Time of the last key press, touch or resume, in milliseconds. It is volatile because the
     * timer thread reads it while the UI thread writes it.
     */
    private volatile long mStartTime;
    private Timer mTimer;
    private TimerTask mTimerTask;

    private final static String POSITION = "currentPosition";
    private final static String STEP = "currentStep";
    /**
     * Idle time in milliseconds before the activity closes itself. The timer checks once a second,
     * so closing happens up to about a second after the limit.
     */
    private final static long TIMEOUT = 15000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language is forced before super and before any view is built, so every getString
        // below returns text in the preferred language.
        WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());

        super.onCreate(savedInstanceState);
        showDefaultView();
    }

    @Override
    protected void onResume() {
        WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());

        super.onResume();
        mStartTime = System.currentTimeMillis();
        // A pause without a stop leaves the previous timer running, so it is cancelled here.
        if (mTimer != null) mTimer.cancel();
        mTimer = new Timer();
        mTimerTask = new InactivityTimerTask();
        // With zero delay and a one-second period, the task runs at once and then every second,
        // comparing the clock with mStartTime.
        mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);

        // Zone 2 gets six categories and any other zone five. The category view and the sound view
        // index these arrays, so they are rebuilt on each resume to follow the current zone.
        if (WikangoAndroidApp.getCurrentZone() == 2) {
            sAlertsCategoriesTitles = new String[]{
                    getString(R.string.alertsStaticTitleLabel),
                    getString(R.string.alertsStreetlightTitleLabel),
                    getString(R.string.alertsDangerTitleLabel),
                    getString(R.string.alertsStaticMobileTitleLabel),
                    getString(R.string.alertsLiveMobileTitleLabel),
                    getString(R.string.alertsLiveDangerTitleLabel),
            };
            sAlertsCategoriesValues = new Alert.Category[]{
            Alert.Category.SpeedCamera,
            Alert.Category.RedLightCamera,
            Alert.Category.DangerousLocation,
            Alert.Category.MobileCamera,
                    Alert.Category.LiveAlerts,
            Alert.Category.LiveDanger,
            };
        } else {
            sAlertsCategoriesTitles = new String[]{
                    getString(R.string.alertsZone1DangerousLocationTitleLabel),
                    getString(R.string.alertsZone1PotentialRiskZoneTitleLabel),
                    getString(R.string.alertsDangerTitleLabel),
                    getString(R.string.alertsZone1TrafficCongestionTitleLabel),
                    getString(R.string.alertsZone1LiveRiskZoneTitleLabel)
            };
            sAlertsCategoriesValues = new Alert.Category[]{
                Alert.Category.Zone1DangerousLocation,
                Alert.Category.Zone1PotentialRiskZone,
                Alert.Category.DangerousLocation,
                Alert.Category.Zone1TrafficCongestion,
                Alert.Category.Zone1LiveRiskZone
            };
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the step name and the category index are kept; the rest of each view is rebuilt
        // from persisted settings on restore.
        outState.putString(STEP, mCurrentStep.name());
        outState.putInt(POSITION, mCurrentAlertCategoryPosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());

        super.onRestoreInstanceState(savedInstanceState);
        // The step is stored by name, so renaming a Step constant makes valueOf throw
        // IllegalArgumentException for states saved under the old name.
        mCurrentStep = Step.valueOf(savedInstanceState.getString(STEP));
        switch (mCurrentStep) {
        case Default:
            showDefaultView();
            break;
        case AlertCategories:
            showAlertCategoriesView();
            break;
        case AlertSounds:
            // The category index is read back only for the sound view, the one view that needs it.
            mCurrentAlertCategoryPosition = savedInstanceState.getInt(POSITION);
            showAlertSoundTypeView(mCurrentAlertCategoryPosition);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onStop() {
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean res = true;
        mStartTime = System.currentTimeMillis();
        // Back moves one level up: the sound view goes to the categories, the categories go to the
        // toggle list, and the toggle list closes the activity with RESULT_OK. The key is consumed
        // in every case, so res stays true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (mCurrentStep) {
            case Default:
                goToMainMenuActivity(false);
                break;
            case AlertCategories:
                showDefaultView();
                break;
            case AlertSounds:
                showAlertCategoriesView();
                break;
            default:
                break;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Does nothing
        } else {
            res = super.onKeyDown(keyCode, event);
        }

        return res;
    }

    @Override
    public void onUserInteraction() {
        mStartTime = System.currentTimeMillis();
        super.onUserInteraction();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Volume keys are consumed on release as well as on press, so they neither reach the
        // default handling nor change anything here.
        return (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) ? true : super.onKeyUp(keyCode, event);
    }

    private void showDefaultView() {
        mCurrentStep = Step.Default;
        setContentView(R.layout.settings_menu);
        setTitle(R.string.alerts);

        // Zone 1 shows zone-specific labels for rows 1 and 2. The rows keep the same positions and
        // the same three persisted flags in both layouts.
        boolean currentZoneIsProtocol = WikangoAndroidApp.getCurrentZone() == 1;
        SettingsRow[] defaultMenuContent;
        if (!currentZoneIsProtocol) {
            defaultMenuContent = new SettingsRow[] {
                    new SettingsRow(-1, getString(R.string.ConfigMenuSound)),
                    new SettingsRow(-1, getString(R.string.alertsStaticMobileTitleLabel)),
                    new SettingsRow(-1, getString(R.string.alertsLiveMobileTitleLabel)),
                    new SettingsRow(-1, getString(R.string.SettingsAlertsFastDeclaration)),
            };
        } else {
            defaultMenuContent = new SettingsRow[] {
                    new SettingsRow(-1, getString(R.string.ConfigMenuSound)),
                    new SettingsRow(-1, getString(R.string.alertsZone1PotentialRiskZoneTitleLabel)),
                    new SettingsRow(-1, getString(R.string.alertsZone1LiveRiskZoneTitleLabel)),
                    new SettingsRow(-1, getString(R.string.SettingsAlertsFastDeclaration)),
            };
        }

        ListView list = (ListView) findViewById(R.id.listViewMenu);
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.settings_divider)));
        list.setDividerHeight(1);
        final SometimesCheckableCustomAdapter adapter = new SometimesCheckableCustomAdapter(this, defaultMenuContent);
        // Row 0 only opens the category list and is never marked. Rows 1 to 3 show the stored
        // flags for mobile alerts, live alerts and quick declaration.
        adapter.setChecked(1, PersistentDataUtils.getAlertMobileActivation(this));
        adapter.setChecked(2, PersistentDataUtils.getAlertLiveActivation(this));
        adapter.setChecked(3, PersistentDataUtils.getQuickDeclarationActivation(this));
        list.setAdapter(adapter);
        list.requestFocus();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean newValue;
                switch (position) {
                case 0:
                    showAlertCategoriesView();
                    break;
                case 1:
                    // Each toggle reads the stored value, inverts it, stores it, then updates the
                    // row, so the row mirrors what was saved. For example, a stored true becomes
                    // false after one click.
                    newValue = !PersistentDataUtils.getAlertMobileActivation(AlertMenuActivity.this);
                    PersistentDataUtils.setAlertMobileActivation(AlertMenuActivity.this, newValue);
                    adapter.setChecked(1, newValue);
                    break;
                case 2:
                    newValue = !PersistentDataUtils.getAlertLiveActivation(AlertMenuActivity.this);
                    PersistentDataUtils.setAlertLiveActivation(AlertMenuActivity.this, newValue);
                    adapter.setChecked(2, newValue);
                    break;
                case 3:
                    newValue = !PersistentDataUtils.getQuickDeclarationActivation(AlertMenuActivity.this);
                    PersistentDataUtils.setQuickDeclarationActivation(AlertMenuActivity.this, newValue);
                    adapter.setChecked(3, newValue);
                    break;
                }
            }
        });
    }

    private void showAlertCategoriesView() {
        mCurrentStep = Step.AlertCategories;
        setContentView(R.layout.settings_menu);
        setTitle(R.string.ConfigMenuSound);

        ListView list = (ListView) findViewById(R.id.listViewMenu);
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.settings_divider)));
        list.setDividerHeight(1);
        // Rows come straight from the static titles built in onResume, so their order matches
        // sAlertsCategoriesValues and a clicked position can be passed on as the category index.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.settings_list_item,
                sAlertsCategoriesTitles);
        list.setAdapter(adapter);
        list.requestFocus();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showAlertSoundTypeView(position);
            }
        });
    }

    private void showAlertSoundTypeView(int position) {
        mCurrentStep = Step.AlertSounds;
        mCurrentAlertCategoryPosition = position;
        // The position picks both the title and the category from the parallel arrays. A position
        // past their end throws ArrayIndexOutOfBoundsException.
        final String title = sAlertsCategoriesTitles[position];
        final Alert.Category category = sAlertsCategoriesValues[position];

        setContentView(R.layout.settings_menu);
        setTitle(title);

        final String[] soundMenuContent = new String[] { getString(R.string.alertsVoice), getString(R.string.alertsBip), getString(R.string.alertsMute) };
        final ListView list = (ListView) findViewById(R.id.listViewMenu);
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.settings_divider)));
        list.setDividerHeight(1);
        // Rows are matched to the sound type by position. The stored type's ordinal selects the
        // starting row, and a click stores the type for that position, so Voice, Bip and Mute must
        // stay in the type's declaration order. For example, a stored type with ordinal 2 starts
        // with the third row, Mute, selected.
        final RadioCustomAdapter adapter = new RadioCustomAdapter(this, soundMenuContent,
                PersistentDataUtils.getAlertSoundType(this, category).ordinal());

        list.setAdapter(adapter);
        list.requestFocus();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PersistentDataUtils.setAlertSoundType(AlertMenuActivity.this, category, WikangoSoundItem.Type.valueOf(position));
                adapter.setSelected(position);
            }
        });
    }

    private void goToMainMenuActivity(boolean forTimeOut) {
        if (forTimeOut) {
            // RESULT_TIMEOUT is handled in MainMenuActivity's onActivityResult, which then closes
            // that menu too instead of showing it again.
            setResult(MainMenuActivity.RESULT_TIMEOUT);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    private final class InactivityTimerTask extends TimerTask {

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // If the last interaction was at 100000 ms, the check stays false until the clock
            // reaches 115000 ms, then closes the activity with the timeout result.
            if (currentTime >= mStartTime + TIMEOUT) {
                goToMainMenuActivity(true);
            }
        }
    }

    /**
     * The three nested views, from the top level down; back moves one constant toward Default.
     */
    private enum Step {
        Default, AlertCategories, AlertSounds
    }

}
