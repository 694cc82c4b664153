package com.mivovik.utils;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.mivovik.config.ServerConfig;
import com.mivovik.core.managers.ManagerHandler;
import com.mivovik.managers.LocationManager;
import com.mivovik.managers.SurroundManager;
import com.mivovik.models.Distance;
import com.mivovik.models.Speed;
import com.mivovik.models.alerts.Alert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.http.HttpResponse;

/**
 * Helpers that build server URLs and the key/value maps sent in requests.
 */
public class ServerUtils {

    /**
     * Cache set by the two-argument getServerUrl; the one-argument form returns it once set.
     */
    static private String serverUrl = null;

    /**
     * Return the server URL for a given context.<br/>
     * Since the function is using the device unique Id,
     * the calling context is not really important.
     *
     * @param context      Application context.
     *
     * @return The server mobibs URL.
     */
    static public String getServerUrl(Context context) {
        if (null != serverUrl)
            return serverUrl;
        // Only reached before any URL has been built. The deterministic, non-random form is used.
        return getServerUrl(context, false);
    }

    /**
     * Return a new server URL for a given context.<br/>
     * Since the function is using the device unique Id,
     * the calling context is not really important.
     *
     * @param context      Application context.
     * @param activateRnd  Activate the random module.
     *
     * @return The server mobibs URL.
     */
    static public String getServerUrl(Context context, boolean activateRnd) {
        /*
         * Device ID.
         */
        String deviceSerialId  = getPhoneUniqueIdentifier(context);
        int    offset          = 0;

        /*
         * Apply random if requested.
         */
        if (activateRnd) {
            Random rnd = new Random();
            // The random offset replaces the device-derived server choice for this and all later
            // cached lookups.
            offset += rnd.nextInt();
        }
        // The checksum value is reduced modulo 256 before being turned into hex, e.g. 0xab gives
        // "ab".
        String serverId = Integer.toHexString(getChecksumValue(deviceSerialId, offset)).toLowerCase();
        if (1 == serverId.length()) {
            // A single digit is padded on the right, e.g. 5 gives "50", not "05".
            serverId += "0";
        }
        else
        if (2 < serverId.length()) {
            // A negative sum yields eight hex digits; the two before the last are kept, e.g.
            // "ffffffab" gives "fa".
            serverId = serverId.substring(serverId.length()-3, serverId.length()-1);
        }

        /*
         * Set the URL.
         */
        serverUrl  = ServerConfig.serverUrl();
        // Every "!!" in the configured URL is replaced by the two-character server id.
        serverUrl  = serverUrl.replaceAll("!!", serverId);
        return serverUrl;
    }

    /**
     * Return the back office URL.
     *
     * @return The back office URL.
     */
    static public String getBackOfficeUrl() {
        return System.getProperty(ServerConfig.SERVER_URL_PROPERTY, "https://backoffice.vendor.example:4343/services/prod/6.1/");
    }


    private static int getChecksumValue(String s, int offsetValue) {
        Checksum check = new CRC32();
        byte[] array = s.getBytes();
        check.update(array, 0, array.length);
        // The long CRC plus the int offset is reduced modulo 256; with a negative offset the
        // result can be negative.
        return (int)((check.getValue() + offsetValue) % 256);
    }

    static public String getPhoneUniqueIdentifier(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        // A null or all-zero device id is replaced by one fixed id, so all such devices map to the
        // same server id.
        if (null == deviceId || deviceId.equals("000000000000000"))
            deviceId= "354957032733886";
        return deviceId;
    }

    /**
     * Return the response as a string.
     *
     * @param res HTTP response from server.
     *
     * @return The server response as a string.
     *
     * @throws IOException
     */
    static public String responseString(HttpResponse res) throws IOException {
        String body = "";
        // Line terminators are dropped, so a multi-line body comes back joined into one line.
        BufferedReader br = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
        String line = null;
        for (;;) {
            if (null == (line = br.readLine()))
                break;
            body += line;
        }
        return body;
    }

    /**
     * Finish the request adequately
     *
     * @param res
     */
    public static void finishRequest(HttpResponse res) {
        try {
            // Consuming the entity releases the underlying connection. A failure is only logged
            // and never thrown.
            res.getEntity().consumeContent();
        }
        catch (IOException e) {
            DebugUtils.log("ServerUtils.", "IOException in finishRequest() : " + e.getMessage());
        }
    }

