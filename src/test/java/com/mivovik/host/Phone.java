/*
 * Puts a simulated phone around the app under Robolectric. A stack of Entry records stands for the
 * task's activities, from bottom to front, and a map of ServiceControllers for its running
 * services. Tests call launch or start, then run or runUntil, which repeat step: feed a GPS fix,
 * advance the main looper 100 ms, sleep to keep near the wall clock, and serve what the app asked
 * the system for. That means intents it started, activities it finished and task moves to the
 * back. A System.exit from app code is refused by ExitGuard and sets exited, which ends every run
 * loop.
 */
package com.mivovik.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone around the app under Robolectric: it plays the launcher's and the system's part and no
 * more. It starts the activities and services that the app asks for, hands results back, idles the
 * main looper, gives the device an IMEI and GPS fixes, lets MediaPlayer play, and ends the run where
 * a device would end the process (System.exit). It is a touch-screen phone: its windows are in touch
 * mode, and its keys go to the activity in front.
 */
public class Phone {
    /**
     * Reported as the device id unless the phone.imei system property is set, and used by Backend
     * as the deviceId of the test account.
     */
    public static final String DEFAULT_IMEI = "356938035643809";
    /**
     * Simulated time that each step advances the main looper.
     */
    private static final long STEP_MS = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last entry is the activity in front, and the entries below it are the rest of the back
     * stack.
     */
    private final List<Entry> stack = new ArrayList<>();
    /**
     * Keyed by service class name, so a second start of a running service reuses its controller
     * and only delivers another start command.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Simple names of every screen shown, in order and with repeats, counted by runUntilReached.
     */
    private final List<String> reached = new ArrayList<>();
    private File screensDir;
    private boolean exited;
    /** The app's task was sent to the back (moveTaskToBack): the launcher is in front. */
    private boolean inBack;
    private Location fix;
    /**
     * Uptime of the last fix sent; -1 makes the next step send the current fix at once and without
     * moving it.
     */
    private long lastFixAt;
    private final long clockStart = SystemClock.uptimeMillis();
    /**
     * Paired with clockStart so that step can compare simulated elapsed time with wall elapsed
     * time; it is not final because step shifts it when the phone falls behind.
     */
    private long wallStart = System.nanoTime();

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        /**
         * The entry that started this one, which receives its result when it closes.
         */
        final Entry caller;

        Entry(ActivityController<? extends Activity> controller, int requestCode, Entry caller) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.caller = caller;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** Thrown instead of ending the JVM where the app calls System.exit. */
    private static class ProcessExit extends SecurityException {
    }

    @SuppressWarnings("removal")
    public Phone() {
        // Permissions are granted up front, so the app never has to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(System.getProperty("phone.imei", DEFAULT_IMEI));
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // Every MediaPlayer source reports a 500 ms duration and no preparation delay, so sounds
        // start and end.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The guard is installed once per JVM, and later phones find it already in place.
        if (!(System.getSecurityManager() instanceof ExitGuard)) {
            System.setSecurityManager(new ExitGuard());
        }
    }

    @SuppressWarnings("removal")
    private static class ExitGuard extends SecurityManager {
        /**
         * Empty permission checks let everything else through; only exits are filtered.
         */
        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkPermission(java.security.Permission perm, Object context) {
        }

        /** Only the app's own System.exit is held back; the test runner's goes through. */
        @Override
        public void checkExit(int status) {
            // getClassContext lists the classes on the call stack; any app class there outside the
            // host package means the exit was asked for by app code.
            for (Class<?> cls : getClassContext()) {
                if (cls.getName().startsWith("com.mivovik.") && !cls.getName().startsWith("com.mivovik.host.")) {
                    throw new ProcessExit();
                }
            }
        }
    }

    /** Writes a PNG of each screen reached into the folder (needs @GraphicsMode(NATIVE)). */
    public Phone screenshotsTo(File dir) {
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        screensDir = dir;
        return this;
    }

