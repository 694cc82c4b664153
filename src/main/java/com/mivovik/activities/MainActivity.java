/*
 * Runs the app's main driving screen as a step machine. setStep reads a Step from a bundle, which
 * comes from intent extras, saved state, or a result that onActivityResult queued for onResume. It
 * then starts or stops background managers through ManagerHandler, registers broadcast receivers
 * and swaps the route, map, music and alert fragments. Managers report back only through
 * broadcasts, whose receivers update shared fields such as mLatestRouteInfos, mCurrentLocation and
 * mCurrentGpsStatus, and refresh views unless mIsPaused is set. Sub-screens are opened for a
 * result that becomes the next step, and two java.util.Timer chains (night mode and account
 * re-check) hop back to the UI thread before acting.
 */
package com.mivovik.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.activities.account.AccountExpiredActivity;
import com.mivovik.activities.account.AccountNotValidatedActivity;
import com.mivovik.activities.account.LoginActivity;
import com.mivovik.activities.fragments.BubbleFragment;
import com.mivovik.activities.fragments.ConfirmationFragment;
import com.mivovik.activities.fragments.DeclarationFragment;
import com.mivovik.activities.fragments.FullScreenFragment;
import com.mivovik.activities.fragments.MusicFragment;
import com.mivovik.activities.fragments.RoadFragment;
import com.mivovik.activities.fragments.RouteFragment;
import com.mivovik.activities.fragments.SpeedMeterFragment;
import com.mivovik.activities.fragments.TopBarFragment;
import com.mivovik.activities.fragments.ZoneFragment;
import com.mivovik.activities.fragments.map.MapFragment;
import com.mivovik.activities.menu.AccountMenuActivity;
import com.mivovik.activities.menu.MainMenuActivity;
import com.mivovik.communication.ServerConnection;
import com.mivovik.communication.listeners.CheckRequestListener;
import com.mivovik.communication.responses.checkresponses.CheckRequestResponse;
import com.mivovik.config.DebugConfig;
import com.mivovik.config.ServerConfig;
import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.core.contextwrappers.WopataAppService;
import com.mivovik.core.managers.Manager;
import com.mivovik.core.managers.ManagerHandler;
import com.mivovik.enums.ViewMode;
import com.mivovik.inapp.SubscriptionActivity;
import com.mivovik.managers.AlertManager;
import com.mivovik.managers.AlertSoundManager;
import com.mivovik.managers.GpsManager;
import com.mivovik.managers.GpsManager.GPSStatus;
import com.mivovik.managers.LocationManager;
import com.mivovik.managers.MusicManager;
import com.mivovik.managers.SoundManager;
import com.mivovik.managers.SpeedManager;
import com.mivovik.managers.SurroundManager;
import com.mivovik.media.MediaPlayer;
import com.mivovik.models.Distance;
import com.mivovik.models.RouteInfos;
import com.mivovik.models.Speed;
import com.mivovik.models.UserMessage;
import com.mivovik.models.alerts.Alert;
import com.mivovik.models.songs.Song;
import com.mivovik.ui.CustomMenu;
import com.mivovik.ui.CustomMenuItem;
import com.mivovik.ui.DragableSpace;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives account check answers from ServerConnection, because startCheckingAccount passes this
 * activity, and receives item selections from the CustomMenu built by initMenus.
 */
public class MainActivity extends FragmentActivity implements CheckRequestListener, CustomMenu.OnMenuItemSelectedListener 
{
	// ---------------------------------------------
	// Constantes
	// ---------------------------------------------

    public static final String 			CLASS_NAME = MainActivity.class.getSimpleName();
	/**
	 * Bundle keys derived from the class's simple name. Any bundle handed to setStep must map
	 * STEP_KEY to a Step, and may map LOCATION_KEY to a Location.
	 */
	public static final String 				STEP_KEY = CLASS_NAME + ".stepKey";
	public static final String				NEXT_STEP_BUNDLE_KEY = CLASS_NAME + ".nextStepKey";
	public static final String 				LOCATION_KEY = CLASS_NAME + ".locationKey";
	public static final String				CURRENT_MODE_KEY = CLASS_NAME + ".currentModeKey";
    /**
     * onSaveInstanceState writes these GPS keys, and both onCreate and onRestoreInstanceState read
     * them back. GPS_INIT_STATUS_BOOL_KEY stores the result of isGpsStatusValid and is restored
     * into mGpsIsInit.
     */
    public static final String              GPS_STATUS_KEY = CLASS_NAME + ".gpsStatusKey";
    public static final String              GPS_STATUS_BOOL_KEY = CLASS_NAME + ".gpsStatusBoolKey";
    public static final String              GPS_INIT_STATUS_BOOL_KEY = CLASS_NAME + ".gpsInitStatusBoolKey";
	/**
	 * Saved so that onPostCreate can tell the activity was recreated while a sub-screen result was
	 * still pending.
	 */
	public static final String				WAITING_FOR_RESULT_KEY = CLASS_NAME + ".waitingForResultKey";
	public static final String				LATEST_STEP_BUNDLE_KEY = CLASS_NAME + ".latestStepBundleKey";
	public static final String				LATEST_ROUTE_INFOS_KEY = CLASS_NAME + ".latestRouteInfosKey";
	public static final String				LAST_SURROUND_SUCCEED_KEY = CLASS_NAME + ".lastSurroundSucceedKey";
	public static final String				CURRENT_LOCATION_KEY = CLASS_NAME + ".lastLocationKey";

	private static final String 			LOG_NAME = MainActivity.class.getSimpleName();

	/**
	 * Night window in 24-hour clock hours. isValidForNightMode treats 21:00 through 06:59 as
	 * night, and getNextActivationDate uses these two hours as the switch times.
	 */
	private static final int				NIGHT_MODE_EVENING_TIME = 21;
	private static final int				NIGHT_MODE_MORNING_TIME = 7;
	/**
	 * Milliseconds without a successful surround update that the surround error receiver tolerates
	 * before leaving live mode. A gap of 600000 exceeds it; a gap of 599000 does not.
	 */
	private static final long 	 			LIVE_ON_TIMEOUT = 599985L;
	/**
	 * Delay in milliseconds before an account re-check, used when entering LIVE_OFF and when a
	 * failed check is retried.
	 */
	private static final int 	 			CHECK_ACCOUNT_TIMER_INTERVAL = 45000;

	/**
	 * Close types passed to closeWikango and held in mTypeOfClose. Only COMPLETE_CLOSE removes the
	 * managers instead of just stopping them, and SUBACTIVITY_CLOSE also finishes the activity. A
	 * BACKGROUND_CLOSE left in mTypeOfClose makes onResume restore the saved background mode
	 * instead of forcing foreground.
	 */
	private static final int 				SUBACTIVITY_CLOSE = 0;
	private static final int 	 			BACKGROUND_CLOSE = -1;
	private static final int 	 			COMPLETE_CLOSE = 1;
	private static final int 	 			DEFAULT_CLOSE = 2;

	/**
	 * Request codes for startActivityForResult. Each one selects a branch in onActivityResult, so
	 * every value must stay distinct.
	 */
	private static final int 				REQUEST_CODE_UPDATE = 12;
	private static final int 				REQUEST_CODE_LIVE_OFF = 13;
	private static final int				REQUEST_CODE_SUBSCRIPTION = 2;
	private static final int				REQUEST_CODE_PREFERENCES = 15;
	private static final int				REQUEST_CODE_LOGIN_FROM_SETTINGS = 16;
	private static final int				REQUEST_CODE_CHECK = 18;
	private static final int				REQUEST_CODE_UNCONFIRMED_ACCOUNT = 19;
	private static final int				REQUEST_CODE_NEED_UPDATE = 20;
	private static final int				REQUEST_CODE_ADS = 21;
	private static final int				REQUEST_CODE_MUSIC_PICKER = 22;

	/**
	 * Main step of the screen. The order of the constants matters: fromOrdinal maps 0 to 6 back in
	 * declaration order, and stepLiveOffBundle compares a persisted ordinal against
	 * LIVE_OFF.ordinal().
	 */
	public enum Step {
		ADS,
		WAITING_FOR_SERVER,
		LIVE_ON,
		LIVE_OFF,
		PERSISTENT_LIVE_OFF,
        GPS_LIVE_OFF,
		QUIT;

		/**
		 * Inverse of ordinal(). For example, 4 gives PERSISTENT_LIVE_OFF and 6 gives QUIT, while
		 * any out-of-range value such as -1 or 7 falls back to ADS.
		 */
		public static Step fromOrdinal(int ordinal) {
			Step result;

			switch (ordinal) {
				case 0: {
					result = Step.ADS;
					break;
				}

				case 1: {
					result = Step.WAITING_FOR_SERVER;
					break;
				}

				case 2: {
					result = Step.LIVE_ON;
					break;
				}

				case 3: {
					result = Step.LIVE_OFF;
					break;
				}

				case 4: {
					result = Step.PERSISTENT_LIVE_OFF;
					break;
				}

                case 5: {
                    result = Step.GPS_LIVE_OFF;
                    break;
                }

				case 6: {
					result = Step.QUIT;
					break;
				}

				default: {
					result = Step.ADS;
					break;
				}
			}

			return result;
		}

	}

	/**
	 * Screen shown in the mode flipper. The flipper's screen indices are MAP 0, ROUTE 1 and MUSIC
	 * 2, which differs from the declaration order, so conversions go through toOrdinal rather than
	 * ordinal().
	 */
	public enum Mode {
		ROUTE,
		MAP,
		MUSIC;

		/**
		 * Gives the flipper screen index for a mode, matching the index-to-mode mapping in
		 * assignModeFlipperViews. ROUTE is the fallback, at index 1.
		 */
		public static int toOrdinal(Mode mode) {
			int ordinal;

			switch (mode) {
				case MAP: {
					ordinal = 0;
					break;
				}

				case ROUTE: {
					ordinal = 1;
					break;
				}

				case MUSIC: {
					ordinal = 2;
					break;
				}

				default: {
					ordinal = 1;
					break;
				}
			}

			return ordinal;
		}

		/**
		 * Cycles in screen order MAP, ROUTE, MUSIC and wraps from MUSIC back to MAP; previous
		 * walks the same cycle backwards.
		 */
		public Mode next() {
			Mode result;

			switch (this) {
				case MAP: {
					result = Mode.ROUTE;
					break;
				}

				case ROUTE: {
					result = Mode.MUSIC;
					break;
				}

				case MUSIC: {
					result = Mode.MAP;
					break;
				}

				default: {
                    result = Mode.ROUTE;
                    break;
                }
			}

			return result;
		}

		public Mode previous() {
			Mode result;

			switch (this) {
				case MAP: {
					result = Mode.MUSIC;
					break;
				}

				case ROUTE: {
					result = Mode.MAP;
					break;
				}

				case MUSIC: {
					result = Mode.ROUTE;
					break;
				}

				default: {
                    result = Mode.MUSIC;
                    break;
                }
			}

			return result;
		}
	}

	// ---------------------------------------------
	// Variables
	// ---------------------------------------------

	private static boolean sFromActivityResult = false;

	private ImageButton				mLockButton;
	private DragableSpace 			mModeFlipperView;
	/**
	 * Step last applied by setStep. It is null until the first step, and isLiveOn counts a null
	 * step as live.
	 */
	private Step 					mCurrentStep;
	private Speed					mCurrentSpeed;
	/**
	 * Latest route data from the surround broadcasts. resetFragmentViews sets it to null, which
	 * also makes getCurrentRouteFragment return null.
	 */
	private RouteInfos				mLatestRouteInfos;
	/**
	 * Bundle last passed to setStep. It is saved in the instance state so the same step can be
	 * applied again after recreation.
	 */
	private Bundle					mLatestStepBundle;
	/**
	 * Step queued for onResume. onActivityResult fills it from the sub-screen result and
	 * onSaveInstanceState fills it with mLatestStepBundle. onPostCreate clears it, and onResume
	 * applies it and then clears it.
	 */
	private Bundle					mToLaunchOnResumeStepBundle;
	private String					mCurrentRoadName;
	/**
	 * True between startActivityForResult and onActivityResult. While it is set, onUserLeaveHint
	 * does not push the task to the background, and onPostCreate waits for the result instead of
	 * applying a step.
	 */
	private boolean					mWaitingForResult;
	private CustomMenu				mMenu;
    /**
     * Menu item ids shared by loadMenuItems and MenuItemSelectedEvent.
     */
    private final int 				MENU_QUIT = 3;
    private final int 				MENU_REPORT = 1;
    private final int 				MENU_SETTINGS = 2;
    /**
     * GPS status currently shown by the indicator. It stays Unknown until the GpsManager or a
     * broadcast reports one, and isGpsStatusValid rejects Unknown, so LIVE_ON cannot start before
     * a real status is known.
     */
    private GPSStatus               mCurrentGpsStatus = GPSStatus.Unknown;
    private ImageButton             mDeclareButton = null;
    /**
     * Set once setGpsIndicator has drawn the indicator with the view present. While it is false,
     * onPostResume and setGpsIndicator refresh the indicator regardless of status changes.
     */
    private boolean                 mGpsIsInit = false;
    private ImageView               mGpsIndicator = null;
    /**
     * Footer views that the current layout may lack. findViewById then returns null, so
     * setCurrentMode checks both before use.
     */
    private ImageView               mLandLeftFooterBackground;
    private ImageView               mLandMusicFooterBackground;
    /**
     * Forwards the background mode to WopataAppService. The exception is the first call after
     * onActivityResult has set sFromActivityResult: that call consumes the flag and forces (false,
     * false) whatever was asked. Since onActivityResult runs before onResume, it is normally
     * onResume's call that gets overridden, so returning from a sub-screen keeps the service in
     * foreground mode.
     */
    public static void setBackgroundMode(boolean backgroundMode, boolean fromParent)
    {
        if (sFromActivityResult)
        {
            sFromActivityResult = false;
            DebugUtils.log(LOG_NAME, "SET BG MODE : [ false ][ false ]");
            WopataAppService.setBackgroundMode(false, false);
        }
        else
        {
            DebugUtils.log(LOG_NAME, "SET BG MODE : [" + backgroundMode + "][" +  fromParent + "]");
            WopataAppService.setBackgroundMode(backgroundMode, fromParent);
        }
    }

