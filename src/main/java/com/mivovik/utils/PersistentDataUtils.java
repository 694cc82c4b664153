package com.mivovik.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mivovik.R;
import com.mivovik.activities.MainActivity;
import com.mivovik.config.ApplicationConfig;
import com.mivovik.config.DebugConfig;
import com.mivovik.media.WikangoSoundItem;
import com.mivovik.models.Speed;
import com.mivovik.models.alerts.Alert;

import java.util.Locale;

/**
 * Typed accessors over the default shared preferences. Every setter writes synchronously and
 * returns the commit result; every getter returns a fixed default when the key was never written.
 */
public class PersistentDataUtils {

    /*
     * Keys list.
     */
    private static final String	IS_FIRST_LAUNCH				 = "isFirstLaunch";
    /**
     * Holds the enum ordinal, not the name, so reordering Speed.Unit constants changes what
     * existing stored values mean.
     */
    private static final String	SPEED_UNIT					 	    = "speedUnit";
    private static final String TOTAL_USER		                 = "total_user";
    private static final String LAST_UPDATE_DATE                = "lastupdate";
    private static final String COUNTRY_CODE                    = "country";
    private static final String ALERT_LIVE_ACTIVATION              = "alert_live_activation";
    private static final String ALERT_MOBILE_ACTIVATION              = "alert_mobile_activation";
    private static final String SOUND_ACTIVATED              = "sound_activated";
    private static final String SOUND_VOLUME              = "sound_volume";
    private static final String QUICK_DECLARATION_ACTIVATION = "quick_declaration_activation";
    private static final String USER_SOUND_PROFIL              = "user_sound_profil";
    private static final String USER_SOUND_VOLUME              = "user_sound_volume";
    private static final String NIGHT_MODE              = "night_mode";

    /*
     * Car configuration data
     */
    private static final String CAR_COLOR                   = "car_color";
    private static final String CAR_MODEL                   = "car_model";
    /*
     * Account configuration data
     */
    private static final String ACCOUNT_EXIST                  = "account_exist";
    private static final String ACCOUNT_ID                     = "accountId";
    private static final String ACCOUNT_PSEUDO                 = "Account_Pseudo";
    private static final String ACCOUNT_SUBSCRIPTIONINFOS      = "Account_Subscription_Information";
    private static final String ACCOUNT_EXPIRATIONDATE         = "Account_Expiration_Date";
    private static final String ACCOUNT_SUBSCRIPTION_DURATION  = "accountSubscriptionDuration";

    /*
     * Default values.
     */
    private static final boolean	IS_FIRST_LAUNCH_DEFAULT		= true;

    /*
     * Sound volume
     */
    private static int DEFAULT_VOLUME = 30;