    /** Taps the launcher icon. */
    public Phone launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Request code -1 and no caller: the launcher starts the app for nobody's result.
        open(intent, -1, null);
        return this;
    }

    /** Starts an activity directly, as another app or a test would. */
    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        intent.setClass(app, cls);
        open(intent, -1, null);
        return cls.cast(top());
    }

    /**
     * Taps the app's notification with the id in the notification shade: the system starts its
     * activity for nobody's result.
     */
    public void tapNotification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            shadowOf(manager).getNotification(id).contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        // Sending the content intent records an activity start, which is taken and opened here.
        open(nextStartedActivity().intent, -1, null);
    }

    /** Moves the device: a fix now and every second after, going at speedKmh along bearing. */
    public void drive(double lat, double lon, float speedKmh, float bearing) {
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // km/h to m/s: 50 km/h becomes 13.89 m/s.
        fix.setSpeed(speedKmh / 3.6f);
        fix.setBearing(bearing);
        fix.setAccuracy(5);
        lastFixAt = -1;
        // Eight satellites in the fix, well above the three under which stopFixes says fixes are
        // lost.
        satellites(8);
    }

    /** The device loses its GPS fixes: fewer than 3 satellites are left in its fix. */
    public void stopFixes() {
        fix = null;
        satellites(0);
    }

    private void satellites(int usedInFix) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ((PhoneLocationManager) shadowOf(manager)).reportSatellites(usedInFix);
    }

    /** Presses a key of the phone: its down and up go to the window in front, as the system sends them. */
    public void press(int keyCode) {
        // The key is dispatched to the decor view, so it reaches the front activity as a real key
        // would.
        View window = top().getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Presses Home: the user leaves the app, whose task goes behind the launcher. */
    public void home() {
        // userLeaving gives the front activity its leave hint before toBack pauses it.
        stack.get(stack.size() - 1).controller.userLeaving();
        toBack();
    }

    /** The screen turns: the activity in front, its state saved before its stop, is made anew from that state. */
    public Activity turn() {
        Entry entry = stack.get(stack.size() - 1);
        Bundle state = new Bundle();
        // The state is saved between pause and stop, and the old instance is destroyed before the
        // new one is built.
        entry.controller.pause().saveInstanceState(state).stop().destroy();
        Entry turned = new Entry(Robolectric.buildActivity(entry.activity().getClass(), entry.activity().getIntent()),
                entry.requestCode, entry.caller);
        stack.set(stack.size() - 1, turned);
        // setup with the saved bundle runs create through resume with that state.
        turned.controller.setup(state);
        return top();
    }

    public Location currentFix() {
        return fix;
    }

    /** The activity in front; null while the app's task is in the back. */
    public Activity top() {
        return inBack ? null : topActivity();
    }

    private Activity topActivity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    public List<String> reached() {
        return reached;
    }

    public boolean exited() {
        return exited;
    }

    public Application app() {
        return app;
    }

    /** Lets time pass on the phone. */
    public void run(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        // Stops early once the app has exited; with 100 ms steps, run(300) makes about three
        // steps.
        while (!exited && SystemClock.uptimeMillis() < end) {
            step();
        }
    }

    /** Lets time pass until the condition holds; false when it does not within maxMillis. */
    public boolean runUntil(BooleanSupplier condition, long maxMillis) {
        long end = SystemClock.uptimeMillis() + maxMillis;
        // Returns at once if the condition already holds, before any step; after an exit it
        // returns whatever the condition reads then.
        while (!exited && !condition.getAsBoolean()) {
            if (SystemClock.uptimeMillis() >= end) {
                return false;
            }
            step();
        }
        // Re-read so that a loop ended by an exit reports whether the condition holds.
        return condition.getAsBoolean();
    }

    /** Lets time pass until the screen is reached again (or for the first time). */
    public boolean runUntilReached(Class<? extends Activity> cls, long maxMillis) {
        // Taking the count first means only a new arrival satisfies the wait, not an earlier visit
        // to the same screen.
        int before = count(cls);
        return runUntil(() -> count(cls) > before, maxMillis);
    }

    /** How many times the screen was reached. */
    public int count(Class<? extends Activity> cls) {
        int n = 0;
        for (String screen : reached) {
            n += screen.equals(cls.getSimpleName()) ? 1 : 0;
        }
        return n;
    }

    public boolean runUntilTop(Class<? extends Activity> cls, long maxMillis) {
        return runUntil(() -> cls.isInstance(top()), maxMillis);
    }

    private void step() {
        try {
            feedGps();
            // Advances the simulated clock by 100 ms and runs the main-looper tasks that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            // The phone's clock keeps to the wall clock, since the app's threads sleep in real time.
            long simulated = SystemClock.uptimeMillis() - clockStart;
            // A positive value means the simulated clock is ahead of the wall clock, so the step
            // sleeps the difference: 5000 ms simulated against 4800 ms wall means a 200 ms sleep.
            long ahead = simulated - (System.nanoTime() - wallStart) / 1000000;
            if (ahead < -1000) {
                // A busy main thread makes the phone's timers late, not faster afterwards.
                wallStart = System.nanoTime() - (simulated + 1000) * 1000000;
                ahead = -1000;
            }
            // At least 1 ms, so the app's other threads get some time on every step.
            Thread.sleep(Math.max(1, ahead));
            // Served after the looper has run, so the intents started in this step are handled
            // within it.
            serveRequests();
        } catch (ProcessExit e) {
            processEnded();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // A ProcessExit may come wrapped in another RuntimeException when it passes through
            // code that wraps exceptions.
            if (e.getCause() instanceof ProcessExit) {
                processEnded();
            } else {
                throw e;
            }
        }
    }

    private void feedGps() {
        long now = SystemClock.uptimeMillis();
        // Nothing is sent without a fix or when less than a second has passed since the last one.
        if (fix == null || (lastFixAt >= 0 && now - lastFixAt < 1000)) {
            return;
        }
        if (lastFixAt >= 0) {
            // Distance equals speed times elapsed time: 13.89 m/s over 1000 ms moves the fix 13.89
            // m.
            double meters = fix.getSpeed() * (now - lastFixAt) / 1000.0;
            double bearing = Math.toRadians(fix.getBearing());
            // One degree of latitude is about 111320 m, and a degree of longitude shrinks by
            // cos(latitude); bearing 90 gives sin 1 and cos 0, so the fix moves due east.
            fix.setLatitude(fix.getLatitude() + meters * Math.cos(bearing) / 111320.0);
            fix.setLongitude(fix.getLongitude()
                    + meters * Math.sin(bearing) / (111320.0 * Math.cos(Math.toRadians(fix.getLatitude()))));
        }
        lastFixAt = now;
        // The app gets a copy stamped with the wall time and elapsed nanos, so nothing it does to
        // that copy moves the phone's own fix.
        Location location = new Location(fix);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /** Does for the app what the system would: start, stop, finish, hand results back. */
    private void serveRequests() {
        ShadowApplication system = shadowOf(app);
        boolean changed = true;
        // Repeats until a whole pass changes nothing, because each start or close can lead to
        // further starts, finishes or moves to the back.
        while (changed && !exited) {
            changed = false;
            Intent service;
            while ((service = system.getNextStartedService()) != null) {
                startService(service);
                changed = true;
            }
            while ((service = system.getNextStoppedService()) != null) {
                stopService(service);
                changed = true;
            }
            IntentForResult next;
            while ((next = nextStartedActivity()) != null) {
                // The caller is the entry in front when the start was made, which is the entry
                // whose result the new activity will return.
                open(next.intent, next.requestCode, stack.isEmpty() ? null : stack.get(stack.size() - 1));
                changed = true;
            }
            // Closes at most one finishing activity per pass, from the top down, and rescans,
            // since the close can resume an activity that finishes in turn.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().isFinishing()) {
                    close(stack.get(i));
                    changed = true;
                    break;
                }
            }
            // The shadow's flag is set when the front activity calls moveTaskToBack.
            if (!inBack && !stack.isEmpty() && shadowOf(topActivity()).isTaskMovedToBack()) {
                toBack();
                changed = true;
            }
        }
    }

    /** The task goes behind the launcher: its top activity is paused, its state saved, stopped. */
    private void toBack() {
        Entry entry = stack.get(stack.size() - 1);
        // The flag is cleared so the same request is not acted on again once the task comes back.
        ReflectionHelpers.setField(shadowOf(entry.activity()), "isTaskMovedToBack", false);
        inBack = true;
        // The state is saved between pause and stop, in the same order a device uses.
        entry.controller.pause().saveInstanceState(new Bundle()).stop();
        System.out.println("screen: (launcher)");
    }

    private IntentForResult nextStartedActivity() {
        // With an empty stack the starts are recorded on the application; otherwise they are taken
        // from the front activity's shadow, which also keeps the request code.
        if (stack.isEmpty()) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            return intent == null ? null : new IntentForResult(intent, -1);
        }
        return shadowOf(topActivity()).getNextStartedActivityForResult();
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            // On the first start the service is built and created once; later starts only deliver
            // startCommand.
            controller = Robolectric.buildService(serviceClass(name), intent).create();
            services.put(name, controller);
        }
        // Every start is delivered with flags 0 and startId 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void stopService(Intent intent) {
        // Removed from the map, so a later start builds and creates a new service.
        ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode, Entry caller) {
        // An intent with no component names no class of the app and is only logged.
        if (intent.getComponent() == null) {
            // Another app's screen (a browser, the mail app): the phone shows it, the app stays below.
            System.out.println("outside the app: " + intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Entry existing = null;
        // The last match wins, so the highest live instance of the class is the one reused.
        for (Entry e : stack) {
            if (cls.isInstance(e.activity()) && !e.activity().isFinishing()) {
                existing = e;
            }
        }
        int flags = intent.getFlags();
        // A start from the back (notification, service) brings the task to the front again.
        boolean fromBack = inBack;
        inBack = false;
        boolean isTop = existing != null && existing == stack.get(stack.size() - 1);
        if (existing != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // Entries above the one being kept are destroyed from the top down.
            while (stack.get(stack.size() - 1) != existing) {
                Entry above = stack.remove(stack.size() - 1);
                above.controller.pause().stop().destroy();
            }
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
                // A standard activity under CLEAR_TOP is finished and started anew.
                stack.remove(existing);
                existing.controller.pause().stop().destroy();
                Entry entry = new Entry(Robolectric.buildActivity(cls, intent), existing.requestCode, existing.caller);
                stack.add(entry);
                entry.controller.setup();
                reachedScreen(entry.activity());
                return;
            }
            // With SINGLE_TOP the kept instance is now at the top and falls through to receive the
            // intent as a new intent.
            isTop = true;
        }
        // An instance is reused when the intent has REORDER_TO_FRONT, or SINGLE_TOP while that
        // instance is already in front; otherwise a new instance is pushed.
        if (existing != null && ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                || (isTop && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0))) {
            // An instance below the top was stopped earlier, so the current front is stopped, the
            // instance is moved to the top and restarted.
            if (!isTop) {
                if (!fromBack) {
                    stack.get(stack.size() - 1).controller.pause().stop();
                }
                stack.remove(existing);
                stack.add(existing);
                existing.controller.restart();
            } else if (fromBack) {
                existing.controller.restart();
            } else {
                // An instance already in front and resumed is paused for onNewIntent and then
                // resumed, as on a device.
                existing.controller.pause();
            }
            existing.controller.newIntent(intent).resume();
            reachedScreen(existing.activity());
            return;
        }
        // After a return from the back there is no resumed activity left to pause or stop.
        Entry previous = stack.isEmpty() || fromBack ? null : stack.get(stack.size() - 1);
        if (previous != null && !previous.activity().isFinishing()) {
            // The previous activity pauses before the new one's setup and stops after it, as on a
            // device: A pauses, B is created, started and resumed, then A stops.
            previous.controller.pause();
        }
        Entry entry = new Entry(Robolectric.buildActivity(cls, intent), requestCode, caller);
        stack.add(entry);
        entry.controller.setup();
        if (previous != null && !previous.activity().isFinishing()) {
            previous.controller.stop();
        }
        reachedScreen(entry.activity());
    }

    private void close(Entry entry) {
        boolean wasTop = entry == stack.get(stack.size() - 1);
        stack.remove(entry);
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean belowFinished = below != null && below.activity().isFinishing();
        // A request code of 0 or more marks a start for a result, which is delivered only while
        // its caller is still on the stack.
        if (entry.requestCode >= 0 && entry.caller != null && stack.contains(entry.caller)) {
            // The result reaches the caller before that activity is resumed.
            shadowOf(entry.caller.activity()).callOnActivityResult(entry.requestCode,
                    shadowOf(entry.activity()).getResultCode(), shadowOf(entry.activity()).getResultIntent());
        }
        // An entry that was not in front is only stopped and destroyed, with nothing below it to
        // resume.
        if (wasTop) {
            entry.controller.pause();
            // As on a device, the result comes with the resume: an activity that finishes in
            // onActivityResult is still resumed once before it goes.
            if (below != null && !belowFinished) {
                below.controller.restart().resume();
                if (!below.activity().isFinishing()) {
                    // An activity that finished during its resume is not counted as a screen
                    // reached.
                    reachedScreen(below.activity());
                }
            }
        }
        entry.controller.stop().destroy();
    }

    private void processEnded() {
        exited = true;
        System.out.println("process ended (System.exit)");
    }

    private void reachedScreen(Activity activity) {
        String name = activity.getClass().getSimpleName();
        reached.add(name);
        System.out.println("screen: " + name);
        // Files are named by visit number and screen, for example 03-MainActivity, so the
        // screenshots sort in order.
        shoot(activity, String.format("%02d-%s", reached.size(), name));
    }

    /** A screenshot of the current screen, at a later moment than its arrival. */
    public void screenshot(String label) {
        if (top() != null) {
            shoot(top(), label);
        }
    }

    private void shoot(Activity activity, String label) {
        if (screensDir == null) {
            return;
        }
        // Idling first lets pending layout and drawing run before the capture.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has no size and is skipped, with no file written.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(screensDir, label + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