    /**
     * Return various internal application information.
     *
     * @param context Application context.
     *
     * @return The phone statistics as a Map object.
     */
    static public Map<String, String> getPhoneStats(Context context) {
        Map<String, String> phoneStats = new HashMap<String, String>();
        /*
         * Required fields.
         */
        phoneStats.put("stats[language]",    PersistentDataUtils.getPrefLanguage(context).toUpperCase());
        phoneStats.put("stats[appId]",       String.valueOf(0));
        // Used when the package lookup fails, so the field is never missing.
        String appVersion = "3.8.0.8";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
        }
        catch (Exception e) { appVersion = "3.8.0.8"; }
        phoneStats.put("stats[appVersion]",  appVersion);
        // The API level is sent as a number, not the release name.
        phoneStats.put("stats[osVersion]",   String.format("%d", Build.VERSION.SDK_INT));
        phoneStats.put("stats[hardVersion]", Build.MODEL);
        return phoneStats;
    }

    /**
     * Return the position information sent to the server.
     *
     * @param location      Current location.
     * @param loadExtra     Set as true to load more information.
     * @param roadName      Road name.
     *
     * @return The SD info as a Map object.
     */
    static public Map<String, String> getSDInfo(Location location, boolean loadExtra, String roadName) {
        Map<String, String> SDInfo = new HashMap<String, String>();
        // With no location passed, the last known location is used.
        Location loc = (null != location) ? location : LocationManager.getLastLocation();
        // String.format uses the default locale, which may print a comma decimal separator, e.g.
        // "48,85600" becomes "48.85600".
        SDInfo.put("sdInfo[lat]",          String.format("%.5f", loc.getLatitude()).replace(',', '.'));
        SDInfo.put("sdInfo[lon]",          String.format("%.5f", loc.getLongitude()).replace(',', '.'));
        SDInfo.put("sdInfo[heading]",      (String.format("%.0f", loc.getBearing()).replace(',', '.')));
        // Location speed is in m/s and is sent in km/h, e.g. 10 m/s gives "36".
        SDInfo.put("sdInfo[speed]",        String.format("%.0f", (3.6 * loc.getSpeed())).replace(',', '.'));
        SDInfo.put("sdInfo[accuracy]",     String.format("%.0f", loc.getAccuracy()).replace(',', '.'));
        SDInfo.put("sdInfo[positionType]", String.format("%d", LocationManager.PositionType.typeForLocation(loc).ordinal()));
        /*
         * Add extra information if needed.
         */
        if (loadExtra) {
            SurroundManager sm = ManagerHandler.getManager(SurroundManager.class);
            // Extra fields are skipped entirely when no SurroundManager is registered.
            if (null != sm) {
                Speed    speed    = sm.getAverageSpeedManager().getAverageSpeed();
                Distance distance = sm.getDistanceCalculatorManager().getDistance();
                // A missing speed or distance is sent as "0" so the key is always present.
                SDInfo.put("sdInfo[averageSpeed]",    (speed != null) ? String.format("%d", (int)speed.valueForUnit(Speed.Unit.KMH)) : "0");
                SDInfo.put("sdInfo[distanceCovered]", (distance != null) ? String.format("%d", (int)distance.valueForUnit(Distance.Unit.M)) : "0");
            }
        }
        /*
         * Road name.
         */
        if (roadName != null && !roadName.equalsIgnoreCase("")) {
            SDInfo.put("sdInfo[road]",        roadName);
        }
        /*
         * Return the generated built map.
         */
        return SDInfo;
    }

    /**
     * Return an alert information.
     *
     * @param loc   Current location.
     * @param alert     Current alert.
     * @param direction Event direction, as 0 for forward, any other value for reverse.
     *
     * @return The Alert info as a Map object.
     */
    static public Map<String, String> getAlertInfo(Location loc, Alert alert, int direction) {
        // Truncates the bearing and normalises it to 0..359; the next line sends north as 360,
        // giving a 1..360 range.
        int heading = (int) ((int) loc.getBearing() + 360) % 360;
        if (heading == 0) heading = 360;

        Map<String, String> alertInfo = new HashMap<String, String>();
        alertInfo.put("alert[typeId]",         String.format("%d", alert.getType()));
        alertInfo.put("alert[lat]",            String.format("%.5f", loc.getLatitude()).replace(',', '.'));
        alertInfo.put("alert[lon]",            String.format("%.5f", loc.getLongitude()).replace(',', '.'));
        alertInfo.put("alert[heading]",        String.format("%d", heading));
        // Converts m/s to km/h and truncates, e.g. 9.9 m/s gives 35.
        alertInfo.put("alert[speed]",          String.format("%d", (int)(loc.getSpeed()*3.6)));
        // Only 0 means forward; any other value means reverse.
        alertInfo.put("alert[alertDirection]", direction == 0 ? "forward" : "reverse");
        return alertInfo;
    }
}
