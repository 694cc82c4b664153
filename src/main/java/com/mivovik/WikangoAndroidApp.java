/*
 * Keeps process-wide static state and helpers that screens call without an instance: the
 * preferred-language switch, the zone taken from server replies, and the density and display-size
 * lookups. onCreate stores the resources' display metrics in sMetrics. The density helpers read
 * that field and fall back to the system metrics if they are called earlier. The instance methods
 * start and stop WopataAppService and read the package version. addApplicationModules hands
 * RoboGuice the module for the application's injector.
 */
package com.mivovik;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.inject.Module;
import com.mivovik.config.ApplicationConfig;
import com.mivovik.core.Database;
import com.mivovik.core.application.WopataBaseApplicationModule;
import com.mivovik.core.contextwrappers.WopataAppService;
import com.mivovik.utils.PersistentDataUtils;

import java.util.List;
import java.util.Locale;

import roboguice.application.RoboApplication;

/**
 * Application of the manifest. Holds the process-wide state shared by the screens: the alerts
 * database, the server zone, the display metrics and the once-per-process location settings flag.
 */
public class WikangoAndroidApp extends RoboApplication {

    /**
     * Buckets returned by getScreenDensity; getRationalIconSizeByDensity turns each one into an
     * icon divisor.
     */
    public static enum Density {
        LDPI, MDPI, HDPI, XHDPI
    }

    /**
     * Opened by the splash screen (or lazily by AlertManager) and shared until the process ends.
     */
    public static Database sDatabase = null;

    /**
     * The application resources' metrics, set in onCreate before any screen starts.
     */
    public static DisplayMetrics sMetrics = null;

    /**
     * The location settings screen is offered only once per process.
     */
    public static boolean sHasAlreadyDisplayedLocationSettings = false;

    /**
     * Zone code sent by the server with the route infos (1 is the protocol zone).
     */
    private static int sCurrentZone = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Once this is set, getMetrics uses the application's metrics instead of the system ones.
        sMetrics = getResources().getDisplayMetrics();
    }

    @Override
    protected void addApplicationModules(List<Module> modules) {
        // RoboGuice builds the application's injector from the modules in this list.
        modules.add(new WopataBaseApplicationModule());
    }

    // =====================================================================
    // Language
    // =====================================================================

    /**
     * Makes the preferred language the default locale and the locale of the context's resources,
     * so strings loaded afterwards come in that language.
     */
    public static void forcePreferenceLanguage(Context context) {
        // Built from the stored language code alone, with no country, so region-specific resources
        // are not chosen.
        Locale locale = new Locale(PersistentDataUtils.getPrefLanguage(context));
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy of the current configuration is changed, so every other setting is kept and only
        // the locale differs.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        // Updating the resources applies the locale to strings loaded from them afterwards; text
        // already shown is not reloaded.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    // =====================================================================
    // Service and version
    // =====================================================================

    public void startWopataService() {
        WopataAppService.start(this);
    }

    /**
     * Stops the service; its onDestroy ends the process.
     */
    public void destroyApp() {
        WopataAppService.stop(this);
    }

    /**
     * Reads the versionName of the context's own package. When the package can't be found or its
     * versionName is null, ApplicationConfig.DEFAULT_APPLICATION_VERSION is returned instead.
     */
    public String getApplicationVersion(Context context) {
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        return version != null ? version : ApplicationConfig.DEFAULT_APPLICATION_VERSION;
    }

    // =====================================================================
    // Zone
    // =====================================================================

    public static void setCurrentZone(int zone) {
        // A plain static field: it starts at 0 and keeps the last value set until the process
        // ends.
        sCurrentZone = zone;
    }

    public static int getCurrentZone() {
        return sCurrentZone;
    }

    // =====================================================================
    // Display
    // =====================================================================

    private static DisplayMetrics getMetrics() {
        // Until onCreate sets sMetrics, the system resources' metrics are used, so the helpers
        // below work at any time.
        return sMetrics != null ? sMetrics : Resources.getSystem().getDisplayMetrics();
    }

    /**
     * The density bucket of the screen; anything above xhdpi counts as XHDPI.
     */
    public static Density getScreenDensity() {
        // Buckets by upper bounds. With the platform values 120, 160 and 240, a 213 dpi screen is
        // HDPI and a 320 dpi screen is XHDPI.
        int dpi = getMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return Density.LDPI;
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return Density.MDPI;
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return Density.HDPI;
        }
        return Density.XHDPI;
    }

    /**
     * Divisor of icon sizes given in xhdpi pixels: 1 on xhdpi, 1.5 on hdpi, 2 on mdpi and 3 on
     * ldpi. For example the 142.5 x 192 zone icon becomes 95 x 128 on hdpi.
     */
    public static double getRationalIconSizeByDensity() {
        switch (getScreenDensity()) {
            case LDPI:
                return 3.0;
            case MDPI:
                return 2.0;
            case HDPI:
                return 1.5;
            // XHDPI and every denser screen keep the xhdpi size unchanged.
            default:
                return 1.0;
        }
    }

    /**
     * Width and height of the display in pixels, in the current orientation.
     */
    @SuppressWarnings("deprecation")
    public static Point getDisplaySize(Display display) {
        Point size = new Point();
        // Display.getSize exists from HONEYCOMB_MR2 (API 13); older platforms only have the
        // deprecated getWidth and getHeight, hence the suppressed warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.set(display.getWidth(), display.getHeight());
        }
        return size;
    }
}
