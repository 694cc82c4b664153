/*
 * Defines the broadcast names and extra keys that the app's location, alert and media parts
 * exchange, plus one static sender for each event. Each sender builds an Intent whose action is
 * the bare event name. It fills extras under keys made from the event name plus a suffix. It then
 * hands the Intent to the inherited sendBroadcast, which prefixes the action with the package name
 * and limits delivery to this package. Receivers therefore register with the bare names through
 * WpBroadcastHandler.registerReceiver and read extras with the keys declared here. The class holds
 * no state; the constants are the only contract between sender and receiver.
 */
package com.mivovik.core.broadcasts;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.mivovik.managers.GpsManager;
import com.mivovik.media.WikangoSoundItem;
import com.mivovik.models.Distance;
import com.mivovik.models.RouteInfos;
import com.mivovik.models.Speed;
import com.mivovik.models.UserMessage;
import com.mivovik.models.alerts.Alert;
import com.mivovik.models.alerts.NextRealTimeAlert;
import com.mivovik.models.alerts.RealTimeAlert;
import com.mivovik.models.songs.Song;
import com.mivovik.utils.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public class WikangoBroadcastHandler extends WpBroadcastHandler
{

	protected static final String LOG_NAME = "WikangoBroadcast";

	// Speed Changed
	public static final String SPEED_CHANGED = "speedChangedBroadcast";
	/**
	 * Extra keys are the bare event name plus a suffix, here speedChangedBroadcast.speedData;
	 * unlike the action they never get the package prefix, so receivers read them exactly as
	 * declared.
	 */
	public static final String SPEED_CHANGED_SPEED_DATA = SPEED_CHANGED
		+ ".speedData";

	public static void sendSpeedChangedBroadcast(Context context, Speed speed)
	{
		Intent i = new Intent(SPEED_CHANGED);
		i.putExtra(SPEED_CHANGED_SPEED_DATA, speed);
		// From this call on the Intent's action is rewritten to the prefixed form, so a receiver
		// comparing getAction() must compare against that form, not SPEED_CHANGED itself.
		sendBroadcast(context, i);
	}

	// GPS Status Changed
	public static final String GPS_STATUS_CHANGED = "gpsStatusChangedBroadcast";
	public static final String GPS_STATUS_CHANGED_DATA = GPS_STATUS_CHANGED
		+ ".gpsStatusData";

	public static void sendGpsStatusChangedBroadcast(Context context,
		GpsManager.GPSStatus status)
	{
		Intent i = new Intent(GPS_STATUS_CHANGED);
		// The enum travels as its ordinal, so a receiver must rebuild it with
		// GPSStatus.values()[n]; reordering or inserting constants in GPSStatus changes what a
		// sent number means.
		i.putExtra(GPS_STATUS_CHANGED_DATA, status.ordinal());
		sendBroadcast(context, i);
	}

	// MAx Speed Changed
	public static final String MAX_SPEED_CHANGED = "maxSpeedChangedBroadcast";
	public static final String MAX_SPEED_CHANGED_SPEED_DATA = MAX_SPEED_CHANGED
		+ ".speedData";

	public static void sendMaxSpeedChangedBroadcast(Context context, Speed speed)
	{
		Intent i = new Intent(MAX_SPEED_CHANGED);
		i.putExtra(MAX_SPEED_CHANGED_SPEED_DATA, speed);
		sendBroadcast(context, i);
	}

	// Location changed
	public static final String LOCATION_CHANGED = "locationChangedBroadcast";
	public static final String LOCATION_CHANGED_LOCATION_DATA = LOCATION_CHANGED
		+ ".locationData";

	public static void sendLocationChangedBroadcast(Context context,
		Location location)
	{
		Intent i = new Intent(LOCATION_CHANGED);
		// Location is a platform Parcelable and is read back with getParcelableExtra under this
		// key.
		i.putExtra(LOCATION_CHANGED_LOCATION_DATA, location);
		sendBroadcast(context, i);
	}

	// Location Status Changed
	public static final String LOCATION_STATUS_CHANGED = "locationStatusChangedBroadcast";
	public static final String LOCATION_STATUS_CHANGED_PROVIDER_DATA = LOCATION_STATUS_CHANGED
		+ ".providerData";
	public static final String LOCATION_STATUS_CHANGED_STATUS_DATA = LOCATION_STATUS_CHANGED
		+ ".statusData";
	public static final String LOCATION_STATUS_CHANGED_EXTRAS_DATA = LOCATION_STATUS_CHANGED
		+ ".extrasData";

	/**
	 * Forwards provider, status and extras unchanged, each under its own key; a null extras Bundle
	 * is stored as null rather than left out.
	 */
	public static void sendLocationStatusChangedBroadcast(Context context,
		String provider, int status, Bundle extras)
	{
		Intent i = new Intent(LOCATION_STATUS_CHANGED);
		i.putExtra(LOCATION_STATUS_CHANGED_PROVIDER_DATA, provider);
		i.putExtra(LOCATION_STATUS_CHANGED_STATUS_DATA, status);
		i.putExtra(LOCATION_STATUS_CHANGED_EXTRAS_DATA, extras);
		sendBroadcast(context, i);
	}

	// Location Provider Changed
	public static final String LOCATION_PROVIDER_CHANGED = "locationProviderChangedBroadcast";
	public static final String LOCATION_PROVIDER_CHANGED_NAME_DATA = LOCATION_PROVIDER_CHANGED
		+ ".nameData";
	public static final String LOCATION_PROVIDER_CHANGED_IS_ENABLED_DATA = LOCATION_PROVIDER_CHANGED
		+ ".isEnabledData";

	public static void sendLocationProviderChangedBroadcast(Context context,
		String name, boolean isEnabled)
	{
		// Name and enabled flag travel under separate keys; getBooleanExtra returns its default
		// when the key is missing, so a receiver should read both from the same Intent.
		Intent i = new Intent(LOCATION_PROVIDER_CHANGED);
		i.putExtra(LOCATION_PROVIDER_CHANGED_NAME_DATA, name);
		i.putExtra(LOCATION_PROVIDER_CHANGED_IS_ENABLED_DATA, isEnabled);
		sendBroadcast(context, i);
	}

	// GPS STRENGTH CHANGED
	public static final String GPS_STRENGTH_CHANGED = "gpsStrengthChangedBroadcast";
	public final static String GPS_STRENGTH_CHANGED_STRENGTH_DATA = GPS_STRENGTH_CHANGED
		+ ".strengthData";

	public static void sendGPSStrengthChangedBroadcast(Context context,
		int strength)
	{
		Intent i = new Intent(GPS_STRENGTH_CHANGED);
		// The strength is passed through as a raw int with no range check.
		i.putExtra(GPS_STRENGTH_CHANGED_STRENGTH_DATA, strength);

		sendBroadcast(context, i);
	}

	// RouteInfos RECEIVED
	public static final String APP_INFOS_RECEIVED = "appInfoReceivedBroadcast";
	public static final String APP_INFOS_RECEIVED_INFOS_DATA = APP_INFOS_RECEIVED
		+ ".infosData";

	/**
	 * The RouteInfos payload travels under the APP_INFOS_RECEIVED action and key, so receivers
	 * must register for that name to get it.
	 */
	public static void sendRouteInfosReceivedBroadcast(Context context,
		RouteInfos infos)
	{
		Intent i = new Intent(APP_INFOS_RECEIVED);
		i.putExtra(APP_INFOS_RECEIVED_INFOS_DATA, infos);
		sendBroadcast(context, i);
	}

	// Real time alerts received
	public static final String RTA_RECEIVED = "realTimeAlertsReceivedBroadcast";
	public static final String RTA_RECEIVED_DATA = RTA_RECEIVED + ".data";
	/**
	 * The count key nests under the data key, giving realTimeAlertsReceivedBroadcast.data.size,
	 * while elements use an underscore suffix, so count and element keys never collide.
	 */
	public static final String RTA_RECEIVED_DATA_SIZE = RTA_RECEIVED_DATA
		+ ".size";
	public static final String RTA_RECEIVED_UNIT = RTA_RECEIVED + ".unit";

	/**
	 * Flattens the list into numbered extras instead of one list extra: with two alerts the Intent
	 * holds 2 under the size key and the alerts under realTimeAlertsReceivedBroadcast.data_0 and
	 * data_1. A receiver must read the size first and loop with the same format string. A null
	 * list throws at size(); an empty one sends only the size 0 and the unit.
	 */
	public static void sendRealTimeAlertsReceivedBroadcast(Context context,
		List<RealTimeAlert> realTimeAlerts, Speed.Unit currentUnit)
	{
		Intent i = new Intent(RTA_RECEIVED);
		final int size = realTimeAlerts.size();
		i.putExtra(RTA_RECEIVED_DATA_SIZE, size);
		i.putExtra(RTA_RECEIVED_UNIT, currentUnit);
		for (int cnt = 0; cnt < size; cnt++)
		{
			i.putExtra(String.format("%s_%d", RTA_RECEIVED_DATA, cnt),
				realTimeAlerts.get(cnt));
		}
		sendBroadcast(context, i);
	}

	// Next Real time alerts received
	public static final String NEXT_RTA_RECEIVED = "nextRealTimeAlertReceivedBroadcast";
	public static final String NEXT_RTA_RECEIVED_DATA = NEXT_RTA_RECEIVED
		+ ".data";

	public static void sendNextRealTimeAlertReceivedBroadcast(Context context,
		NextRealTimeAlert nextRealTimeAlert)
	{
		Intent i = new Intent(NEXT_RTA_RECEIVED);
		// A single NextRealTimeAlert, in contrast to the numbered list sent by
		// sendRealTimeAlertsReceivedBroadcast.
		i.putExtra(NEXT_RTA_RECEIVED_DATA, nextRealTimeAlert);
		sendBroadcast(context, i);
	}

	// User messages received
	public static final String USER_MESSAGES_RECEIVED = "userMessagesReceivedBroadcast";
	public static final String USER_MESSAGES_RECEIVED_MESSAGES_DATA = USER_MESSAGES_RECEIVED
		+ ".messagesData";

	public static void sendUserMessagesReceivedBroadcast(Context context,
		ArrayList<UserMessage> userMessages)
	{
		Intent i = new Intent(USER_MESSAGES_RECEIVED);
		// Stored as a parcelable ArrayList, so receivers use getParcelableArrayListExtra with the
		// same key.
		i.putParcelableArrayListExtra(USER_MESSAGES_RECEIVED_MESSAGES_DATA,
			userMessages);
		// Logging reads the list size, so a null list throws here before anything is sent.
		DebugUtils.log("BRAOADCASTS", "Send Messsage after declaration : "
			+ userMessages.size());
		sendBroadcast(context, i);
	}

	// Surround error received
	public static final String SURROUND_ERROR_RECEIVED = "surroundErrorReceivedBroadcast";
	public static final String SURROUND_ERROR_RECEIVED_ERROR_DATA = SURROUND_ERROR_RECEIVED
		+ ".errorData";

	public static void sendSurroundErrorReceivedBroadcast(Context context,
		int error)
	{
		Intent i = new Intent(SURROUND_ERROR_RECEIVED);
		// The error is a bare int code; this method gives it no meaning and does no check.
		i.putExtra(SURROUND_ERROR_RECEIVED_ERROR_DATA, error);
		sendBroadcast(context, i);
	}

	// Alerts updated
	public final static String ALERTS_UPDATED = "alertsUpdatedBroadcast";
	public final static String ALERTS_UPDATED_ALERTS_DATA = ALERTS_UPDATED
		+ ".alertsData";

	public static void sendAlertsUpdatedBroadcast(Context context,
		ArrayList<Alert> alerts)
	{
		Intent i = new Intent(ALERTS_UPDATED);
		// Carries the whole updated alert list in one Intent rather than one item at a time.
		i.putParcelableArrayListExtra(ALERTS_UPDATED_ALERTS_DATA, alerts);
		sendBroadcast(context, i);
	}

	// Preview alert detected
	public static final String PREVIEW_ALERT_DETECTED = "previewAlertDetectedBroadcast";
	public static final String PREVIEW_ALERT_DETECTED_ALERT_DATA = PREVIEW_ALERT_DETECTED
		+ ".alertData";
	public static final String PREVIEW_ALERT_DETECTED_DISTANCE_DATA = PREVIEW_ALERT_DETECTED
		+ ".distanceData";

	/**
	 * The preview and full-screen families each have detected, updated and disappeared events with
	 * their own action and keys, so a receiver must register for each one it handles.
	 */
	public static void sendPreviewAlertDetectedBroadcast(Context context,
		Alert alert, Distance distance)
	{
		Intent i = new Intent(PREVIEW_ALERT_DETECTED);
		i.putExtra(PREVIEW_ALERT_DETECTED_ALERT_DATA, alert);
		i.putExtra(PREVIEW_ALERT_DETECTED_DISTANCE_DATA, distance);
		sendBroadcast(context, i);
	}

	// Preview alert updated
	public static final String PREVIEW_ALERT_UPDATED = "previewAlertUpdatedBroadcast";
	public static final String PREVIEW_ALERT_UPDATED_ALERT_DATA = PREVIEW_ALERT_UPDATED
		+ ".alertData";
	public static final String PREVIEW_ALERT_UPDATED_DISTANCE_DATA = PREVIEW_ALERT_UPDATED
		+ ".distanceData";

	/**
	 * Unlike the detected event, the alert here is typed NextRealTimeAlert, so receivers must read
	 * it back as that type.
	 */
	public static void sendPreviewAlertUpdatedBroadcast(Context context,
		NextRealTimeAlert alert, Distance distance)
	{
		Intent i = new Intent(PREVIEW_ALERT_UPDATED);
		i.putExtra(PREVIEW_ALERT_UPDATED_ALERT_DATA, alert);
		i.putExtra(PREVIEW_ALERT_UPDATED_DISTANCE_DATA, distance);
		sendBroadcast(context, i);
	}

	// Preview alert leaved
	public static final String PREVIEW_ALERT_DISAPPEARED = "previewAlertDisappearedBroadcast";
	public static final String PREVIEW_ALERT_DISAPPEARED_ALERT_DATA = PREVIEW_ALERT_DISAPPEARED
		+ ".alertData";

	/**
	 * Carries only the alert; no distance extra is set, so a receiver reading one gets null.
	 */
	public static void sendPreviewAlertDisappearedBroadcast(Context context,
		NextRealTimeAlert alert)
	{
		Intent i = new Intent(PREVIEW_ALERT_DISAPPEARED);
		i.putExtra(PREVIEW_ALERT_DISAPPEARED_ALERT_DATA, alert);
		sendBroadcast(context, i);
	}

	// FullScreen alert detected
	public static final String FULLSCREEN_ALERT_DETECTED = "fullscreenAlertDetectedBroadcast";
	public static final String FULLSCREEN_ALERT_DETECTED_ALERT_DATA = FULLSCREEN_ALERT_DETECTED
		+ ".alertData";
	public static final String FULLSCREEN_ALERT_DETECTED_DISTANCE_DATA = FULLSCREEN_ALERT_DETECTED
		+ ".distanceData";

	/**
	 * The full-screen events take a plain Alert in all three cases, unlike the preview updated and
	 * disappeared events.
	 */
	public static void sendFullScreenAlertDetectedBroadcast(Context context,
		Alert alert, Distance distance)
	{
		Intent i = new Intent(FULLSCREEN_ALERT_DETECTED);
		i.putExtra(FULLSCREEN_ALERT_DETECTED_ALERT_DATA, alert);
		i.putExtra(FULLSCREEN_ALERT_DETECTED_DISTANCE_DATA, distance);
		sendBroadcast(context, i);
	}

	// FullScreen alert updated
	public static final String FULLSCREEN_ALERT_UPDATED = "fullscreenAlertUpdatedBroadcast";
	public static final String FULLSCREEN_ALERT_UPDATED_ALERT_DATA = FULLSCREEN_ALERT_UPDATED
		+ ".alertData";
	public static final String FULLSCREEN_ALERT_UPDATED_DISTANCE_DATA = FULLSCREEN_ALERT_UPDATED
		+ ".distanceData";

	public static void sendFullScreenAlertUpdatedBroadcast(Context context,
		Alert alert, Distance distance)
	{
		Intent i = new Intent(FULLSCREEN_ALERT_UPDATED);
		i.putExtra(FULLSCREEN_ALERT_UPDATED_ALERT_DATA, alert);
		i.putExtra(FULLSCREEN_ALERT_UPDATED_DISTANCE_DATA, distance);
		sendBroadcast(context, i);
	}

	// FullScreen alert leaved
	public static final String FULLSCREEN_ALERT_DISAPPEARED = "fullscreenAlertDisappearedBroadcast";
	public static final String FULLSCREEN_ALERT_DISAPPEARED_ALERT_DATA = FULLSCREEN_ALERT_DISAPPEARED
		+ ".alertData";

	public static void sendFullScreenAlertDisappearedBroadcast(Context context,
		Alert alert)
	{
		Intent i = new Intent(FULLSCREEN_ALERT_DISAPPEARED);
		i.putExtra(FULLSCREEN_ALERT_DISAPPEARED_ALERT_DATA, alert);
		sendBroadcast(context, i);
	}

	// Sounds received
	public static final int SOUNDS_RECEIVED_FLAG_PLAY = 1;
	public static final int SOUNDS_RECEIVED_FLAG_PLAY_IF_NOT_CURRENTLY_PLAYING = 2;
	public static final int SOUNDS_RECEIVED_FLAG_EMPTY = 0;

	public static final String SOUNDS_RECEIVED = "soundsReceivedBroadcast";
	public static final String SOUNDS_RECEIVED_SOUNDS_DATA = SOUNDS_RECEIVED
		+ ".soundsData";
	public static final String SOUNDS_RECEIVED_FLAG_DATA = SOUNDS_RECEIVED
		+ ".flagData";

	public static void sendSoundsReceivedBroadcast(Context context,
		ArrayList<WikangoSoundItem> sounds, int flag)
	{
		Intent i = new Intent(SOUNDS_RECEIVED);
		i.putParcelableArrayListExtra(SOUNDS_RECEIVED_SOUNDS_DATA, sounds);
		i.putExtra(SOUNDS_RECEIVED_FLAG_DATA, flag);
		sendBroadcast(context, i);
	}

	// Sound action received
	public static final int SOUND_ACTION_PLAY = 1;
	public static final int SOUND_ACTION_PAUSE = 2;
	public static final int SOUND_ACTION_STOP = 3;
	public static final int SOUND_ACTION_SET_VOLUME = 4;

	public static final String SOUND_ACTION_RECEIVED = "soundActionReceivedBroadcast";
	public static final String SOUND_ACTION_RECEIVED_ACTION_DATA = SOUND_ACTION_RECEIVED
		+ ".actionData";
	public static final String SOUND_ACTION_RECEIVED_VOLUME_DATA = SOUNDS_RECEIVED
		+ ".volumeData";

	public static void sendSoundActionReceivedBroadcast(Context context,
		int action, float volume)
	{
		Intent i = new Intent(SOUND_ACTION_RECEIVED);
		i.putExtra(SOUND_ACTION_RECEIVED_ACTION_DATA, action);
		// Volume is attached only for the set-volume action: action 4 with volume 0.5 sends both
		// extras, while action 1 sends the action alone and the volume argument is dropped.
		if (action == SOUND_ACTION_SET_VOLUME)
		{
			i.putExtra(SOUND_ACTION_RECEIVED_VOLUME_DATA, volume);
		}
		sendBroadcast(context, i);
	}

	// Musics received
	public static final String MUSICS_RECEIVED = "musicsReceivedBroadcast";
	public static final String MUSICS_RECEIVED_MUSICS_DATA = MUSICS_RECEIVED
		+ ".musicsData";

	public static void sendMusicsReceivedBroadcast(Context context,
		ArrayList<Song> musics)
	{
		Intent i = new Intent(MUSICS_RECEIVED);
		i.putParcelableArrayListExtra(MUSICS_RECEIVED_MUSICS_DATA, musics);
		sendBroadcast(context, i);
	}

	// Music status received
	public static final int MUSIC_STATUS_PLAYING = 1;
	public static final int MUSIC_STATUS_PAUSED = 2;
	public static final int MUSIC_STATUS_STOPPED = 3;

	public static final String MUSIC_STATUS_RECEIVED = "musicStatusReceivedBroadcast";
	public static final String MUSIC_STATUS_RECEIVED_STATUS_DATA = MUSIC_STATUS_RECEIVED
		+ ".statusData";
	public static final String MUSIC_STATUS_RECEIVED_SONG_DATA = MUSIC_STATUS_RECEIVED
		+ ".songData";

	/**
	 * Status-only form; it delegates with a null song, so no song extra is added.
	 */
	public static void sendMusicStatusReceivedBroadcast(Context context,
		int status)
	{
		sendMusicStatusReceivedBroadcast(context, status, null);
	}

	public static void sendMusicStatusReceivedBroadcast(Context context,
		int status, Song song)
	{
		Intent i = new Intent(MUSIC_STATUS_RECEIVED);
		i.putExtra(MUSIC_STATUS_RECEIVED_STATUS_DATA, status);
		// A null song is left out entirely, so the key is absent rather than mapped to null, and a
		// receiver must be ready for a missing song.
		if (song != null)
		{
			i.putExtra(MUSIC_STATUS_RECEIVED_SONG_DATA, song);
		}
		sendBroadcast(context, i);
	}

	// Music action received
	public static final int MUSIC_ACTION_PLAY_PAUSE = 1;
	public static final int MUSIC_ACTION_PREVIOUS = 2;
	public static final int MUSIC_ACTION_NEXT = 3;

	public static final String MUSIC_ACTION_RECEIVED = "musicActionReceivedBroadcast";
	public static final String MUSIC_ACTION_RECEIVED_ACTION_DATA = MUSIC_STATUS_RECEIVED
		+ ".actionData";

	public static void sendMusicActionReceivedBroadcast(Context context,
		int action)
	{
		Intent i = new Intent(MUSIC_ACTION_RECEIVED);
		i.putExtra(MUSIC_ACTION_RECEIVED_ACTION_DATA, action);
		sendBroadcast(context, i);
	}
}
