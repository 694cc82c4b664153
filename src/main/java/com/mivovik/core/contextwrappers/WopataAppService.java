/*
 * Runs the app's background Android service, which posts an ongoing notification, holds a
 * process-wide wake lock while started and listens for a full-screen alert broadcast. The static
 * start and stop methods send intents to the service. onStartCommand records the running instance
 * in a static field, marks the service as running and acquires the wake lock, which reads that
 * instance to reach the power service. When the alert broadcast arrives while the static
 * background flag is set, the service opens the foreground activity and, a second later, sets the
 * main activity's background mode. onDestroy cancels the notification, unregisters the receiver,
 * stops every registered manager and ends the process.
 */
package com.mivovik.core.contextwrappers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.activities.ForegroundActivity;
import com.mivovik.activities.MainActivity;
import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.core.managers.ManagerHandler;
import com.mivovik.utils.DebugUtils;

public class WopataAppService extends Service {

    /**
     * Set in onStartCommand. setApplicationWakeLock uses it to get the power service, so the wake
     * lock is only taken after a start command has arrived.
     */
    private static WopataAppService sSingleton = null;
    /**
     * Bundle key, put with the value true, in the intent that opens the foreground activity after
     * a full-screen alert.
     */
    public static final String FOREGROUND_KEY = "WopataAppService.foreground";
    protected static final String LOG_NAME = "WopataAppService";
    /**
     * True from the first onStartCommand until onDestroy; callers read it through isRunning.
     */
    private static boolean sRunning = false;

    public static final int NOTIFICATION_ID = 1;

    /**
     * These flags are static and shared by the whole process. The full-screen receiver reads
     * sBackgroundMode to decide whether to raise the activity.
     */
    private static boolean sBackgroundMode = false;
    private static boolean sFromParent = false;
    /**
     * Bound to the looper of the thread that builds the service; used only to post the delayed
     * background-mode update.
     */
    private final Handler mHandler = new Handler();

    public static boolean getBackgroundMode() {
        return sBackgroundMode;
    }

    public static boolean getFromParentMode() {
        return sFromParent;
    }

    /**
     * Both flags are written together, so a caller that changes background mode also overwrites
     * the parent flag.
     */
    public static void setBackgroundMode(boolean bgMode, boolean fromParent) {
        sBackgroundMode = bgMode;
        sFromParent = fromParent;
    }

    public static void start(Context context) {
        DebugUtils.log(LOG_NAME, "start()");
        Intent i = new Intent(context, WopataAppService.class);
        context.startService(i);
    }

    public static void stop(Context context) {
        DebugUtils.log(LOG_NAME, "stop()");
        // The wake lock is released here, before the stop request, because onDestroy does not
        // release it.
        releaseApplicationWakeLock();
        Intent i = new Intent(context, WopataAppService.class);
        context.stopService(i);
    }

    public static boolean isRunning() {
        return sRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DebugUtils.log(LOG_NAME, "onCreate()");

        setWikangoNotification();
        // This registration is paired with the unregistration in onDestroy.
        WpBroadcastHandler.registerReceiver(this, mFullScreenDetectedReceiver);
    }

    @Override
    public void onDestroy() {
        DebugUtils.log(LOG_NAME, "onDestroy()");
        cancelNotification();
        WpBroadcastHandler.unregisterReceiver(this, mFullScreenDetectedReceiver);
        // Stops each manager held by ManagerHandler and empties its list before the process ends
        // below.
        ManagerHandler.clear();
        sRunning = false;
        super.onDestroy();
        // Ends the whole process, so static state such as the mode flags, the wake lock field and
        // the manager list starts fresh on the next launch.
        System.exit(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugUtils.log(LOG_NAME, "onStart(intent:" + intent + ", startId:" + startId + ")");
        // Stored on every start command; repeated starts overwrite it with the same instance.
        sSingleton = WopataAppService.this;
        sRunning = true;
        setApplicationWakeLock();
        // START_STICKY asks the system to recreate the service if its process is killed; such a
        // restart may deliver a null intent, which only reaches the log line above.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        DebugUtils.log(LOG_NAME, "onTaskRemoved");
        // Removing the app's task from recents stops the service, which leads to onDestroy.
        stopSelf();
    }

    private static void setApplicationWakeLock() {
        PowerManager powerManager = (PowerManager) sSingleton.getSystemService(POWER_SERVICE);
        // The lock object is created once and then reused; release sets it back to null, so the
        // next call builds a new one.
        if (sApplicationWakeLock == null) {
            sApplicationWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, LOG_NAME);
        }
        // The isHeld check keeps repeated start commands from stacking acquisitions, since a wake
        // lock is reference-counted by default.
        if (!sApplicationWakeLock.isHeld())
            sApplicationWakeLock.acquire();
    }

    public static void releaseApplicationWakeLock() {
        // Does nothing when no lock exists or the lock is not held.
        if (sApplicationWakeLock != null && sApplicationWakeLock.isHeld()) {
            sApplicationWakeLock.release();
            sApplicationWakeLock = null;
        }
    }

    private static PowerManager.WakeLock sApplicationWakeLock = null;

    private void setWikangoNotification() {
        // The preferred language is forced first so the notification strings read below come out
        // in that language.
        WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
        Intent notificationIntent = new Intent(getApplicationContext(), ForegroundActivity.class);
        PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        Notification notification = new Notification(R.drawable.app_icon, getString(R.string.LocalNotificationWikangoRunning), System.currentTimeMillis());
        // FLAG_NO_CLEAR stops a clear-all from removing the notification, and FLAG_ONGOING_EVENT
        // shows it as ongoing; cancelNotification removes it by NOTIFICATION_ID.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notification.setLatestEventInfo(getApplicationContext(), getString(R.string.LocalNotificationWikangoRunning), getString(R.string.LocalNotificationWikangoRunningComment), pending);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void goToForegroundActivity() {
        DebugUtils.log("trololo", "goToForegroundActivity");
        Intent intent = new Intent(WopataAppService.this, ForegroundActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Bundle data = new Bundle();
        data.putBoolean(FOREGROUND_KEY, true);
        intent.putExtras(data);
        startActivity(intent);
        final Runnable setBackgroundModeRunnable = new Runnable() {
            @Override
            public void run() {
                MainActivity.setBackgroundMode(true, false);
            }
        };
        // One second after the activity is started, MainActivity's background mode is set to true
        // with fromParent false.
        mHandler.postDelayed(setBackgroundModeRunnable, 1000);
    }

    private WpBroadcastReceiver mFullScreenDetectedReceiver = new WpBroadcastReceiver(WikangoBroadcastHandler.FULLSCREEN_ALERT_DETECTED) {
        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            // Reacts only while this service's static background flag is set; otherwise the alert
            // broadcast is ignored.
            if (WopataAppService.getBackgroundMode())
                goToForegroundActivity();
        }
    };
}