    /**
     * Store the "is first launch" preference.
     *
     * @param context Calling Context.
     * @return Whether the data has been written or not.
     */
    public static boolean setIsFirstLaunch(Context context, boolean isFirstLaunch) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(IS_FIRST_LAUNCH, isFirstLaunch);
        return saveEditions(editor);
    }

    public static boolean getIsFirstLaunch(Context context) {
        return getPreferences(context).getBoolean(IS_FIRST_LAUNCH, IS_FIRST_LAUNCH_DEFAULT);
    }

    /**
     * Store the application language preference.
     *
     * @param context Calling Context.
     * @return Whether the data has been written or not.
     */
    public static boolean setPrefLanguage(Context context, String newlang) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("listPrefLanguage", newlang);
        return saveEditions(editor);
    }

    /**
     * Return the application language preference.
     *
     * @param context Calling Context.
     * @return The preference value.
     */
    public static String getPrefLanguage(Context context) {
        // When nothing is stored, the device language is used, but only if it appears in
        // R.array.language_values_pref.
        String language = getPreferences(context).getString("listPrefLanguage", Locale.getDefault().getLanguage());
        String[] values = context.getApplicationContext().getResources().getStringArray(R.array.language_values_pref);
        for (String lang : values) {
            // A stored or device language that is not in the list falls through to the reset
            // below.
            if (language.equals(lang))
                return lang;
        }

        // default language for the application is EN.
        setPrefLanguage(context, "en");
        return "en";
    }

    /**
     * Store the application speed unit preference.
     *
     * @param context Calling Context.
     * @return Whether the data has been written or not.
     */
    public static boolean setSpeedUnit(Context context, Speed.Unit unit) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(SPEED_UNIT, unit.ordinal());
        return saveEditions(editor);
    }

    /**
     * Return the application speed unit preference.
     *
     * @param context Calling Context.
     * @return The preference value.
     */
    public static Speed.Unit getSpeedUnit(Context context) {
        // The default comes from DebugConfig.DEFAULT_UNIT. Like the setter, this relies on
        // ordinals matching Speed.Unit's declaration order.
        return Speed.Unit.valueOf(getPreferences(context).getInt(SPEED_UNIT, DebugConfig.DEFAULT_UNIT.ordinal()));
    }

    /**
     * Store the number of user from the server.
     *
     * @param context Calling Context.
     * @return Whether the data has been written or not.
     */
    public static boolean setTotalUser(Context context, String totalNbSd) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(TOTAL_USER, totalNbSd);
        return saveEditions(editor);
    }

    /**
     * Return the number of user on MivoVik from the server side.
     *
     * @param context Calling Context
     * @return the number of user.
     */
    public static String getTotalUser(Context context) {
        // The default is returned as a display string until the server value has been stored.
        return getPreferences(context).getString(TOTAL_USER, "3.099.631");
    }

    /**
     * Store the update preference.
     *
     * @param context Calling Context.
     * @boolean Activate or desactivate updates.
     */
    public static boolean setUpdateActivation(Context context, Boolean activated) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("update_key", activated);
        return saveEditions(editor);
    }

    public static boolean getUpdateActivation(Context context) {
        return getPreferences(context).getBoolean("update_key", true);
    }

    /**
     * Store the Advanced road panel ACTIVATION .
     *
     * @param context Calling Context.
     * @boolean Activate or desactivate Xtended Panel road.
     */
    public static boolean setAdvancedRoadPanelMode(Context context, Boolean advancedMode) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("advanced_road_panel_mode", advancedMode);
        return saveEditions(editor);
    }

    public static boolean getAdvancedRoadPanelMode(Context context) {
        return getPreferences(context).getBoolean("advanced_road_panel_mode", false);
    }

    /**
     * store the current country where user are and wich one MivoVik SDB should be download (or has been download.)
     * @param context
     * @param countryCode : specify the country iso code for mivovik sdb ( by example Fr, Ch, FrECh)
     * @return Whether the data has been written or not.
     */
    public static boolean setCurrentCountryCode(Context context, String countryCode) {
        // Null, empty and "0" are rejected without writing and return false, so the last valid
        // country code is kept.
        if (countryCode != null && !countryCode.equalsIgnoreCase("") && !countryCode.equals("0")) {
            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.putString(COUNTRY_CODE, countryCode);
            return saveEditions(editor);
        } else
            return false;
    }

    public static String getCurrentCountryCode(Context context) {
        // With no stored code, the device locale's country is lowercased, so the stored and
        // default forms can differ in case.
        return getPreferences(context).getString(COUNTRY_CODE, Locale.getDefault().getCountry().toLowerCase());
    }

    /**
     * store the local working database last update time ( not the real last MivoVik server Update time, )
     *
     * @param context
     * @param lastUpdate timesamp
     * @param country  counrycode
     * @return Whether the data has been written or not.
     */
    public static boolean setLastUpdateTimeStamp(Context context, long lastUpdate, String country) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // "gb" and "en" share the "uk" key, so the timestamp is the same whichever alias is
        // passed. country must not be null.
        if (country.toLowerCase().equals("gb") || country.toLowerCase().equals("en"))
            country = "uk";

        // The key is per country, e.g. "FR" gives "fr_lastupdate".
        editor.putLong(country.toLowerCase() + "_" + LAST_UPDATE_DATE, lastUpdate);
        return saveEditions(editor);
    }

    /**
     * return working database last update
     * @param context
     * @param country
     * @return the stored timestamp, or 0.
     */
    public static long getLastUpdateTimeStamp(Context context, String country) {
        if (country.toLowerCase().equals("gb") || country.toLowerCase().equals("en"))
            country = "uk";

        // 0 means no update has been recorded for that country.
        return getPreferences(context).getLong(country.toLowerCase() + "_" + LAST_UPDATE_DATE, 0);
    }

    /**
     * set AlertLive mode.
     * see Main activity Step list for detail.
     * @param context calling context
     * @param mode. the mode to be set.
     * @return Whether the data has been written or not.
     */
    public static boolean setLiveMode(Context context, int mode) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("live_mode", mode);
        return saveEditions(editor);
    }

    /**
     * return the AlertLive mode
     * @param context
     * @return the stored mode.
     */
    public static int getLiveMode(Context context) {
        // Stored as an ordinal of MainActivity.Step; the default is LIVE_ON.
        return getPreferences(context).getInt("live_mode", MainActivity.Step.LIVE_ON.ordinal());
    }

    /**
     * save the status of the current account. if account exist or not.
     * @param context
     * @param exist if current account of user exist on MivoVik server or not.
     * @return Whether the data has been written or not.
     */
    public static boolean setAccountExist(Context context, boolean exist) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(ACCOUNT_EXIST, exist);
        return saveEditions(editor);
    }

    /**
     * return whether the current account exists.
     * @param context
     * @return the stored status.
     */
    public static boolean getAccountExist(Context context) {
        return getPreferences(context).getBoolean(ACCOUNT_EXIST, false);
    }

    public static boolean setAccountId(Context context, String accountId) {
        // Same guard as the country code: null, empty and "0" are refused and the previous id
        // stays stored.
        if (accountId != null && !accountId.equalsIgnoreCase("") && !accountId.equals("0")) {
            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.putString(ACCOUNT_ID, accountId);
            return saveEditions(editor);
        }
        return false;

    }

    public static boolean setSubscriptionInfos(Context context, String SubscriptionInfos) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(ACCOUNT_SUBSCRIPTIONINFOS, SubscriptionInfos);
        return saveEditions(editor);
    }

    public static boolean setSubscriptionDuration(Context context, int SubscriptionDuration) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(ACCOUNT_SUBSCRIPTION_DURATION, SubscriptionDuration);
        return saveEditions(editor);
    }

    public static int getSubscriptionDuration(Context context) {
        return getPreferences(context).getInt(ACCOUNT_SUBSCRIPTION_DURATION, 0);
    }

    public static String getAccountId(Context context) {
        // An empty string means no id has been stored.
        return getPreferences(context).getString(ACCOUNT_ID, "");
    }

    public static boolean setAccountPseudo(Context context, String pseudo) {
        // Null, empty and "0" pseudos are refused and leave the stored value unchanged.
        if (pseudo != null && !pseudo.equalsIgnoreCase("") && !pseudo.equals("0")) {
            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.putString(ACCOUNT_PSEUDO, pseudo);
            return saveEditions(editor);
        }
        return false;
    }

    public static String getAccountPseudo(Context context) {
        return getPreferences(context).getString(ACCOUNT_PSEUDO, "--");
    }

    public static String getSubscriptionInfos(Context context) {
        return getPreferences(context).getString(ACCOUNT_SUBSCRIPTIONINFOS, "none");
    }

    public static boolean setExpirationDate(Context context, long expireDate) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong(ACCOUNT_EXPIRATIONDATE, expireDate);
        return saveEditions(editor);
    }

    public static long getExpirationDate(Context context) {
        // This fixed number is returned until an expiration date has been stored.
        return getPreferences(context).getLong(ACCOUNT_EXPIRATIONDATE, 1326097455);
    }


    public static boolean setCarModel(Context context, String carModel) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(CAR_MODEL, carModel);
        return saveEditions(editor);
    }

    public static String getCarModel(Context context) {
        return getPreferences(context).getString(CAR_MODEL, "1");
    }

    public static boolean setCarColor(Context context, String carColor) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(CAR_COLOR, carColor);
        return saveEditions(editor);
    }

    public static String getCarColor(Context context) {
        return getPreferences(context).getString(CAR_COLOR, "Red");
    }

    /**
     * Splits a combined value into model and color and stores both. Null, empty and "0" are
     * refused with false.
     */
    public static boolean setCarData(Context context, String carData) {
        if (carData != null && carData.length() != 0 && !carData.equals("") && !carData.equals("0")) {
            int i = 0;
            String carModel = "";
            // leading digits are the model, the rest is the color
            while (i < carData.length() && Character.isDigit(carData.charAt(i))) {
                carModel += carData.substring(i, i + 1);
                i++;
            }
            String carColor = carData.substring(i);
            setCarModel(context, carModel);
            setCarColor(context, carColor);
            // Returns true even if either commit fails; the two results are ignored.
            return true;
        } else {
            return false;
        }
    }

    public static boolean setAlertLiveActivation(Context context, boolean alertLive) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(ALERT_LIVE_ACTIVATION, alertLive);
        return saveEditions(editor);
    }

    public static boolean getAlertLiveActivation(Context context) {
        return getPreferences(context).getBoolean(ALERT_LIVE_ACTIVATION, true);
    }

    public static boolean setQuickDeclarationActivation(Context context, boolean quickDeclar) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(QUICK_DECLARATION_ACTIVATION, quickDeclar);
        return saveEditions(editor);
    }

    public static boolean getQuickDeclarationActivation(Context context) {
        return getPreferences(context).getBoolean(QUICK_DECLARATION_ACTIVATION, true);
    }

    public static boolean setAlertMobileActivation(Context context, boolean alertMobile) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(ALERT_MOBILE_ACTIVATION, alertMobile);
        return saveEditions(editor);
    }

    public static boolean getAlertMobileActivation(Context context) {
        return getPreferences(context).getBoolean(ALERT_MOBILE_ACTIVATION, true);
    }

    public static boolean setAlertSoundType(Context context, Alert.Category category, WikangoSoundItem.Type type) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // The key is the category's enum name and the value the Type ordinal, so renaming a
        // category or reordering Type changes what is read back.
        editor.putInt(category.name(), type.ordinal());
        return saveEditions(editor);
    }

    public static WikangoSoundItem.Type getAlertSoundType(Context context, Alert.Category category) {
        // Per-category defaults apply only until a type is stored: MobileCamera and
        // Zone1PotentialRiskZone default to Mute, DangerousLocation to Bip, all others to Voice.
        if (category == Alert.Category.MobileCamera)
            return WikangoSoundItem.Type.valueOf(getPreferences(context).getInt(Alert.Category.MobileCamera.name(), WikangoSoundItem.Type.Mute.ordinal()));
        else if (category == Alert.Category.DangerousLocation)
            return WikangoSoundItem.Type.valueOf(getPreferences(context).getInt(Alert.Category.DangerousLocation.name(), WikangoSoundItem.Type.Bip.ordinal()));
        else if (category == Alert.Category.Zone1PotentialRiskZone)
            return WikangoSoundItem.Type.valueOf(getPreferences(context).getInt(Alert.Category.Zone1PotentialRiskZone.name(), WikangoSoundItem.Type.Mute.ordinal()));
        else
            return WikangoSoundItem.Type.valueOf(getPreferences(context).getInt(category.name(), WikangoSoundItem.Type.Voice.ordinal()));
    }

    public static boolean setSoundActivated(Context context, boolean soundActivated) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(SOUND_ACTIVATED, soundActivated);
        return saveEditions(editor);
    }

    public static boolean getSoundActivated(Context context) {
        return getPreferences(context).getBoolean(SOUND_ACTIVATED, true);
    }

    public static boolean setSoundVolume(Context context, int volume) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(SOUND_VOLUME, volume);
        return saveEditions(editor);
    }

    /**
     * Maps the preference value to a system mode: 0 is automatic, 1 is day, any other value is
     * night.
     */
    public static boolean setNightMode(Context context, int mode) {
        int nightMode;
        // 0 automatic, 1 off, 2 on, as MiscMenuActivity stores it and MainActivity reads it.
        switch (mode) {
            case 0:
                nightMode = UiModeManager.MODE_NIGHT_AUTO;
                break;
            case 1:
                nightMode = UiModeManager.MODE_NIGHT_NO;
                break;
            default:
                nightMode = UiModeManager.MODE_NIGHT_YES;
                break;
        }
        // The system mode is applied before the value is persisted. If the commit fails, the
        // system mode has still changed.
        UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
        uiModeManager.setNightMode(nightMode);

        SharedPreferences.Editor editor = getPreferences(context).edit();
        // The raw 0/1/other value is stored, not the UiModeManager constant.
        editor.putInt(NIGHT_MODE, mode);
        return saveEditions(editor);
    }

    public static int getNightMode(Context context) {
        // Defaults to 0, automatic.
        return getPreferences(context).getInt(NIGHT_MODE, 0);
    }

    public static int getSoundVolume(Context context) {
        // DEFAULT_VOLUME applies only while no volume is stored, and it can be changed at runtime
        // by setDefaultSound.
        return getPreferences(context).getInt(SOUND_VOLUME, DEFAULT_VOLUME);
    }

    public static void setDefaultSound(int volume) {
        // Not persisted: it lasts only for the process and changes the fallback of getSoundVolume.
        DEFAULT_VOLUME = volume;
    }

    public static int getDefaultSound() {
        return DEFAULT_VOLUME;
    }

    public static boolean setUserSoundProfil(Context context, int type) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(USER_SOUND_PROFIL, type);
        return saveEditions(editor);
    }

    public static int getUserSoundProfil(Context context) {
        return getPreferences(context).getInt(USER_SOUND_PROFIL, 2);
    }

    public static boolean setUserSoundVolume(Context context, int volume) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(USER_SOUND_VOLUME, volume);
        return saveEditions(editor);
    }
    public static int getUserSoundVolume(Context context) {
        return getPreferences(context).getInt(USER_SOUND_VOLUME, ApplicationConfig.DEFAULT_VOLUME);
    }
    /*
     * Private helper part.
     */

    private static SharedPreferences getPreferences(Context context) {
        // Uses the default preferences file, so the keys share one namespace with any preference
        // screens that use the same file.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static boolean saveEditions(SharedPreferences.Editor editor) {
        // commit() writes to disk on the calling thread and returns false if the write fails.
        return editor.commit();
    }
}