    /**
     * The arrow buttons only move the flipper; the flipper's screen change listener then calls
     * setCurrentMode.
     */
    private ImageButton				mSwipeNext;
	private ImageButton				mSwipePrevious;
    private View.OnClickListener    mSwipeOnClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            if (view == mSwipePrevious)
            {
                mModeFlipperView.snapToPrevious();
            }
            else if (view == mSwipeNext)
            {
                mModeFlipperView.snapToNext();
            }
        }
    };
    private View.OnClickListener mDeclareClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final int viewId = v.getId();

            // Opens a report only while live and when no declaration is already running. A tap
            // during live off, or during a running declaration, is ignored.
            if (mDeclareButton.getId() == viewId)
            {
                if (!DeclarationFragment.isRunning() && isLiveOn(false))
                {
                    showDeclarationFragment();
                }
            }
        }
    };
	/**
	 * One-shot timer that fires at the next night mode switch time. Its task posts mNightRunnable
	 * to the UI thread, and the checkNightMode call there schedules the following switch.
	 */
	private Timer					mNightTimer;
	private TimerTask				mNightTimerTask;
	/**
	 * Created lazily on the UI thread inside setGpsIndicator, and used to hide the indicator after
	 * a delay.
	 */
	private Handler                 mGpsHandler;
	private Runnable				mNightRunnable = new Runnable()
	{
		public void run()
		{
			checkNightMode();
		}
	};

	/**
	 * One-shot timer for a delayed account check. Its fields stay set after the task has fired and
	 * are only nulled by clearCheckAccountTimer. So isCheckAccountTimerRunning actually means
	 * "scheduled at some point and not yet cleared".
	 */
	private Timer 					mCheckAccountTimer;
	private TimerTask 				mCheckAccountTimerTask;

	private Runnable 				mCheckAccountRunnable = new Runnable()
	{
		public void run()
		{
			startCheckingAccount();
		}
	};

	private Mode 					mCurrentMode = Mode.ROUTE;
	private boolean 				mIsPaused = false;
	/**
	 * True from startCheckingAccount until checkAccountSucceed or onCheckRequestError runs.
	 * Meanwhile it blocks a second, connectivity-triggered check.
	 */
	private boolean 				mIsCheckingAccount = false;
    /**
     * Time in milliseconds of the last surround update. The surround error receiver uses it to
     * measure how long updates have been missing.
     */
    private long 					mLastSurroundSucceed = 0;
    private Location				mCurrentLocation = null;	
    
	/**
	 * Unit reported by the latest route infos. setCurrentUnit falls back to it when the user
	 * preference is AUTO.
	 */
	private Speed.Unit 				mSurroundUnit = null;
	private Speed.Unit 				mCurrentUnit = null;
	/**
	 * Close type read by the next onResume, which then resets it to DEFAULT_CLOSE.
	 */
	private int 					mTypeOfClose = BACKGROUND_CLOSE;
	/**
	 * Foreground flag taken from the launching intent in onNewIntent, or from saved state.
	 * onResume reapplies it only after a BACKGROUND_CLOSE, and onStop resets it.
	 */
	private boolean					mSetInBackgroundMode = false;
    /**
     * True between startGpsLiveOff and startGpsLiveOn. It keeps each of them from acting twice,
     * and it makes startCore leave the speed manager stopped while the GPS is lost.
     */
    private boolean                 mIsInGpsLiveOff = false;
    
	// ---------------------------------------------
	// Receivers
	// ---------------------------------------------

	private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only a fully connected network triggers anything. In LIVE_OFF (but not
			// PERSISTENT_LIVE_OFF), while no check runs and the screen is not paused, an account
			// check is scheduled with no delay, so regaining the network can bring the screen back
			// to live.
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			NetworkInfo.State state = networkInfo.getState();

			if (networkInfo.isConnectedOrConnecting() && state == NetworkInfo.State.CONNECTED)
			{
				if (mCurrentStep == Step.LIVE_OFF && !mIsCheckingAccount && !mIsPaused)
				{
					startCheckAccountTimer(0);
				}
			}
			else if (state == NetworkInfo.State.DISCONNECTED)
			{
			}
		}
	};

	private WpBroadcastReceiver mSpeedChangedReceiver = new WpBroadcastReceiver("speedChangedBroadcast")
	{
		@Override
		public void onBroadcastReceived(Context context, Intent intent)
		{
			Speed newSpeed = intent.getParcelableExtra("speedChangedBroadcast.speedData");

			// this is a redundancy : we make sure the paused state doesn't update views.
			if (!mIsPaused)
			{
				mCurrentSpeed = newSpeed;
			}
		}
	};
    
    private WpBroadcastReceiver mGpsStatusChangedReceiver = new WpBroadcastReceiver("gpsStatusChangedBroadcast")
	{
		@Override
		public void onBroadcastReceived(Context context, Intent intent)
		{
            // Maps the status to an action. None is ignored, Off and Lost go to startGpsLiveOff
            // with that status, and every other status goes to startGpsLiveOn; for example Good
            // gives enabled true and lost false. Both targets check mIsInGpsLiveOff, so repeated
            // broadcasts of the same kind act once.
            int status = intent.getIntExtra("gpsStatusChangedBroadcast.gpsStatusData", GPSStatus.Unknown.ordinal());
            GPSStatus currentGpsStatus = GPSStatus.fromOrdinal(status);
            boolean enabled = currentGpsStatus != GPSStatus.Off;
            boolean lost = currentGpsStatus == GPSStatus.Lost;

            if (currentGpsStatus != GPSStatus.None)
            {
                if (enabled && !lost)
                {
                    startGpsLiveOn(currentGpsStatus);
                }
                else if (lost)
                {
                    startGpsLiveOff(GPSStatus.Lost);
                }
                else
                {
                    startGpsLiveOff(GPSStatus.Off);
                }
            }
		}
	};
    
	private WpBroadcastReceiver mLocationChangedReceiver = new WpBroadcastReceiver("locationChangedBroadcast")
	{
		@Override
		public void onBroadcastReceived(Context context, Intent intent)
		{
			// Replaced even while paused; a broadcast without the location extra sets it to null.
			mCurrentLocation = intent.getParcelableExtra("locationChangedBroadcast.locationData");
		}
	};
	
	private WpBroadcastReceiver mAppInfosReceivedReceiver = new WpBroadcastReceiver("appInfoReceivedBroadcast")
	{
		@Override
		public void onBroadcastReceived(Context context, Intent intent)
		{
			// The data and the timestamp are stored even while paused, so the surround error
			// timeout and the next resume see them; only the view updates wait for the screen to
			// be in front. valueOf requires the unit text to match a Speed.Unit constant name
			// exactly, and throws IllegalArgumentException otherwise.
			RouteInfos infos = intent.getParcelableExtra("appInfoReceivedBroadcast.infosData");
            mLatestRouteInfos = infos;
            mSurroundUnit = Speed.Unit.valueOf(mLatestRouteInfos.getUnit());
			mLastSurroundSucceed = System.currentTimeMillis();

            // this is a redundancy : we make sure the paused state doesn't update views.
			if (!mIsPaused)
			{
                // The road name is refreshed only in road mode, so zone updates keep the last road
                // name for later declarations and confirmations.
                if (infos.getMode() == ViewMode.ROAD)
                {
                    mCurrentRoadName = infos.getRoadName();
                }

                updateCurrentZone(infos.getProtocol());
                showOrUpdateRouteFragment(mLatestRouteInfos);
                updateMapFragment(mLatestRouteInfos);
			}
		}
	};

    private WpBroadcastReceiver mUserMessagesReceiver = new WpBroadcastReceiver("userMessagesReceivedBroadcast")
    {
        @Override
        public void onBroadcastReceived(Context context, Intent intent)
        {
            // Messages are queued in BubbleFragment even when they cannot be shown now.
            // showBubbleFragment displays them only when no declaration or confirmation is running
            // and the screen is not paused.
            ArrayList<UserMessage> messages = intent.getParcelableArrayListExtra("userMessagesReceivedBroadcast.messagesData");
            DebugUtils.log(LOG_NAME, "userMessageReceived:" + messages);
            BubbleFragment.addAll(messages);
            showBubbleFragment();
        }
    };

	private WpBroadcastReceiver mSurroundErrorReceiver = new WpBroadcastReceiver("surroundErrorReceivedBroadcast")
	{
		@Override
		public void onBroadcastReceived(Context context, Intent intent)
		{
			int error = intent.getIntExtra("surroundErrorReceivedBroadcast.errorData", 0);

			switch(error)
			{
				case 97:
				{
					// invalid account: the live off screen shows the matching message.
					goToLiveOffActivity(LiveOffActivity.ACCOUNT_ALREADY_USED);
					break;
				}

				default:
				{
					// Example: with the last success at t, an error at t + 300000 keeps live mode.
					// An error at t + 600000 gives 600000 > 599985 and, if the step is still live,
					// opens the live off screen.
					long surroundSilenceDuration = System.currentTimeMillis() - mLastSurroundSucceed;

					if (surroundSilenceDuration > LIVE_ON_TIMEOUT && isLiveOn(false))
					{
						goToLiveOffActivity();
					}

					break;
				}
			}
		}
	};

	/**
	 * Publishes the protocol value of the latest route infos as the app-wide current zone.
	 */
	private void updateCurrentZone(int newZone)
    {
		WikangoAndroidApp.setCurrentZone(newZone);
	}

	private WpBroadcastReceiver mFullScreenAlertDetectedReceiver = new WpBroadcastReceiver("fullscreenAlertDetectedBroadcast")
	{
		@Override
		public void onBroadcastReceived(Context context, Intent intent)
		{
			// this is a redundancy : we make sure the paused state doesn't update views.
            if (!mIsPaused)
            {
                // The alert sound manager receives the current unit before the alert is shown.
                // getFullScreenFragment creates and adds the full screen fragment if it does not
                // exist yet.
                setAlertSoundUnit();
                Alert alert = intent.getParcelableExtra("fullscreenAlertDetectedBroadcast.alertData");
                Distance distance = intent.getParcelableExtra("fullscreenAlertDetectedBroadcast.distanceData");
                DebugUtils.log(LOG_NAME, "mFullScreenAlertDetectedReceiver onBroadcastReceived distance: " + distance);
                getFullScreenFragment().onAlertDetected(alert, distance);
            }
		}
	};

	private WpBroadcastReceiver mFullScreenAlertUpdatedReceiver = new WpBroadcastReceiver("fullscreenAlertUpdatedBroadcast")
	{
		@Override
		public void onBroadcastReceived(Context context, Intent intent)
		{
			// this is a redundancy : we make sure the paused state doesn't update views.
            if (!mIsPaused)
            {
                Alert alert = intent.getParcelableExtra("fullscreenAlertUpdatedBroadcast.alertData");
                Distance distance = intent.getParcelableExtra("fullscreenAlertUpdatedBroadcast.distanceData");
                DebugUtils.log(LOG_NAME, "mFullScreenAlertUpdatedReceiver onBroadcastReceived distance: " + distance);
                getFullScreenFragment().onAlertUpdated(alert, distance);
            }
		}
	};

	private WpBroadcastReceiver mFullScreenAlertDisappearedReceiver = new WpBroadcastReceiver("fullscreenAlertDisappearedBroadcast")
	{
		@Override
		public void onBroadcastReceived(Context context, Intent intent)
		{
			// this is a redundancy : we make sure the paused state doesn't update views.
            if (!mIsPaused)
            {
                Alert disappearedAlert = intent.getParcelableExtra("fullscreenAlertDisappearedBroadcast.alertData");
                // Once the alert leaves the full screen, a confirmation may be offered at the last
                // known location. When that is not allowed, the screen may return to the
                // background.
                getFullScreenFragment().onAlertDisappeared();
                showConfirmationFragment(disappearedAlert, mCurrentLocation);
            }
		}
	};

	// ---------------------------------------------
	// Methodes
	// ---------------------------------------------

	private Date getNextActivationDate(int startHour)
	{
		// Moves the current time to startHour:00:00 today, or tomorrow when that hour has already
		// begun. Example at 22:15:30 with startHour 7: one day is added, then -15 hours, -15
		// minutes and -30 seconds, giving 07:00:00 tomorrow. At 05:10:00 with startHour 21, no day
		// is added, and +16 hours with -10 minutes gives 21:00:00 today.
		Calendar calendar = Calendar.getInstance();
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);

		int hours = startHour - hourOfDay;

		minutes = 0 - minutes;
		seconds = 0 - seconds;

		// we set the calendar at tomorrow if we already are after 'startHour'.
		calendar.add(Calendar.DAY_OF_YEAR, (hourOfDay >= startHour ? 1 : 0));

		// we set the calendar at desired day hour.
		calendar.add(Calendar.HOUR, hours);
		calendar.add(Calendar.MINUTE, minutes);
		calendar.add(Calendar.SECOND, seconds);

		return calendar.getTime();
	}
	
	
	private boolean checkAndDisplayNightMode()
	{
		// Returns whether the overlay is now on, so that checkNightMode knows which switch time
		// comes next.
		boolean valid = isValidForNightMode();
		displayNightMode(valid);

		return valid;
	}

	private void displayNightMode(boolean activate)
	{
		// An alpha of 153 out of 255 darkens the screen through a black overlay, and 0 makes the
		// overlay fully transparent. Layouts without night_layout are skipped.
		int alpha = activate ? 153 : 0;
    	View nightLayout = findViewById(R.id.night_layout);
		
    	if (nightLayout != null)
    	{
    		nightLayout.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
    	}
	}
	
	private boolean isValidForNightMode()
	{
		Calendar instance = Calendar.getInstance();
		int dateHour = instance.get(Calendar.HOUR_OF_DAY);
		// Example: hours 23 and 6 count as night; hours 7 and 20 do not.
		return ((NIGHT_MODE_EVENING_TIME <= dateHour) || (dateHour < NIGHT_MODE_MORNING_TIME));
	}
	
	private void registerConnectivityActionReceiver()
	{
		// Registered only by setOffMode and removed in onPause, so reconnect-triggered account
		// checks happen only in an off step while the screen is in front.
		WikangoBroadcastHandler.registerReceiver(getApplicationContext(), mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	private void unregisterConnectivityActionReceiver()
	{
		WikangoBroadcastHandler.unregisterReceiver(getApplicationContext(), mConnectivityReceiver);
	}

	private void registerSpeedReceiver()
	{
		WikangoBroadcastHandler.registerReceiver(getApplicationContext(), mSpeedChangedReceiver);
	}

	private void unregisterSpeedReceiver()
	{
		WikangoBroadcastHandler.unregisterReceiver(getApplicationContext(), mSpeedChangedReceiver);
	}

	private void registerLocationReceivers()
	{
		WikangoBroadcastHandler.registerReceiver(getApplicationContext(), mLocationChangedReceiver);
        WikangoBroadcastHandler.registerReceiver(getApplicationContext(), mGpsStatusChangedReceiver);
	}

	private void unregisterLocationReceivers()
	{
		WikangoBroadcastHandler.unregisterReceiver(getApplicationContext(), mLocationChangedReceiver);
        WikangoBroadcastHandler.unregisterReceiver(getApplicationContext(), mGpsStatusChangedReceiver);
	}
	
	private void registerSurroundReceivers()
	{
		// Unregisters first, so a repeated live start re-registers each receiver instead of adding
		// a second registration.
		unregisterSurroundReceivers();
        WikangoBroadcastHandler.registerReceiver(getApplicationContext(), mAppInfosReceivedReceiver);
        WikangoBroadcastHandler.registerReceiver(getApplicationContext(), mSurroundErrorReceiver);
	}
	
	private void unregisterSurroundReceivers()
	{
		WikangoBroadcastHandler.unregisterReceiver(getApplicationContext(), mAppInfosReceivedReceiver);
		WikangoBroadcastHandler.unregisterReceiver(getApplicationContext(), mSurroundErrorReceiver);
	}
	
	private void registerFullscreenReceivers()
	{
		WikangoBroadcastHandler.registerReceiver(getApplicationContext(), mFullScreenAlertDetectedReceiver);
		WikangoBroadcastHandler.registerReceiver(getApplicationContext(), mFullScreenAlertUpdatedReceiver);
		WikangoBroadcastHandler.registerReceiver(getApplicationContext(), mFullScreenAlertDisappearedReceiver);
	}
	
	private void unregisterFullscreenReceivers()
	{
		WikangoBroadcastHandler.unregisterReceiver(getApplicationContext(), mFullScreenAlertDetectedReceiver);
		WikangoBroadcastHandler.unregisterReceiver(getApplicationContext(), mFullScreenAlertUpdatedReceiver);
		WikangoBroadcastHandler.unregisterReceiver(getApplicationContext(), mFullScreenAlertDisappearedReceiver);
	}
	
	// ---------------------------------------------
	// Managers
	// ---------------------------------------------

	private <T> T createAddAndStartManager(Class<T> managerClass, Bundle data)
	{
		// Every manager is created through ManagerHandler with the application context, which
		// outlives this activity. The class argument also types the returned manager.
		return ManagerHandler.createAddAndStartManager(getApplicationContext(), managerClass, data);
	}

	/**
	 * remove decides whether ManagerHandler also drops the manager after stopping it. Only a
	 * complete close passes true for every manager.
	 */
	private void stopManager(Class<? extends Manager> managerClass, boolean remove)
	{
		ManagerHandler.stopManager(managerClass, remove);
	}

	private void startSpeedManager()
	{
		createAddAndStartManager(SpeedManager.class, new Bundle());
	}

	private void stopSpeedManager(boolean remove)
	{
		stopManager(SpeedManager.class, remove);
	}
    
    private void startGpsManager()
	{
		createAddAndStartManager(GpsManager.class, new Bundle());
	}

	private void stopGpsManager(boolean remove)
	{
		stopManager(GpsManager.class, remove);
	}

	private void startLocationManager()
	{
		DebugUtils.log(LOG_NAME, "startLocationManager");
		createAddAndStartManager(LocationManager.class, new Bundle());
	}

	private void stopLocationManager(boolean remove)
	{
		DebugUtils.log(LOG_NAME, "stopLocationManager(remove:" + remove + ")");
		stopManager(LocationManager.class, remove);
	}
	
	private void startAlertManager(boolean liveOn)
	{
		// The alert manager receives the last known location when one exists, and
		// setLiveOff(!liveOn) tells it whether the screen is in live mode.
		Bundle data = new Bundle();

		if (mCurrentLocation != null)
		{
			data.putParcelable(AlertManager.LOCATION, mCurrentLocation);
		}

        AlertManager alertManager = createAddAndStartManager(AlertManager.class, data);
		alertManager.setLiveOff(!liveOn);
	}

	private void stopAlertManager(boolean remove)
	{
		DebugUtils.log(LOG_NAME, "stopAlertManager()");
		stopManager(AlertManager.class, remove);
	}

	private void startAlertSoundManager()
	{
		DebugUtils.log(LOG_NAME, "startAlertSoundManager");
		createAddAndStartManager(AlertSoundManager.class, new Bundle());
	}

	private void stopAlertSoundManager(boolean remove)
	{
		DebugUtils.log(LOG_NAME, "stopAlertSoundManager()");
		stopManager(AlertSoundManager.class, remove);
	}

	private void startSurroundManager()
	{
		DebugUtils.log(LOG_NAME, "Start Surround in MainActivity()");
		// The surround interval and the current location, which may be null, are passed to the
		// surround manager in its start bundle.
		int surroundInterval = ServerConfig.SURROUND_INTERVAL;
		SurroundManager surroundManager = ManagerHandler.getManager(SurroundManager.class);

		if (surroundManager == null)
		{
			// ensure first surround has a valid date to be ignored if necessary.
			mLastSurroundSucceed = System.currentTimeMillis();
		}

		Bundle data = new Bundle();

		data.putInt(SurroundManager.INTERVAL, surroundInterval);
		data.putParcelable(SurroundManager.LOCATION, mCurrentLocation);

		createAddAndStartManager(SurroundManager.class, data);
	}

	private void stopSurroundManager(boolean remove)
	{
		DebugUtils.log(LOG_NAME, "stopSurroundManager()");
		stopManager(SurroundManager.class, remove);
	}

	private void stopSoundManager(boolean remove)
	{
		DebugUtils.log(LOG_NAME, "stopSoundManager()");
		stopManager(SoundManager.class, remove);
	}

	// ---------------------------------------------
	// Cycle de vie
	// ---------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Builds the layout and the fixed fragments first, then restores state. The mode must be
		// restored after setGenericViews, because setCurrentMode uses the swipe and lock buttons
		// assigned there. The step itself is restored in onPostCreate.
		super.onCreate(savedInstanceState);

		DebugUtils.log(LOG_NAME, "onCreate(activity:" + this + ")");

		setContentView(R.layout.main);
		setGenericViews();

		if (savedInstanceState != null)
		{
			if (savedInstanceState.get(LATEST_ROUTE_INFOS_KEY) != null)
			{
				mLatestRouteInfos = savedInstanceState.getParcelable(LATEST_ROUTE_INFOS_KEY);
			}

			if (savedInstanceState.containsKey(LAST_SURROUND_SUCCEED_KEY))
			{
				mLastSurroundSucceed = savedInstanceState.getLong(LAST_SURROUND_SUCCEED_KEY);
			}
			else
			{
				mLastSurroundSucceed = System.currentTimeMillis();
			}

			if (savedInstanceState.containsKey(CURRENT_LOCATION_KEY))
			{
				mCurrentLocation = savedInstanceState.getParcelable(CURRENT_LOCATION_KEY);
			}

			if (savedInstanceState.containsKey(CURRENT_MODE_KEY))
			{
				setCurrentMode((Mode) savedInstanceState.getSerializable(CURRENT_MODE_KEY));
				mModeFlipperView.setToScreen(Mode.toOrdinal(getCurrentMode()));
			}

            if (savedInstanceState.containsKey("WopataAppService.foreground")) {
                mSetInBackgroundMode = savedInstanceState.getBoolean("WopataAppService.foreground", false);
            }

			if (savedInstanceState.containsKey(GPS_STATUS_KEY)) {
				mCurrentGpsStatus = GPSStatus.fromOrdinal(savedInstanceState.getInt(GPS_STATUS_KEY, GPSStatus.Unknown.ordinal()));
			}

            if (savedInstanceState.containsKey(GPS_STATUS_BOOL_KEY)) {
                mIsInGpsLiveOff = savedInstanceState.getBoolean(GPS_STATUS_BOOL_KEY, true);
            }

            if (savedInstanceState.containsKey(GPS_INIT_STATUS_BOOL_KEY)) {
                mGpsIsInit = savedInstanceState.getBoolean(GPS_INIT_STATUS_BOOL_KEY, false);
            }
		}

		// Shows a route fragment immediately; with no saved infos this is an empty ZoneFragment.
		showOrUpdateRouteFragment(mLatestRouteInfos);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		DebugUtils.log(LOG_NAME, "onPostCreate(" + this + ")");

		// The preferred language is applied before any step starts.
		WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
		mToLaunchOnResumeStepBundle = null;

		// If the activity was recreated while a sub-screen was open, the saved step is only
		// recorded, not started, because the pending onActivityResult will queue the next step for
		// onResume. Otherwise the step is applied right away from the saved bundle or, on a fresh
		// launch, from the intent extras, which need STEP_KEY for anything to start.
		if (savedInstanceState != null && savedInstanceState.getBoolean(WAITING_FOR_RESULT_KEY, false))
		{
			if (savedInstanceState.get(LATEST_STEP_BUNDLE_KEY) != null)
			{
				mLatestStepBundle = savedInstanceState.getBundle(LATEST_STEP_BUNDLE_KEY);

				if (mLatestStepBundle.containsKey(STEP_KEY))
				{
					mCurrentStep = (Step) mLatestStepBundle.get(STEP_KEY);
				}
			}

			mWaitingForResult = true;

			DebugUtils.log(LOG_NAME, "waiting for result");
		}
		else
		{
			Bundle stepBundle = (savedInstanceState != null && savedInstanceState.get(LATEST_STEP_BUNDLE_KEY) != null)
				? savedInstanceState.getBundle(LATEST_STEP_BUNDLE_KEY)
				: getIntent().getExtras();

			if (stepBundle != null && stepBundle.containsKey(STEP_KEY))
			{
				DebugUtils.log(LOG_NAME, "onPostCreate(stepBundle:" + stepBundle + ")");
				setStep(stepBundle);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		DebugUtils.log(LOG_NAME, "onActivityResult(requestCode: " + requestCode + " resultCode: " + resultCode + ")");

		// Shared bookkeeping runs before the request code is examined. The waiting flag is
		// cleared, the next setBackgroundMode call is forced to foreground, and the menus are
		// rebuilt so their captions follow a possibly changed language. The unit is also re-read
		// from preferences, and the queued step is reset so only this result decides what onResume
		// starts.
		mWaitingForResult = false;
		sFromActivityResult = true;
		WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
		initMenus();
		setCurrentUnit(null);
		updateFragmentUnits();
		mToLaunchOnResumeStepBundle = null;

		// Most branches only queue a step bundle for onResume; setStepToQuit and the goTo calls
		// act immediately.
		switch (requestCode)
		{
			case REQUEST_CODE_UPDATE:
			{
				// Any result other than QUIT continues into live on.
				if (resultCode == UpdateActivity.QUIT)
				{
					setStepToQuit();
				}
				else
				{
					mToLaunchOnResumeStepBundle = stepLiveOnBundle();
				}

				break;
			}

			// Each live off result maps to a step. LIVE_OFF gives stepLiveOffBundle (LIVE_OFF or
			// PERSISTENT_LIVE_OFF by the stored live mode), RECONNECT gives a new server check at
			// the current location, GPS_LIVE_OFF gives the GPS off step, and anything else gives
			// PERSISTENT_LIVE_OFF.
			case REQUEST_CODE_LIVE_OFF:
			{
				if (resultCode == LiveOffActivity.LIVE_OFF)
				{
					mToLaunchOnResumeStepBundle = stepLiveOffBundle();
				}
				else if (resultCode == LiveOffActivity.RECONNECT)
				{
					mToLaunchOnResumeStepBundle = stepWaitingForServerBundle(mCurrentLocation);
				}
                else if (resultCode == LiveOffActivity.GPS_LIVE_OFF)
                {
                    mToLaunchOnResumeStepBundle = stepGpsLiveOffBundle();
                }
				else
				{
					mToLaunchOnResumeStepBundle = stepPersistentLiveOffBundle();
				}

				break;
			}

			case REQUEST_CODE_SUBSCRIPTION:
			{
				// A result of 5 starts a new server check. Any other result restores the previous
				// live step and reopens preferences with the account flag set.
				if (resultCode == 5)
				{
					mToLaunchOnResumeStepBundle = stepWaitingForServerBundle(mCurrentLocation);
				}
				else
				{
					mToLaunchOnResumeStepBundle = updateStepLiveBundle();
					goToPreferencesActivity(true);
				}

				break;
			}

			case REQUEST_CODE_PREFERENCES:
			{
				if (resultCode == MainMenuActivity.GO_TO_LOGIN)
				{
					goToLoginActivity(true, false);
				}
				else if (resultCode == MainMenuActivity.GO_TO_SUBSCRIPTION)
				{
					goToSubscriptionActivity();
				}
				else if (resultCode == MainMenuActivity.QUIT)
				{
					setStepToQuit();
				}
				else
				{
					mToLaunchOnResumeStepBundle = updateStepLiveBundle();
				}

				break;
			}

			case REQUEST_CODE_LOGIN_FROM_SETTINGS:
			{
				if (resultCode == LoginActivity.QUIT)
				{
					setStepToQuit();
				}
				else if (resultCode == LoginActivity.CANCELED)
				{
					mToLaunchOnResumeStepBundle = updateStepLiveBundle();
					goToMyAccountPreferencesActivity();
				}
				else
				{
					mToLaunchOnResumeStepBundle = stepWaitingForServerBundle(mCurrentLocation);
				}

				break;
			}

			case REQUEST_CODE_CHECK:
			{
				// RESULT_OK carries a CheckRequestResponse, which is handled like a server
				// callback; live on starts only if that response allows it. The -2 result carries
				// an error code that is handled like a failed request, and any other result quits.
				if (resultCode == RESULT_OK)
				{
					CheckRequestResponse checkResp = data.getParcelableExtra(CheckActivity.RESPONSE_KEY);
					boolean startLiveOn = checkAccountSucceed(checkResp);

					if (startLiveOn)
					{
						mToLaunchOnResumeStepBundle = stepLiveOnBundle();
					}
				}
				else if (resultCode == -2)
				{
					int error = data.getIntExtra(CheckActivity.ERROR_KEY, 0);
					onCheckRequestError(error);
				}
				else
				{
					setStepToQuit();
				}

				break;
			}

			case REQUEST_CODE_UNCONFIRMED_ACCOUNT:
			{
				if (resultCode == RESULT_OK)
				{
					// A confirmed account still goes through the update screen when update
					// activation is stored as on.
					if (PersistentDataUtils.getUpdateActivation(getApplicationContext()))
					{
						goToUpdateActivity();
					}
					else
					{
						mToLaunchOnResumeStepBundle = stepLiveOnBundle();
					}
				}
				else
				{
					setStepToQuit();
				}

				break;
			}

			case REQUEST_CODE_NEED_UPDATE:
			{
				setStepToQuit();

				break;
			}

			case REQUEST_CODE_ADS:
			{
				mToLaunchOnResumeStepBundle = stepWaitingForServerBundle(mCurrentLocation);

				break;
			}

			case REQUEST_CODE_MUSIC_PICKER:
			{
				// Picked or cancelled, the live step is applied again on resume.
				mToLaunchOnResumeStepBundle = updateStepLiveBundle();
				if (resultCode == RESULT_OK)
				{
					onMusicPickerResponse(data);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Hides the full screen fragment before super.onSaveInstanceState, while a plain commit is
		// still allowed; a commit after the state has been saved throws IllegalStateException.
		clearFullScreenAnimationsAndHideFragment();

		DebugUtils.log(LOG_NAME, "onSaveInstanceState(latestStepBundle:" + mLatestStepBundle + ")");
		super.onSaveInstanceState(outState);

		if (mLatestStepBundle != null)
		{
			outState.putBundle(LATEST_STEP_BUNDLE_KEY, mLatestStepBundle);
		}

		if (mLatestRouteInfos != null)
		{
			outState.putParcelable(LATEST_ROUTE_INFOS_KEY, mLatestRouteInfos);
		}

		// The mode is stored as a Serializable enum, and the GPS status as its ordinal, which
		// GPSStatus.fromOrdinal reads back.
		outState.putSerializable(CURRENT_MODE_KEY, mCurrentMode);
		outState.putBoolean(WAITING_FOR_RESULT_KEY, mWaitingForResult);
		outState.putLong(LAST_SURROUND_SUCCEED_KEY, mLastSurroundSucceed);
		outState.putParcelable(CURRENT_LOCATION_KEY, mCurrentLocation);
        outState.putBoolean("WopataAppService.foreground", mSetInBackgroundMode);
		outState.putInt(GPS_STATUS_KEY, mCurrentGpsStatus.ordinal());
        outState.putBoolean(GPS_STATUS_BOOL_KEY, mIsInGpsLiveOff);
        outState.putBoolean(GPS_INIT_STATUS_BOOL_KEY, isGpsStatusValid());

		// If the activity is not destroyed, onResume applies the last step again. That restarts
		// the core, which re-registers the receivers that onPause removed.
		mToLaunchOnResumeStepBundle = mLatestStepBundle;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		DebugUtils.log(LOG_NAME, "onPause(" + this + ")");

		// Stops both timers and drops the location, speed, connectivity and full screen receivers.
		// The surround and user message receivers stay registered, so route data and messages keep
		// arriving; their view updates are held back by mIsPaused, which is set last.
		clearCheckAccountTimer();
		clearNightModeTimer();
		// Passes 2 to the location manager while paused; onResume sets it back to 0.
		updateLocationManagerPingIgnoredCount(2);
		unregisterConnectivityActionReceiver();
		unregisterLocationReceivers();
        unregisterSpeedReceiver();
	    unregisterFullscreenReceivers();
		mIsPaused = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// mIsPaused is cleared before the queued step runs, because showOrUpdateRouteFragment and
		// the other view updates do nothing while it is set.
		mIsPaused = false;
		MediaPlayer.setAudioPlayer(this);
		MediaPlayer.saveMusicVolume();

		if (mToLaunchOnResumeStepBundle != null)
		{
			setStep(mToLaunchOnResumeStepBundle);
			mToLaunchOnResumeStepBundle = null;
		}

        updateLocationManagerPingIgnoredCount(0);
		
		// After leaving through home or back (BACKGROUND_CLOSE), the background mode stored from
		// the intent or saved state is restored; any other way back forces foreground. A resume
		// that follows onActivityResult is forced to foreground either way by sFromActivityResult,
		// unless a call made inside onActivityResult already used that flag.
		if (mTypeOfClose == BACKGROUND_CLOSE)
        {
			setBackgroundMode(mSetInBackgroundMode, WopataAppService.getFromParentMode());
		}
        else
        {
			setBackgroundMode(false, false);
		}

		mTypeOfClose = DEFAULT_CLOSE;

		// The unit is re-read because preferences may have changed meanwhile. checkNightMode then
		// redraws the overlay and schedules the next switch.
		setCurrentUnit(null);
		updateFragmentUnits();
		checkNightMode();
	}
	
	private void checkNightMode()
	{
		// Example in automatic mode at 22:00: the overlay turns on and the timer is set for 07:00
		// tomorrow. At 10:00 the overlay stays off and the timer targets 21:00 today. Any stored
		// value other than 0 or 2 shows no overlay and schedules nothing.
		int currentNightMode = PersistentDataUtils.getNightMode(this);
		
		// 0: automatic, 2: always on
		if (currentNightMode == 0)
		{
			boolean activated = checkAndDisplayNightMode();	
			Date nextActivationDate = getNextActivationDate((activated) ? NIGHT_MODE_MORNING_TIME : NIGHT_MODE_EVENING_TIME);
			startNightModeTimer(nextActivationDate);
		}
		else
		{
			displayNightMode(currentNightMode == 2);
		}

	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

    /**
     * onNewIntent
     * Called when the already running activity is launched again with a new Intent.
     *
     * @param	intent
     */
	@Override
	public void onNewIntent(Intent intent)
	{
		DebugUtils.log(LOG_NAME, "onDestroy(" + this + ")");
        Bundle data = intent.getExtras();

        // A relaunch without extras, or without FOREGROUND_KEY, resets the flag to false.
        mSetInBackgroundMode = data != null && data.getBoolean(WopataAppService.FOREGROUND_KEY, false);
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
        // After a stop, a later onResume following a BACKGROUND_CLOSE passes false, unless a new
        // intent or saved state sets the flag again.
        mSetInBackgroundMode = false;
	}

	@Override
	public void onDestroy()
	{
        DebugUtils.log("trololo","onDestroy");
		// A live start registers the surround receivers, and startCore the message receiver, again
		// after dropping the earlier ones. unbindDrawables detaches drawable callbacks from the
		// whole view tree before the views are released.
		unregisterSurroundReceivers();
        WikangoBroadcastHandler.unregisterReceiver(getApplicationContext(), mUserMessagesReceiver);
		unbindDrawables(findViewById(android.R.id.content));
		// After resetGenericViews the declare button and GPS indicator references are null; the
		// delayed GPS hide runnable and setDeclareIconMode both check for that.
		resetGenericViews();
        super.onDestroy();
	}

    /**
     * onPostResume
     * If the GPS indicator is not initialized yet, reads the GPS status from the GpsManager
     * and sets the state of the GPS indicator.
     */
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
        // Asks the GpsManager only while the status is still Unknown, so a restored or broadcast
        // status is kept; then it forces a redraw.
        if (!mGpsIsInit) {
            GpsManager gpsManager = ManagerHandler.getManager(GpsManager.class);
            if (gpsManager != null && mCurrentGpsStatus == GPSStatus.Unknown) {
                mCurrentGpsStatus = gpsManager.getCurrentStatus();
            }
            DebugUtils.log("trololo", "onPostResume : " + mCurrentGpsStatus);
            setGpsIndicator(isGpsStatusValid(), mCurrentGpsStatus, true);
        }
	}
	
	@Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
		DebugUtils.log(LOG_NAME, "onUserLeaveHint()");        
		// mWaitingForResult is set before any of the app's own sub-screens opens, so leaving for
		// one of them never moves the task to the background here.
		if(!mWaitingForResult && !isFinishing())
		{
			mTypeOfClose = BACKGROUND_CLOSE;
			setBackgroundMode(true, false);
			moveTaskToBack(false);
		}
	}

    /**
     * startCore
     * Registers the broadcast receivers used to update the UI,
     * then starts the location, GPS, speed, alert and alert sound managers.
     *
     * @param	liveOn to know if we start the signal in Live mode, or not
     */
	private void startCore(boolean liveOn)
	{
        // Unregisters the message receiver before registering it, so repeated starts do not stack
        // registrations. Receivers are registered before the managers start, so broadcasts sent as
        // soon as a manager starts already have a listener.
        WikangoBroadcastHandler.unregisterReceiver(getApplicationContext(), mUserMessagesReceiver);
        WikangoBroadcastHandler.registerReceiver(getApplicationContext(), mUserMessagesReceiver);
		registerLocationReceivers();
		registerSpeedReceiver();
		registerFullscreenReceivers();

		startLocationManager();
        startGpsManager();
        // With the GPS lost while in GPS live off, the speed manager is stopped but kept; in every
        // other case it is started.
        if (mIsInGpsLiveOff && mCurrentGpsStatus == GPSStatus.Lost) {
            stopSpeedManager(false);
        } else {
            startSpeedManager();
        }
	    startAlertManager(liveOn);
		startAlertSoundManager();
	}

    /**
     * startGpsLiveOff
     * Called when the GPS is off or lost.
     * Shows the GPS message, clears the temporary fragments and views,
     * then switches to off mode.
     */
    private void startGpsLiveOff(GPSStatus status)
    {
        DebugUtils.log("trololo", "startGps LIve ooff");
        // The step is not changed, so isLiveOn still reports the live step and startGpsLiveOn can
        // resume it; the declare icon follows isLiveOn(true) instead of being forced off.
        // mIsInGpsLiveOff is set before setOffMode, which then redraws the indicator for the
        // current status.
        if (!mIsInGpsLiveOff)
        {
            setDeclareIconMode(isLiveOn(true));
            setGpsIndicator(true, status, false);

            if (status == GPSStatus.Off) {
                BubbleFragment.sendMessage(getApplicationContext(), R.string.GPSOffMessage, GpsManager.sGpsOffMessageDuration);
            }
            else if (status == GPSStatus.Lost)
            {
                BubbleFragment.sendMessage(getApplicationContext(), R.string.GPSLostMessage, GpsManager.sGpsOffMessageDuration);
            }

            mIsInGpsLiveOff = true;
            clearTemporaryFragments();
            resetFragmentViews(true);
            setMapFragmentLiveOn(false);

            setOffMode();
        }
    }

    /**
     * startGpsLiveOn
     * Called when the GPS is neither off nor lost.
     * If we were in GPS live off, shows the route fragment again, restarts the surround
     * when live is on, then starts the core again.
     */
    private void startGpsLiveOn(GPSStatus status) {
        // isLiveOn(true) is false for WAITING_FOR_SERVER as well as for the off steps, so the
        // surround restarts only when the step was a live one. The surround receivers are
        // re-registered either way.
        boolean isLiveOn = isLiveOn(true);

        if (mIsInGpsLiveOff) {
            setGpsIndicator(true, status, false);
            setDeclareIconMode(isLiveOn);
            mIsInGpsLiveOff = false;
            DebugUtils.log("trololo", "setDeclareIconMode to : " + isLiveOn);
            hideFragment(BubbleFragment.class);
            showOrUpdateRouteFragment(mLatestRouteInfos);
            setMapFragmentLiveOn(isLiveOn);
            registerSurroundReceivers();


            DebugUtils.log("trololo", "StartGpsLiveOn with live on ? " + isLiveOn);
            if (isLiveOn) {
                startSurroundManager();
            }
            startCore(isLiveOn);
        }
    }

    private void startLiveOff()
    {
		DebugUtils.log("trololo", "startLiveOFF");
        // The declare icon switches to the off state; setOffMode does the work shared with GPS
        // live off.
        setDeclareIconMode(false);
        setOffMode();
	}

    private void setOffMode() {
        DebugUtils.log("trololo", "setOFFMode");
        // Clears route and map views and keeps the GPS indicator current while in GPS live off. It
        // then starts listening for connectivity and stops the surround manager without removing
        // it, before the core restarts in non-live mode.
        resetFragmentViews(true);

        if (mIsInGpsLiveOff)
        {
            setGpsIndicator(true, mCurrentGpsStatus, false);
        }

        if (getCurrentUnit() == null)
        {
            setCurrentUnit(DebugConfig.DEFAULT_UNIT);
        }

        registerConnectivityActionReceiver();
        stopSurroundManager(false);
        startCore(false);
    }

    private void startLiveOn()
	{
		DebugUtils.log(LOG_NAME, "startLiveOn");

		// Persists LIVE_ON as the live mode. stepLiveOffBundle reads it later, and any stored
		// value other than LIVE_OFF's ordinal gives PERSISTENT_LIVE_OFF.
		PersistentDataUtils.setLiveMode(getApplicationContext(), Step.LIVE_ON.ordinal());
        setDeclareIconMode(true);
		registerSurroundReceivers();
		startSurroundManager();
		startCore(true);
	}
	
	private void closeWikango(int type)
	{
		// Every type stops the speed, alert, GPS, surround and alert sound managers and forces
		// foreground mode, but only COMPLETE_CLOSE removes them. DEFAULT_CLOSE and
		// BACKGROUND_CLOSE stop there and keep the activity running.
		boolean removeManager = (type == COMPLETE_CLOSE);
		stopSpeedManager(removeManager);
		stopAlertManager(removeManager);
        stopGpsManager(removeManager);
		stopSurroundManager(removeManager);
		stopAlertSoundManager(removeManager);
		setBackgroundMode(false, false);
		
		switch(type)
		{
			case SUBACTIVITY_CLOSE:
				finish();
				break;
		
			case COMPLETE_CLOSE:
			{
				DebugUtils.log(LOG_NAME, "********** Close Wikango in COMPLETE CLOSE");
				
				// Before the app is destroyed, the current notification volume is saved, and the
				// ringer mode and notification volume stored as the user's are put back. Example:
				// a notification volume of 0 stores sound as deactivated and leaves the saved
				// volume unchanged, while 5 stores activated and volume 5.
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				
		        if(am != null)
		        {
		        	Context context = getApplicationContext();
		            int nVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		            boolean activated = nVolume > 0 ;
		            
		            PersistentDataUtils.setSoundActivated(context, activated);

		            if (activated)
		            {
		                PersistentDataUtils.setSoundVolume(context, nVolume);
		            }
		            
				    am.setRingerMode(PersistentDataUtils.getUserSoundProfil(context));
				    am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, PersistentDataUtils.getUserSoundVolume(context), 0);
		        }

		        // The location and sound managers are stopped only on this path.
		        stopLocationManager(true);
		        stopGpsManager(true);
				stopSoundManager(true);

                WikangoBroadcastHandler.unregisterReceiver(getApplicationContext(), mUserMessagesReceiver);

				((WikangoAndroidApp) getApplication()).destroyApp();
				finish();
				break;
			}
			
			default:
				break;
		}
	}

	// ---------------------------------------------
	// Modes
	// ---------------------------------------------

	public Mode getCurrentMode()
	{
		return mCurrentMode;
	}

	private void setCurrentMode(Mode newMode)
	{
		DebugUtils.log(LOG_NAME, "newMode:" + newMode);

		int visibilityLockButton;
		boolean displayMusicFooter;
		// Only MAP shows the lock button and uses the map variants of the swipe and footer images,
		// and only MUSIC shows the music footer. mCurrentMode is assigned last, after the views
		// have been set for the new mode.
		boolean displayMap = newMode == Mode.MAP;
		boolean displayMusic = newMode == Mode.MUSIC;

		int swipeNext = (!displayMap) ? R.drawable.swipe_right : R.drawable.mode_map_swipe_right;
		int swipePrevious = (!displayMap) ? R.drawable.swipe_left : R.drawable.mode_map_swipe_left;
        int landscapeFooterLeftBackgroundResId = (!displayMap) ? R.drawable.footer_left_bg : R.drawable.mode_map_footer_left_bg;

		if (!displayMap)
		{
			visibilityLockButton = View.GONE;
		}
		else
		{
			visibilityLockButton = View.VISIBLE;
		}

		if (displayMusic)
		{
			displayMusicFooter = true;
		}
		else
		{
			displayMusicFooter = false;
		}
	
		// Hands the lock button to the map fragment again, if that fragment exists.
		setMapLockButton();
		mSwipeNext.setImageResource(swipeNext);
		mSwipePrevious.setImageResource(swipePrevious);
		mLockButton.setVisibility(visibilityLockButton);

        if (mLandLeftFooterBackground != null) {
            mLandLeftFooterBackground.setImageResource(landscapeFooterLeftBackgroundResId);
        }

        if (mLandMusicFooterBackground != null) {
            mLandMusicFooterBackground.setVisibility(displayMusicFooter ? View.VISIBLE : View.GONE);
        }

        mCurrentMode = newMode;
	}

	// ---------------------------------------------
	// Main Step
	// ---------------------------------------------
    private boolean isLiveOn(boolean forGps)
    {
        DebugUtils.log("trololo", "isLiveOn : " + mCurrentStep);
        // True for every step except the three off steps, including a null step before the first
        // setStep. Example: WAITING_FOR_SERVER gives true with forGps false and false with forGps
        // true.
        boolean result = mCurrentStep != Step.LIVE_OFF && mCurrentStep != Step.PERSISTENT_LIVE_OFF && mCurrentStep != Step.GPS_LIVE_OFF;

        if (forGps)
        {
            result = (mCurrentStep != Step.WAITING_FOR_SERVER && result);
        }

        return result;
    }

	private void setStep(Bundle bundle)
	{                
		// The bundle must hold a Step under STEP_KEY; a null step makes the switch throw
		// NullPointerException. The bundle is kept in mLatestStepBundle before anything runs, and
		// a null location leaves the current one in place.
		mLatestStepBundle = bundle;

		Step newStep = (Step) bundle.get(STEP_KEY);
		mCurrentStep = newStep;

		Location newLocation = (Location)bundle.get(LOCATION_KEY);

		if (newLocation != null)
		{
			mCurrentLocation = newLocation;
		}

		switch (newStep)
		{
			case LIVE_OFF:
			{
                clearTemporaryFragments();
                resetFragmentViews(true);
                setMapFragmentLiveOn(false);
                startLiveOff();
				// Only LIVE_OFF schedules an account check, after 45000 ms. PERSISTENT_LIVE_OFF
				// waits for a new step instead.
				startCheckAccountTimer(CHECK_ACCOUNT_TIMER_INTERVAL);

				break;
			}
			
			case PERSISTENT_LIVE_OFF:
			{
				DebugUtils.log("trololo", "Persistent Live Off : " + mCurrentStep);
                clearTemporaryFragments();
                resetFragmentViews(true);
                setMapFragmentLiveOn(false);
                startLiveOff();

				break;
			}

            case GPS_LIVE_OFF: {
                clearTemporaryFragments();
                resetFragmentViews(true);
                setMapFragmentLiveOn(false);
                // startGpsLiveOff acts only when the screen is not already in GPS live off.
                startGpsLiveOff(GPSStatus.Off);

                break;
            }

			case LIVE_ON:
			{
                // LIVE_ON needs a valid GPS status. Otherwise mCurrentStep stays LIVE_ON, the
                // screen goes to off mode, and the current status is broadcast to the GPS receiver
                // that startCore has just registered, which routes Off or Lost to startGpsLiveOff.
                // If that puts the screen in GPS live off, a later valid status makes
                // startGpsLiveOn start the surround, since isLiveOn(true) is still true.
                if (isGpsStatusValid())
                {
                    DebugUtils.log("trololo", "LIVE_ON");
                    showOrUpdateRouteFragment(mLatestRouteInfos);
                    setMapFragmentLiveOn(true);
                    startLiveOn();
                }
                else
                {
                    mGpsIsInit = false;
                    DebugUtils.log("trololo", "LIVE_ON - GPS VALIDATOR FAILED");
                    setOffMode();
                    WikangoBroadcastHandler.sendGpsStatusChangedBroadcast(this, mCurrentGpsStatus);
                }
				break;
			}

			case WAITING_FOR_SERVER:
			{
                clearTemporaryFragments();
                resetFragmentViews(true);
				// The server check runs in CheckActivity, and its result comes back under
				// REQUEST_CODE_CHECK.
				goToCheckActivity(REQUEST_CODE_CHECK);
				break;
			}

			case QUIT:
			{
				closeWikango(COMPLETE_CLOSE);
				break;
			}

			case ADS: {
				goToAdsActivity();
				break;
			}
	
			default:
				break;
		}
	}

    private boolean isGpsStatusValid()
    {
        // Valid means any status other than Lost, Off, Unknown and None.
        return mCurrentGpsStatus != GPSStatus.Lost && mCurrentGpsStatus != GPSStatus.Off && mCurrentGpsStatus != GPSStatus.Unknown && mCurrentGpsStatus != GPSStatus.None;
    }

	private void setStepToWaitingForServer(Location location)
	{
		setStep(stepWaitingForServerBundle(location));
	}

	/**
	 * Bundle builders for setStep and for mToLaunchOnResumeStepBundle. Each holds a Step under
	 * STEP_KEY; only the server check also carries the location, which may be null.
	 */
	private Bundle stepWaitingForServerBundle(Location location)
	{
		Bundle bundle = new Bundle();

		bundle.putSerializable(STEP_KEY, Step.WAITING_FOR_SERVER);
		bundle.putParcelable(LOCATION_KEY, location);

		return bundle;
	}
	
	/**
	 * Rebuilds the step the screen was in: live on if isLiveOn(false), otherwise LIVE_OFF or
	 * PERSISTENT_LIVE_OFF depending on the stored live mode.
	 */
	private Bundle updateStepLiveBundle()
	{
		Bundle result;
		
		if (isLiveOn(false))
		{
			result = stepLiveOnBundle();
		}
		else
		{
			result = stepLiveOffBundle();
		}
		
		return result;
	}
	
	private void setStepToLiveOn()
	{
		setStep(stepLiveOnBundle());
	}

	private Bundle stepLiveOnBundle()
	{
		Bundle bundle = new Bundle();

		bundle.putSerializable(STEP_KEY, Step.LIVE_ON);

		return bundle;
	}

	private void setStepToLiveOff()
	{
		setStep(stepLiveOffBundle());
	}

    private void setStepToGpsLiveOff()
    {
        setStep(stepGpsLiveOffBundle());
    }

    private Bundle stepGpsLiveOffBundle()
    {
        Bundle bundle = new Bundle();

        bundle.putSerializable(STEP_KEY, Step.GPS_LIVE_OFF);
        return bundle;
    }

	private Bundle stepLiveOffBundle()
	{
		Bundle bundle = new Bundle();

		// Example: a stored live mode equal to LIVE_OFF.ordinal(), which is 3, gives LIVE_OFF;
		// after startLiveOn has stored 2, the result is PERSISTENT_LIVE_OFF.
		bundle.putSerializable(STEP_KEY, PersistentDataUtils.getLiveMode(getApplicationContext()) == Step.LIVE_OFF.ordinal()
						? Step.LIVE_OFF : Step.PERSISTENT_LIVE_OFF);

		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Repeats the restoration done in onCreate, with the same keys and defaults. It runs after
		// onStart and before onPostCreate, so these values are in place when onPostCreate applies
		// the step.
		super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
		{
            if (savedInstanceState.get(LATEST_ROUTE_INFOS_KEY) != null)
			{
                mLatestRouteInfos = savedInstanceState.getParcelable(LATEST_ROUTE_INFOS_KEY);
            }

            if (savedInstanceState.containsKey(LAST_SURROUND_SUCCEED_KEY))
			{
                mLastSurroundSucceed = savedInstanceState.getLong(LAST_SURROUND_SUCCEED_KEY);
            }
            else
			{
                mLastSurroundSucceed = System.currentTimeMillis();
            }

            if (savedInstanceState.containsKey(CURRENT_LOCATION_KEY))
			{
                mCurrentLocation = savedInstanceState.getParcelable(CURRENT_LOCATION_KEY);
            }

            if (savedInstanceState.containsKey(CURRENT_MODE_KEY))
			{
                setCurrentMode((Mode) savedInstanceState.getSerializable(CURRENT_MODE_KEY));
                mModeFlipperView.setToScreen(Mode.toOrdinal(getCurrentMode()));
            }

            if (savedInstanceState.containsKey("WopataAppService.foreground")) {
                mSetInBackgroundMode = savedInstanceState.getBoolean("WopataAppService.foreground", false);
            }

            if (savedInstanceState.containsKey(GPS_STATUS_KEY)) {
                mCurrentGpsStatus = GPSStatus.fromOrdinal(savedInstanceState.getInt(GPS_STATUS_KEY, GPSStatus.Unknown.ordinal()));
            }

            if (savedInstanceState.containsKey(GPS_STATUS_BOOL_KEY)) {
                mIsInGpsLiveOff = savedInstanceState.getBoolean(GPS_STATUS_BOOL_KEY, true);
            }

            if (savedInstanceState.containsKey(GPS_INIT_STATUS_BOOL_KEY)) {
                mGpsIsInit = savedInstanceState.getBoolean(GPS_INIT_STATUS_BOOL_KEY, false);
            }
        }
    }

	private void setStepToPersistentLiveOff()
	{
		setStep(stepPersistentLiveOffBundle());
	}

	private Bundle stepPersistentLiveOffBundle()
	{
		Bundle bundle = new Bundle();

		bundle.putSerializable(STEP_KEY, Step.PERSISTENT_LIVE_OFF);

		return bundle;
	}

	private void setStepToQuit()
	{
		Bundle bundle = new Bundle();

		bundle.putSerializable(STEP_KEY, Step.QUIT);

		setStep(bundle);
	}

	// ---------------------------------------------
	// Fragments
	// ---------------------------------------------

	// -* Route *-

	private void showOrUpdateRouteFragment(RouteInfos infos)
	{
		// With no infos the mode defaults to ZONE. The existing fragment is looked up by the mode
		// of infos, so null infos or a changed mode find none, and a new RoadFragment or
		// ZoneFragment replaces whatever the container holds. commitAllowingStateLoss does not
		// throw when the state has already been saved.
		ViewMode mode = (infos != null) ? infos.getMode() : ViewMode.ZONE;
		
		// views are only updated while the activity is not paused
        if (!mIsPaused)
        {
		    RouteFragment routeFragment = getRouteFragment(infos);
			
            if (routeFragment == null)
			{		
				Class<? extends RouteFragment> routeFragmentClass = routeFragmentClass(mode);
				routeFragment = instantiateRouteFragment(routeFragmentClass);

				getSupportFragmentManager().beginTransaction().replace(R.id.route_mode_layout, routeFragment, getFragmentTag(routeFragmentClass))
								.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK).commitAllowingStateLoss();
			}

			if (infos != null)
            {
				routeFragment.setInfos(infos);

                // The road name is also passed to a running surround manager.
                SurroundManager surroundManager = ManagerHandler.getManager(SurroundManager.class);

                if (surroundManager != null && surroundManager.isRunning())
                {
                    surroundManager.setCurrentRoadName(infos.getRoadName());
                }
            }

			routeFragment.setUserUnit(getCurrentUnit());
		}
	}

	private void setRouteFragmentUnit(Speed.Unit unit)
	{
		RouteFragment routeFragment = getCurrentRouteFragment();

		if (routeFragment != null)
		{
			routeFragment.setUserUnit(unit);
		}
	}

	private RouteFragment getCurrentRouteFragment()
	{
		// Returns null whenever no route infos are held, for example right after
		// resetFragmentViews.
		return getRouteFragment(mLatestRouteInfos);
	}

	private RouteFragment getRouteFragment(RouteInfos routeInfos)
	{
		RouteFragment result;

		if (routeInfos != null)
		{
			result = getFragment(routeFragmentClass(routeInfos.getMode()));
		}
		else
		{
			result = null;
		}

		return result;
	}

	/**
	 * ROAD maps to RoadFragment; ZONE and any other mode map to ZoneFragment.
	 */
	private Class<? extends RouteFragment> routeFragmentClass(ViewMode mode)
	{
		Class<? extends RouteFragment> routeFragmentClass;
		
		switch (mode)
		{
			case ROAD:
			{
				routeFragmentClass = RoadFragment.class;
				break;
			}

			case ZONE:
			{
				routeFragmentClass = ZoneFragment.class;
				break;
			}

			default:
			{
				routeFragmentClass = ZoneFragment.class;
				break;
			}
		}

		return routeFragmentClass;
	}

	/**
	 * Creates the fragment through its public no-argument constructor. On failure it prints the
	 * stack trace and returns null.
	 */
	private RouteFragment instantiateRouteFragment(Class<? extends RouteFragment> fragmentClass)
	{
		RouteFragment fragment = null;

		try
		{
			fragment = fragmentClass.newInstance();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return fragment;
	}

	// -* Map *-

	private void showMapFragment()
	{
		// Added once per activity. The fragment receives mLockButton, so assignGenericViews must
		// have run first, as setGenericViews ensures.
		MapFragment mapFragment = getFragment(MapFragment.class);
		
		if(mapFragment == null)
		{
			mapFragment = new MapFragment();
            mapFragment.setLockButton(mLockButton);
			getSupportFragmentManager().beginTransaction().add(R.id.map_mode_layout, mapFragment, MapFragment.TAG).commit();
		}		
	}

	private void setMapLockButton()
	{
		MapFragment mapFragment = getFragment(MapFragment.class);
		
		if (mapFragment != null)
		{
			mapFragment.setLockButton(mLockButton);
		}
		else
		{
			DebugUtils.log(LOG_NAME, "setMapLockButton - MapFragment not instanciated");
		}
	}

	private void updateMapFragment(RouteInfos routeInfos)
	{
		MapFragment mapFragment = getFragment(MapFragment.class);

		if(mapFragment != null)
        {
			mapFragment.updateInfos(routeInfos);
		}
	}

    private void setMapFragmentLiveOn(boolean liveOn)
    {
        MapFragment mapFragment = getFragment(MapFragment.class);

        if(mapFragment != null)
        {
            mapFragment.setLiveOn(liveOn);
        }
    }

	// -* Music *-

	private void showMusicFragment()
	{
		MusicFragment musicFragment = getFragment(MusicFragment.class);

		if (musicFragment == null)
		{
			musicFragment = new MusicFragment();

			getSupportFragmentManager().beginTransaction().add(R.id.music_mode_layout, musicFragment, MusicFragment.TAG).commit();
		}

		// The music manager is looked up on every call and is null if none has been created.
		musicFragment.setMusicManager(ManagerHandler.getManager(MusicManager.class));
	}

	private void onMusicPickerResponse(Intent data)
	{
		MusicFragment musicFragment = getFragment(MusicFragment.class);

		if (musicFragment != null)
		{
			// The picked songs are read from the SELECTED_SONGS_KEY list; without a music fragment
			// the pick is dropped.
			ArrayList<Song> songs = data.getParcelableArrayListExtra(MusicPickerActivity.SELECTED_SONGS_KEY);
			musicFragment.onMusicsSelected(getApplicationContext(), songs);
		}
	}

	// -* Bubble *-

	private void showBubbleFragment()
	{
		// show bubble only when user do nothing and is not paused.
		boolean showAllowed = !DeclarationFragment.isRunning() && !ConfirmationFragment.isRunning() && !mIsPaused;
				
		// Each allowed call replaces the bubble container with a new BubbleFragment.
		if (showAllowed && BubbleFragment.shouldBeDisplayed())
		{
			DebugUtils.log(LOG_NAME, "showBubbleFragment()");
			
			getSupportFragmentManager().beginTransaction().replace(R.id.bubble, new BubbleFragment(), BubbleFragment.TAG).setTransition(FragmentTransaction.TRANSIT_ENTER_MASK).commit();
		}
	}

	// -* Declaration *-

	private void showDeclarationFragment()
	{
		// Does nothing while a live full screen alert is shown or while the declaration is already
		// visible. Otherwise a new fragment is added, or a hidden one is shown again, and in both
		// cases it receives the current location and road name before start.
		if (!isInLiveFullScreen()) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			DeclarationFragment declarationFragment = getFragment(DeclarationFragment.class);

			if (declarationFragment == null || declarationFragment.isHidden()) {
				if (declarationFragment == null) {
					declarationFragment = new DeclarationFragment();
					fragmentManager.beginTransaction().add(R.id.declaration, declarationFragment, DeclarationFragment.TAG).
							setTransition(FragmentTransaction.TRANSIT_ENTER_MASK).commit();
				}
				else {
					fragmentManager.beginTransaction().show(declarationFragment).commit();
				}

				declarationFragment.setLocation(mCurrentLocation);
				declarationFragment.setCurrentRoadName(mCurrentRoadName);
				declarationFragment.start();
			}
		}
	}

	private void showDeclarationPreviousStep()
	{
		DeclarationFragment declarationFragment = getFragment(DeclarationFragment.class);

		if (declarationFragment != null)
		{
			declarationFragment.showPreviousStep();
		}
	}

	private boolean isInLiveFullScreen()
	{
		// False when no full screen fragment exists yet.
		FullScreenFragment f = getFullScreenFragmentIfExist();

		return f != null && f.isInLive();
	}

	// -* Full Screen *-

	private FullScreenFragment addFullScreenFragment()
	{
		// The new fragment starts with the current unit.
		FullScreenFragment fullScreenFragment = new FullScreenFragment();
		fullScreenFragment.setUserUnit(getCurrentUnit());
		getSupportFragmentManager().beginTransaction().add(R.id.fullscreen, fullScreenFragment, FullScreenFragment.TAG).commit();

		return fullScreenFragment;
	}

	private FullScreenFragment getFullScreenFragment()
	{
		// Creates the fragment on first use, so callers never get null;
		// getFullScreenFragmentIfExist is the variant that does not create it.
		FullScreenFragment fragment = (FullScreenFragment) getSupportFragmentManager().findFragmentByTag(FullScreenFragment.TAG);

		if (fragment == null)
		{
			fragment = addFullScreenFragment();
		}

		return fragment;
	}

	private FullScreenFragment getFullScreenFragmentIfExist()
	{
		return (FullScreenFragment) getSupportFragmentManager().findFragmentByTag(FullScreenFragment.TAG);
	}

	private void setFullScreenFragmentUnit(Speed.Unit unit)
	{
		// Goes through getFullScreenFragment, so updating units also creates the full screen
		// fragment if it is missing.
		FullScreenFragment fullScreenFragment = getFullScreenFragment();
		fullScreenFragment.setUserUnit(unit);
	}

	private void clearFullScreenAnimationsAndHideFragment()
	{
		FullScreenFragment fragment = getFullScreenFragmentIfExist();

		if (fragment != null)
		{
			fragment.clearAnimations();
			getSupportFragmentManager().beginTransaction().hide(fragment).commit();
		}
	}

	// -* Confirmation *-

	private void showConfirmationFragment(Alert disappearedAlert, Location location)
	{
		// A confirmation is added only when none exists and ConfirmationFragment.canBeConfirmed
		// allows it for this alert and location. When showing is not allowed, the screen may
		// return to the background; when one already exists and showing is allowed, nothing
		// happens.
		ConfirmationFragment confirmationFragment = getFragment(ConfirmationFragment.class);
		boolean showAllowed = ConfirmationFragment.canBeConfirmed(getApplicationContext(), disappearedAlert, location);

		if (confirmationFragment == null && showAllowed)
		{
			confirmationFragment = new ConfirmationFragment();
			confirmationFragment.setAlert(disappearedAlert);
			confirmationFragment.setLocation(location);
			confirmationFragment.setCurrentRoadName(mCurrentRoadName);
			getSupportFragmentManager().beginTransaction().add(R.id.confirmation, confirmationFragment, ConfirmationFragment.TAG).commit();
		}

		else if (!showAllowed)
		{
			checkBackToBackground();
		}
	}

	public void onConfirmationClosed()
	{
		// Runs the same background check that is used when no confirmation is allowed.
		checkBackToBackground();
	}

	// -* Speed Meter*-

	private void showSpeedMeterFragment()
	{
		SpeedMeterFragment fragment = getFragment(SpeedMeterFragment.class);

		if (fragment == null)
		{
			fragment = new SpeedMeterFragment();
			// Added once, starting with the current unit.
			fragment.setUserUnit(getCurrentUnit());
			getSupportFragmentManager().beginTransaction().add(R.id.speedmeter, fragment, SpeedMeterFragment.TAG).commit();
		}
	}

	private void setSpeedMeterFragmentUnit(Speed.Unit userUnit)
	{
		SpeedMeterFragment fragment = getFragment(SpeedMeterFragment.class);
		fragment.setUserUnit(userUnit);
	}

	// -* Top Bar *-

	private void showTopBarFragment()
	{
		TopBarFragment fragment = getFragment(TopBarFragment.class);

		if (fragment == null)
		{
			fragment = new TopBarFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.header, fragment, TopBarFragment.TAG).commit();
		}
	}

	private void updateTopBarViews()
	{
		TopBarFragment fragment = getFragment(TopBarFragment.class);

		if (fragment != null)
		{
			// Refreshes the sound button after the volume keys have changed the volume.
			fragment.updateSoundButtonView(this);
		}
	}

	// -* Global *-

	private String getFragmentTag(Class<? extends Fragment> klass)
	{
		// Reads the public static TAG field through reflection. getDeclaredField only sees fields
		// declared on the class itself, so every fragment class passed here must declare its own
		// TAG; otherwise null is returned and getFragment finds nothing.
		String tag = null;

		try
		{
			tag = (String) klass.getDeclaredField("TAG").get(null);
		}
		catch (Exception e)
		{
			DebugUtils.log(LOG_NAME, "routeFragmentTag - TAG field for class " + klass.getSimpleName() + " generate " + e.getClass().getSimpleName() + " - " + e.getMessage());
			e.printStackTrace();
		}

		return tag;
	}

	@SuppressWarnings("unchecked")
	private <T extends Fragment> T getFragment(Class<T> klass)
	{
		// With no tag the lookup is skipped and null is returned.
		String tag = getFragmentTag(klass);
		T fragment = null;

		if (tag != null)
		{
			fragment = (T) getFragment(tag);
		}

		return fragment;
	}

	private Fragment getFragment(String tag)
	{
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	public void hideFragment(Class<? extends Fragment> klass)
	{
		// An IllegalStateException from the commit, such as one raised after the state was saved,
		// is swallowed and the fragment stays as it was.
		try
		{
			Fragment fragment = getFragment(klass);
			
			if (fragment != null && fragment.isHidden() == false)
			{
				getSupportFragmentManager().beginTransaction().hide(fragment).commit();
			}
		}
		
		catch(IllegalStateException ise) {}
	}

	public void removeFragment(Class<? extends Fragment> klass)
	{
		// Removes only a fragment that is currently added; a failing commit is swallowed the same
		// way as in hideFragment.
		try
		{
			Fragment fragment = getFragment(klass);
	
			if (fragment != null && fragment.isAdded())
			{
				getSupportFragmentManager().beginTransaction().remove(fragment).commit();
			}
		}

		catch(IllegalStateException ise) {}
	}

	private void updateFragmentUnits()
	{
		// Pushes the current unit to the route, full screen and speed meter fragments.
		Speed.Unit userUnit = getCurrentUnit();

		setRouteFragmentUnit(userUnit);
		setFullScreenFragmentUnit(userUnit);
		setSpeedMeterFragmentUnit(userUnit);
	}

	private void clearTemporaryFragments()
	{
		// The declaration and confirmation fragments are dropped on every off step and before a
		// server check.
		removeFragment(DeclarationFragment.class);
		removeFragment(ConfirmationFragment.class);
	}

	private void resetFragmentViews(boolean forceNullData)
	{
		// calling showOrUpdateRouteFragment clear route views
		showOrUpdateRouteFragment(forceNullData ? null : mLatestRouteInfos);		
		updateMapFragment(null);

		// Cleared only after the views are updated, so forceNullData false still shows the last
		// infos once before they are dropped.
		mLatestRouteInfos = null;
	}

	// ---------------------------------------------
	// Touch Events
	// ---------------------------------------------

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The volume keys change the notification stream, or the music stream in MUSIC mode.
		// Handled keys leave result true, so super.onKeyDown is not called for them; unhandled
		// keys, and the center key outside live, return whatever super returns.
		boolean defaultResult = false;
		boolean result = true;
		int streamType = mCurrentMode != Mode.MUSIC ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC;
		
		DebugUtils.log(LOG_NAME, "onKeyDown:" + streamType);
		
		switch (event.getKeyCode())
		{
		case KeyEvent.KEYCODE_VOLUME_UP:
		{
			TopBarFragment.increaseVolume(this, streamType);
			updateTopBarViews();
			break ;	
		}
		
		case KeyEvent.KEYCODE_MENU:
		{
			doMenu();
			break;
		}
		
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		{
			TopBarFragment.decreaseVolume(this, streamType);
			updateTopBarViews();
			break;
		}
		
		case KeyEvent.KEYCODE_HOME:
		{
			mTypeOfClose = BACKGROUND_CLOSE;
			setBackgroundMode(true, false);
			moveTaskToBack(false);
			break;
		}
		
		case KeyEvent.KEYCODE_DPAD_CENTER:
		{
			if(isLiveOn(false) && !isInLiveFullScreen())
            {
				showDeclarationFragment();
            }
			else
			{
                result = false;
			}
			
			break;
		}
		
		case KeyEvent.KEYCODE_BACK:
		{
			if(DeclarationFragment.isRunning())
			{
				showDeclarationPreviousStep();
			}
            else
            {
                // Back never finishes the activity: outside a declaration it moves the task to the
                // background, the same way as home.
                mTypeOfClose = BACKGROUND_CLOSE;
                setBackgroundMode(true, false);
                moveTaskToBack(false);
            }
			break;
		}
		
		default:
			result = false;
			break;
		}

		return result || super.onKeyDown(keyCode, event) ? true : defaultResult;
	}
	
	private void doMenu()
	{
		// Toggles the custom menu over the content view.
		if(mMenu.isShowing())
		{
			mMenu.hide();
		}
		else
		{
			mMenu.show(getWindow().getDecorView().findViewById(android.R.id.content));
		}
	}
	
	private void loadMenuItems() 
	{
		ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
		
		CustomMenuItem cmi = new CustomMenuItem();
		cmi.setCaption(getString(R.string.AppMenuReport));
		cmi.setImageResourceId(R.drawable.ctxt_ureviews_selector);
		cmi.setId(MENU_REPORT);
		menuItems.add(cmi);
		
		CustomMenuItem cmi1 = new CustomMenuItem();
		cmi1.setCaption(getString(R.string.AppMenuSettings));
		cmi1.setImageResourceId(R.drawable.ctxt_settings_selector);
		cmi1.setId(MENU_SETTINGS);
		menuItems.add(cmi1);
		
		CustomMenuItem cmi2 = new CustomMenuItem();
		cmi2.setCaption(getString(R.string.AppMenuQuit));
		cmi2.setImageResourceId(R.drawable.ctxt_quit_selector);
		cmi2.setId(MENU_QUIT);
		menuItems.add(cmi2);
		
		// Items are replaced only while the menu is hidden; an exception from setMenuItems is
		// ignored and leaves the previous items.
		if(mMenu.isShowing() == false)
		{
			try 
			{
				mMenu.setMenuItems(menuItems);
			} 
			catch (Exception e) 
			{	
			}
		}
	}
	
	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selection) 
	{
		// Report opens a declaration only outside a live full screen alert and when none is
		// running. Settings opens preferences without the account flag, and quit applies the QUIT
		// step immediately.
		final int menuId = selection.getId();

		switch (menuId)
		{
			case MENU_REPORT:
			{
				if(isInLiveFullScreen() == false && !DeclarationFragment.isRunning())
				{
					showDeclarationFragment();
				}			
				
				break;
			}
			
			case MENU_SETTINGS:
			{
				goToPreferencesActivity(false);
				break;
			}
			
            case MENU_QUIT:
            {
                setStepToQuit();

                break;
            }
		}
	}

	// ---------------------------------------------
	// Alert Sound
	// ---------------------------------------------

	private void setAlertSoundUnit()
	{
		// Does nothing before the alert sound manager exists.
		AlertSoundManager alertSoundManager = ManagerHandler.getManager(AlertSoundManager.class);

		if (alertSoundManager != null)
		{
			alertSoundManager.setSpeedUnit(getCurrentUnit());
		}
	}

	// ---------------------------------------------
	// Current Unit
	// ---------------------------------------------

	private Speed.Unit getCurrentUnit()
	{
		// Never returns null: DebugConfig.DEFAULT_UNIT is returned until a unit is set.
		return (mCurrentUnit != null) ? mCurrentUnit : DebugConfig.DEFAULT_UNIT;
	}

	private void setCurrentUnit(Speed.Unit unit)
	{
		// An explicit unit always wins. With null, a fixed unit from preferences is used; with
		// AUTO preferences the unit from the latest route infos is used if known, otherwise the
		// current unit stays. Example: preference AUTO, no route infos yet and null passed leaves
		// mCurrentUnit as it was.
		boolean currentUnitAuto = PersistentDataUtils.getSpeedUnit(getApplicationContext()) == Speed.Unit.AUTO;

		if (!currentUnitAuto && unit == null)
		{
			mCurrentUnit = PersistentDataUtils.getSpeedUnit(getApplicationContext());
		}
		else if (unit != null)
		{
			mCurrentUnit = unit;
		}
		else if (mSurroundUnit != null)
		{
			mCurrentUnit = mSurroundUnit;
		}

		if (mCurrentUnit != null)
		{
			setAlertSoundUnit();
		}
	}

	// ---------------------------------------------
	// Locations Ping
	// ---------------------------------------------

	private void updateLocationManagerPingIgnoredCount(int count)
	{
		// Ignored until a location manager exists.
		LocationManager locationManager = ManagerHandler.getManager(LocationManager.class);

		if (locationManager != null)
		{
			locationManager.setPingIgnoredCount(count);
		}
	}

	// ---------------------------------------------
	// Menu
	// ---------------------------------------------

	private void setGenericViews()
	{
		// Order matters: views are assigned before the fragments are created, because
		// showMapFragment hands over mLockButton.
		initMenus();
		assignGenericViews();
		showMapFragment();
		showMusicFragment();
		showSpeedMeterFragment();
		showTopBarFragment();
    }

	private void initMenus()
	{
		// Each call replaces the menu with a new one, so captions are read again in the current
		// language. The menu shows 4 items per line in portrait and 8 in landscape.
		mMenu = new CustomMenu(this, this, getLayoutInflater());
		mMenu.setHideOnSelect(true);
		mMenu.setItemsPerLineInPortraitOrientation(4);
		mMenu.setItemsPerLineInLandscapeOrientation(8);

		loadMenuItems();
	}

	private void assignGenericViews()
	{
        assignDeclareButtonViews();
        assignGpsStatusView();
		assignModeFlipperViews();

		mLockButton = (ImageButton) findViewById(R.id.map_lock);
        mLandLeftFooterBackground = (ImageView) findViewById(R.id.footer_left_bg);
        mLandMusicFooterBackground = (ImageView) findViewById(R.id.footer_music_bg);
    }
	
	private void assignModeFlipperViews()
    {
        mSwipePrevious = (ImageButton) findViewById(R.id.swipe_left);
		mSwipeNext = (ImageButton) findViewById(R.id.swipe_right);
		mSwipePrevious.setOnClickListener(mSwipeOnClickListener);
		mSwipeNext.setOnClickListener(mSwipeOnClickListener);

		mModeFlipperView = (DragableSpace) findViewById(R.id.mode_flipper);
		mModeFlipperView.setOnTouchListener(new DragableSpace.DragableSpaceTouchEventListener()
		{
			@Override
			public boolean shouldHandleTouch()
			{
				// Swiping between modes is always allowed in ROUTE and MUSIC. In MAP it is allowed
				// only when the lock button's tag is Boolean true; otherwise touches stay with the
				// map.
				boolean boolResult = true;
				switch(mCurrentMode)
				{
					case MAP:
					{
						Boolean lockTag = (Boolean) mLockButton.getTag();
						boolResult = (lockTag != null && lockTag.booleanValue() == true);
						break;
					}
					
					case ROUTE:
					case MUSIC:
					{
						break;
					}
					default:
						break;
				}
				
				return boolResult;
			}
		});
		mModeFlipperView.setOnScreenChangedListener(new DragableSpace.DragableSpaceScreenListener()
		{
			@Override
			public void onScreenChanged(int newScreen)
			{
				Mode newMode;

				// Screen index to mode: 0 is MAP, 2 is MUSIC, and 1 or any other index is ROUTE,
				// the inverse of Mode.toOrdinal.
				switch (newScreen)
				{
					case 0:
					{
						newMode = Mode.MAP;

						break;
					}

					case 2:
					{
						newMode = Mode.MUSIC;

						break;
					}

					default:
					{
						newMode = Mode.ROUTE;

						break;
					}
				}

				setCurrentMode(newMode);
			}
		});
		
		// Shows the screen for the current mode without waiting for a swipe.
		mModeFlipperView.setToScreen(Mode.toOrdinal(mCurrentMode));

    }

    private void assignDeclareButtonViews()
    {
        mDeclareButton = (ImageButton) findViewById(R.id.declare_button);
        mDeclareButton.setOnClickListener(mDeclareClickListener);
    }
    
    private void assignGpsStatusView()
    {
        DebugUtils.log("trololo", "assignGpsStatusView");
        mGpsIndicator = (ImageView) findViewById(R.id.gps_indicator);
    }
	
	private void resetGenericViews()
	{
		DebugUtils.log("trololo", "reset generics views");
		// Drops the click listener and the view references so the views are not reached after
		// destruction; System.gc only requests a collection.
		mDeclareButton.setOnClickListener(null);
        mDeclareButton = null;
        mGpsIndicator = null;

		System.gc();
	}
	
	private void unbindDrawables(View view)
	{
	    // Clears each background's callback and the background itself, depth first through every
	    // ViewGroup, then removes each group's children after visiting them.
	    if (view != null && view.getBackground() != null)
	    {
	        view.getBackground().setCallback(null);
	        view.setBackgroundDrawable(null);
	    }
	    if (view != null && view instanceof ViewGroup)
	    {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
	        {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	// ---------------------------------------------
	// End generics views methods
	// ---------------------------------------------

    private void setDeclareIconMode(boolean on)
    {
        // Live uses the declare selector and off uses the alert-off image. The change is skipped
        // once the button reference has been cleared.
        int res = on ? R.drawable.button_declare_selector : R.drawable.footer_alert_off;
        DebugUtils.log("trololo", "mDeclareButton is null ? " + (mDeclareButton == null));

        if (mDeclareButton != null)
        {
            mDeclareButton.setImageResource(res);
        }
    }
    
    private void setGpsIndicator(final boolean on, final GPSStatus status, final boolean force)
    {
        // Clears pending bubble messages, then does its work on the UI thread. The indicator is
        // redrawn when forced, when not yet initialised, or when the status is turned on, differs
        // from the shown one and is not Unknown; only then is mCurrentGpsStatus replaced.
        BubbleFragment.clear();

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                GpsManager gpsManager = ManagerHandler.getManager(GpsManager.class);

                if (force || !mGpsIsInit || (on && mCurrentGpsStatus != status && status != GPSStatus.Unknown)) {
                    mCurrentGpsStatus = status;
                    // All of this happens only while the GpsManager is running. The image comes
                    // from the manager, Lost and Off also send a bubble message and make a tap on
                    // the indicator repeat it, and any other status makes the indicator not
                    // clickable.
                    if (gpsManager != null && gpsManager.isRunning()) {
                        if (mGpsIndicator != null) {
                            mGpsIndicator.setImageResource(gpsManager.gpsImageForStatus(status));
                            mGpsIndicator.setVisibility(View.VISIBLE);
                        }

                        if (status == GPSStatus.Lost && mGpsIndicator != null)
                        {
                            BubbleFragment.sendMessage(getApplicationContext(), R.string.GPSLostMessage, GpsManager.sGpsOffMessageDuration);
                            if (mGpsIndicator != null)
                            {
                                mGpsIndicator.setClickable(true);
                                mGpsIndicator.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        BubbleFragment.sendMessage(getApplicationContext(), R.string.GPSLostMessage, GpsManager.sGpsOffMessageDuration);
                                    }
                                });
                            }
                        }
                        else if (status == GPSStatus.Off && mGpsIndicator != null)
                        {
                            BubbleFragment.sendMessage(getApplicationContext(), R.string.GPSOffMessage, GpsManager.sGpsOffMessageDuration);
                            if (mGpsIndicator != null)
                            {
                                mGpsIndicator.setClickable(true);
                                mGpsIndicator.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        BubbleFragment.sendMessage(getApplicationContext(), R.string.GPSOffMessage, GpsManager.sGpsOffMessageDuration);
                                    }
                                });
                            }
                        }
                        else if (mGpsIndicator != null)
                        {
                            mGpsIndicator.setClickable(false);
                            mGpsIndicator.setOnClickListener(null);
                        }
                    }

                    // Counts as initialised only when the view existed, so a redraw attempted
                    // before the views are assigned is retried later.
                    if (mGpsIndicator != null) {
                        mGpsIsInit = true;
                    }
                }

                // While the status is valid, the indicator hides itself after 3000 ms for Good and
                // 5000 ms otherwise. removeCallbacksAndMessages drops any hide still pending from
                // an earlier call, so only the last one fires. The Handler is created inside the
                // UI-thread runnable and so posts to the main looper.
                if (isGpsStatusValid())
                {
                    if (mGpsHandler == null)
                    {
                        mGpsHandler = new Handler();
                    }
                    mGpsHandler.removeCallbacksAndMessages(null);
                    mGpsHandler.postDelayed(new Runnable()
                    {
                            public void run()
                            {
                                DebugUtils.log("trololo", "Hide gps Valid " + (mGpsIndicator != null));

                                if (mGpsIndicator != null)
                                {
                                    mGpsIndicator.setVisibility(View.GONE);
                                }
                            }
                    }, status == GPSStatus.Good ? 3000 : 5000);
                }

                DebugUtils.log("trololo", "Current GPS status : " + mCurrentGpsStatus);
            }
        });
    }

	// ---------------------------------------------
	// Night Mode
	// ---------------------------------------------
	
	private void startNightModeTimer(Date when)
	{
		// Cancels any earlier schedule first, so only one switch is pending. java.util.Timer runs
		// a task scheduled for a past time immediately.
		clearNightModeTimer();
		
		mNightTimer = new Timer();
		mNightTimerTask = new NightModeTimerTask();
		mNightTimer.schedule(mNightTimerTask, when);
	}
	
	private void clearNightModeTimer()
	{
		if (isNightModeTimerRunning())
		{
			mNightTimer.cancel();
			mNightTimer.purge();

			mNightTimerTask.cancel();
		}
		
		// The fields are nulled in every case, so isNightModeTimerRunning becomes false
		// afterwards.
		mNightTimer = null;
		mNightTimerTask = null;
	}
	
	private class NightModeTimerTask extends TimerTask
	{
		public void run()
		{
			// Runs on the timer thread, so it only posts mNightRunnable to the UI thread, where
			// the views are touched.
			runOnUiThread(mNightRunnable);
		}
	}

	// ---------------------------------------------
	// Check Account
	// ---------------------------------------------

	private void startCheckingAccount()
	{
		// Sends the check with the current location, which may be null. The answer arrives in
		// onCheckRequestSucceed or onCheckRequestError, which clear mIsCheckingAccount.
		mIsCheckingAccount = true;
		ServerConnection.getInstance(this).startCheckingAccount(this, mCurrentLocation, false);
	}

	private void startCheckAccountTimer(int delay)
	{
		// Replaces any earlier schedule. A delay of 0 runs the check as soon as possible; 45000
		// runs it after 45 seconds.
		clearCheckAccountTimer();
		mCheckAccountTimer = new Timer();
		mCheckAccountTimerTask = new CheckAccountTimerTask();
		mCheckAccountTimer.schedule(mCheckAccountTimerTask, delay);
	}

	private void clearCheckAccountTimer()
    {
        DebugUtils.log(LOG_NAME, "clearCheckAccountTimer(isRunning:" + isCheckAccountTimerRunning() + ")");

		// Cancels only when both fields are set, and then leaves both null.
		if (isCheckAccountTimerRunning())
        {
			mCheckAccountTimer.cancel();
			mCheckAccountTimer.purge();
            mCheckAccountTimer = null;

			mCheckAccountTimerTask.cancel();
            mCheckAccountTimerTask = null;
		}
    }

    private boolean isCheckAccountTimerRunning()
    {
        return mCheckAccountTimer != null && mCheckAccountTimerTask != null;
    }
	
    private boolean isNightModeTimerRunning()
    {
        return mNightTimer != null && mNightTimerTask != null;
    }
    
	private boolean onCheckResponse(int response, String accountId, String countryCode, String pseudo, String carData)
	{
		// Account id, country code, pseudo and car data are stored first, whatever the code. Each
		// code then picks one action: 0 opens account creation; 2, 5 and 8 open login; 3 opens the
		// validation screen; 4 runs a check for an unconfirmed account; 6 opens the expired
		// screen; and 1 leads to either live on or the update screen. Only 1 without update
		// activation returns true, and any unlisted code only marks the account as not existing.
		PersistentDataUtils.setAccountId(getApplicationContext(), accountId);
		PersistentDataUtils.setCurrentCountryCode(getApplicationContext(), countryCode);
		PersistentDataUtils.setAccountPseudo(getApplicationContext(), pseudo);
		PersistentDataUtils.setCarData(getApplicationContext(), carData);

        DebugUtils.log("trololo", "onCheckResponse : " + response);
		boolean shouldStartLiveOn = false;
		boolean accountExist = false;

		switch (response)
		{
			case 0:
			{
				goToLoginActivity(false, true);

				break;
			}

			case 1:
			{
				accountExist = true;
				PersistentDataUtils.setSubscriptionInfos(getApplicationContext(), "none");

				if (!PersistentDataUtils.getUpdateActivation(getApplicationContext()))
				{
					shouldStartLiveOn = true;
				}
				else
				{
					goToUpdateActivity();
				}

				break;
			}

			case 2:
			case 5:
			case 8:
			{
				goToLoginActivity(false, false);

				break;
			}

			case 3:
			{
				PersistentDataUtils.setSubscriptionInfos(getApplicationContext(), "none");
				goToAccountNeedValidationActivity();

				break;
			}

			case 4:
			{
				accountExist = true;
				PersistentDataUtils.setSubscriptionInfos(getApplicationContext(), "none");
				goToCheckActivity(REQUEST_CODE_UNCONFIRMED_ACCOUNT);

				break;
			}

			case 6:
			{
				accountExist = true;
				goToSubscriptionExpiredActivity();

				break;
			}
		}

		PersistentDataUtils.setAccountExist(getApplicationContext(), accountExist);

		return shouldStartLiveOn;
	}

	private boolean checkAccountSucceed(CheckRequestResponse checkResponse)
	{
		// An expiration date of 0 leaves the stored date unchanged.
		if (checkResponse.expirationDate != 0)
		{
			PersistentDataUtils.setExpirationDate(getApplicationContext(), checkResponse.expirationDate);
		}

		// messageId is a number or decimal text, otherwise intValue throws NumberFormatException.
		boolean shouldStartLiveOn = onCheckResponse(CheckRequestResponse.intValue(checkResponse.messageId), checkResponse.accountId, checkResponse.countryCode, checkResponse.pseudo, checkResponse.carModel);
		mIsCheckingAccount = false;

		return shouldStartLiveOn;
	}

	@Override
	public void onCheckRequestSucceed(CheckRequestResponse checkResponse)
	{
		// Ignored while paused. Otherwise a scheduled re-check is cancelled, and live on starts
		// only if onCheckResponse allows it.
		if (!mIsPaused)
		{
			if (isCheckAccountTimerRunning())
			{
				clearCheckAccountTimer();
			}

			boolean shouldStartLiveOn = checkAccountSucceed(checkResponse);

			if (shouldStartLiveOn)
			{
				setStepToLiveOn();
			}
		}
	}

	@Override
	public void onCheckRequestError(int error)
	{
		DebugUtils.log(LOG_NAME, "onCheckRequestError(error:" + error + ")");

		// One error code opens the check screen for a needed update. Otherwise a live screen goes
		// to live off, and an off screen whose check timer fields are still set retries after
		// 45000 ms. Because those fields stay set after the timer fires, a timer-started check
		// keeps retrying on each error until the timer is cleared, for example by onPause or a
		// successful answer.
		if (error == 98)
		{
			goToCheckActivity(REQUEST_CODE_NEED_UPDATE);
		}
		else if(isLiveOn(false))
		{
			goToLiveOffActivity();
		}
		else if (isCheckAccountTimerRunning())
		{
			startCheckAccountTimer(CHECK_ACCOUNT_TIMER_INTERVAL);
		}

		mIsCheckingAccount = false;
	}

	// ---------------------------------------------
	// Activities
	// ---------------------------------------------

	private void checkBackToBackground()
	{
		// Returns to the background only when the service is in background mode and that mode was
		// not set from a parent screen.
		if (WopataAppService.getBackgroundMode() && !WopataAppService.getFromParentMode())
		{
			mTypeOfClose = BACKGROUND_CLOSE;
			setBackgroundMode(true, false);
			moveTaskToBack(false);
		}
	}

	private void goToAdsActivity()
	{
		if (mTypeOfClose != COMPLETE_CLOSE)
		{
			Intent intent = new Intent(this, AdsActivity.class);
			// The location is passed under the literal key locationKey.
			intent.putExtra("locationKey", mCurrentLocation);

			startActivityForResult(intent, REQUEST_CODE_ADS);
		}
	}

	private void goToCheckActivity(int requestCode)
	{
		if (mTypeOfClose != COMPLETE_CLOSE)
		{
			// The request code picks the action sent to CheckActivity: 1 for an unconfirmed
			// account, 2 for a needed update, and 0 otherwise. The needed-update case also stops
			// and removes the surround manager. Without a current location, LocationManager's last
			// location is sent.
			int action;

			switch (requestCode)
			{
			case REQUEST_CODE_UNCONFIRMED_ACCOUNT:
			{
					action = 1;
					break;
			}

			case REQUEST_CODE_NEED_UPDATE:
			{
				stopSurroundManager(true);
				action = 2;
				break;
			}

				default:
					action = 0;
			}

            Location location = (mCurrentLocation == null) ? LocationManager.getLastLocation() : mCurrentLocation;
			Intent intent = new Intent(this, CheckActivity.class);
			intent.putExtra(CheckActivity.ACTION_KEY, action);
			intent.putExtra(CheckActivity.LOCATION_KEY, location);

			startActivityForResult(intent, requestCode);
		}
	}

	private void goToUpdateActivity()
	{
		if (mTypeOfClose != COMPLETE_CLOSE)
		{
			// Managers are stopped, not removed, before the update screen opens; its result is
			// handled under REQUEST_CODE_UPDATE.
			closeWikango(DEFAULT_CLOSE);
			Intent intent = new Intent(this, UpdateActivity.class);

			startActivityForResult(intent, REQUEST_CODE_UPDATE);
		}
	}

	private void goToSubscriptionExpiredActivity()
	{
		if (mTypeOfClose != COMPLETE_CLOSE)
		{
			// The expired screen opens in a new, cleared task, and this activity then finishes
			// through SUBACTIVITY_CLOSE. The extra 6 is the same value that onCheckResponse
			// dispatched on.
			mTypeOfClose = SUBACTIVITY_CLOSE;
			Intent intent = new Intent(this, AccountExpiredActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtra(AccountExpiredActivity.CHECK_MESSAGE_ID, 6);

			startActivity(intent);
			closeWikango(SUBACTIVITY_CLOSE);
		}
	}

	private void goToAccountNeedValidationActivity()
	{
		if (mTypeOfClose != COMPLETE_CLOSE)
		{
			mTypeOfClose = SUBACTIVITY_CLOSE;
			Intent intent = new Intent(this, AccountNotValidatedActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			startActivity(intent);
			closeWikango(SUBACTIVITY_CLOSE);
		}
	}

	private void goToLoginActivity(boolean fromPreferences, boolean forCreation)
	{
		if (mTypeOfClose != COMPLETE_CLOSE)
		{
			// From preferences, login returns a result and this activity stays, with its managers
			// stopped. Otherwise login replaces this activity, which finishes, and login can start
			// directly at account creation.
			mTypeOfClose = SUBACTIVITY_CLOSE;
			Intent intent = new Intent(this, LoginActivity.class);
			DebugUtils.log("Request Login", "formPreferences:[" + fromPreferences + "], forCreation:["+ forCreation+ "]");

			if(fromPreferences)
			{
		        intent.putExtra(LoginActivity.FOR_RESULT_DATA, true);
				startActivityForResult(intent, REQUEST_CODE_LOGIN_FROM_SETTINGS);
				closeWikango(DEFAULT_CLOSE);
			}
			else
			{
		        if (forCreation)
                {
		            intent.putExtra(LoginActivity.STEP_DATA, LoginActivity.STEP_CREATE_ACCOUNT);
                }
		        
				startActivity(intent);
				closeWikango(SUBACTIVITY_CLOSE);
			}
		}
	}

	private void goToSubscriptionActivity()
	{
		if (mTypeOfClose != COMPLETE_CLOSE)
		{
			mTypeOfClose = BACKGROUND_CLOSE;
			
			Intent intent = new Intent(this, SubscriptionActivity.class);
			// Managers are stopped while the subscription screen is open; its result is handled
			// under REQUEST_CODE_SUBSCRIPTION.
			startActivityForResult(intent, REQUEST_CODE_SUBSCRIPTION);
			closeWikango(DEFAULT_CLOSE);
		}
	}

	private void goToLiveOffActivity(int type)
	{
		DebugUtils.log(LOG_NAME, "Go To liveOff with type : ["+ type + "]");

		if (mTypeOfClose != COMPLETE_CLOSE)
		{
			// Managers stop before the live off screen opens; its result restarts them through the
			// step queued in onActivityResult.
			closeWikango(DEFAULT_CLOSE);

            Intent intent = new Intent(this, LiveOffActivity.class);
			intent.putExtra(LiveOffActivity.LIVE_OFF_TYPE, type);

			startActivityForResult(intent, REQUEST_CODE_LIVE_OFF);
		}
	}

	private void goToLiveOffActivity()
	{
		goToLiveOffActivity(LiveOffActivity.DEFAULT);
	}

	private void goToMyAccountPreferencesActivity()
	{
		if (mTypeOfClose != COMPLETE_CLOSE)
		{
			mTypeOfClose = BACKGROUND_CLOSE;
			Intent prefsIntent = new Intent(this, MainMenuActivity.class);

			prefsIntent.putExtra(AccountMenuActivity.MY_ACCOUNT_DATA, true);

			// The result comes back under REQUEST_CODE_PREFERENCES, like a regular preferences
			// visit.
			startActivityForResult(prefsIntent, REQUEST_CODE_PREFERENCES);
		}
	}

    public void goToPreferencesActivity(boolean forAccount)
    {
	    if (mTypeOfClose != COMPLETE_CLOSE)
	    {
		    mTypeOfClose = BACKGROUND_CLOSE;
		    // With fromParent true, checkBackToBackground does not move the task back. When called
		    // from onActivityResult, as after a subscription result, the pending
		    // sFromActivityResult turns this call into foreground mode instead.
		    setBackgroundMode(true, true);

		    Intent prefsIntent = new Intent(this, MainMenuActivity.class);
		    prefsIntent.putExtra("forAccount", forAccount);
		    startActivityForResult(prefsIntent, REQUEST_CODE_PREFERENCES);
	    }
    }

	public void goToMusicPickerActivity()
	{
		if (mTypeOfClose != COMPLETE_CLOSE)
		{
			// SUBACTIVITY_CLOSE here only makes the next onResume force foreground; the activity
			// is not finished.
			mTypeOfClose = SUBACTIVITY_CLOSE;
			Intent intent = new Intent(this, MusicPickerActivity.class);

			startActivityForResult(intent, REQUEST_CODE_MUSIC_PICKER);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		// Every result request goes through this override, so mWaitingForResult is set before the
		// sub-screen opens and is saved if the activity is destroyed meanwhile.
		mWaitingForResult = true;
		super.startActivityForResult(intent, requestCode);
	}

	// ---------------------------------------------
	// Classes
	// ---------------------------------------------

	private class CheckAccountTimerTask extends TimerTask
	{
		public void run()
		{
			// Posts the check to the UI thread, because the timer runs on its own thread.
			runOnUiThread(mCheckAccountRunnable);
		}
	}
}
