package com.mivovik.activities.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.activities.MainActivity;
import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.managers.MusicManager;
import com.mivovik.models.songs.Song;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the current song, cover and playback progress. State arrives from the MusicManager or from
 * the status broadcast, and the buttons only send action broadcasts.
 */
public class MusicFragment extends BaseFragment {

	public static final String TAG = MusicFragment.class.getSimpleName() + ".tag";
	/*
	 * Members.
	 */
	
	private MusicManager mManager;

	private WeakReference<View> mRootViewReference;

	// Playlist button
	private Button mPlayListButton;

	// Song cover
	private ImageView mBackgroundCoverImageView;
	private ImageView mCoverImageView;

	// Writings
	private TextView mAlbumTextView;
	private TextView mSongTextView;

	// Progress
	private TextView mElapsedTimeTextView;
	private ProgressBar mProgressBar;
	private TextView mRemainingTimeTextView;

	// Buttons
	private ImageButton mPreviousButton;
	private ImageButton mPlayButton;
	private ImageButton mNextButton;

	// Last player state (refresh on new state)
	private int mLastState = -1;

	// Progress bar timer (to update position)
	private Timer mUpdateProgressTimer;

	// Handler to update UI
	private Handler mHandler;

	/*
	 * Receivers.
	 */

	private WpBroadcastReceiver mMusicStatusReceivedReceiver = new WpBroadcastReceiver(
			"musicStatusReceivedBroadcast") {

		@Override
		public void onBroadcastReceived(Context context, Intent intent) {
			// Broadcasts are ignored until the fragment is resumed and a manager is set. The
			// position is always read from the manager, never from the intent.
			if (isResumed() && mManager != null) {
				// STOPPED is used when no status is given
				int state = intent.getIntExtra("musicStatusReceivedBroadcast.statusData",
						WikangoBroadcastHandler.MUSIC_STATUS_STOPPED);
				Song s = intent.getParcelableExtra("musicStatusReceivedBroadcast.songData");
				onStateChanged(state, s, mManager.getCurrentPosition());
			}
		}

	};

	/*
	 * Activity lifecycle.
	 */

	@Override
	public void onResume() {
		super.onResume();

		// Register on broadcast
		WikangoBroadcastHandler.registerReceiver(getActivity(),
				mMusicStatusReceivedReceiver);

		// Refresh UI if a manager is set
		if (mManager != null) {
			onStateChanged(mManager.getCurrentState(), mManager.getCurrentSong(),
					mManager.getCurrentPosition());
		}
		// Created during onResume, so posted runnables run on this thread. onPause sets it to
		// null, which stops the timer task from posting.
		mHandler = new Handler();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister from broadcast
		WikangoBroadcastHandler.unregisterReceiver(getActivity(),
				mMusicStatusReceivedReceiver);

		// Stop timers (see #onStateChanged)
		clearUpdateProgressTimers();
		mHandler = null;
	}

	/*
	 * Services events.
	 */

	public void setMusicManager(MusicManager manager) {
		mManager = manager;
		// When not resumed, the refresh is left to onResume, which reads the same manager.
		if (isResumed()) {
			// Refresh UI
			onStateChanged(mManager.getCurrentState(), mManager.getCurrentSong(),
					mManager.getCurrentPosition());
		}
	}

	/**
	 * Playing keeps exactly one timer polling every 120 ms with no initial delay. Any other state
	 * stops it, so the progress views freeze at their last values.
	 */
	private void onStateChanged(int state, Song s, int currentPos) {
		// Update progress bar if we need it
		if (state == WikangoBroadcastHandler.MUSIC_STATUS_PLAYING) {
			// onStateChanged repeats for the same playing state (every broadcast), so this guard
			// stops extra timers from stacking up.
			if (mUpdateProgressTimer == null) {
				mUpdateProgressTimer = new Timer();
				mUpdateProgressTimer.scheduleAtFixedRate(new UpdateProgressTask(),
						0, 120);
			}
		} else {
			clearUpdateProgressTimers();
		}

		// If the state is another one
		if (state != mLastState) {
			// Update play button
			updateButtonViews(state);
		}

		// Update general infos (artist, album, ...), even if state is the same
		// Useful for next/prev media
		updateSongViews(s);
		// And update progress
		updateProgressViews(state, s, currentPos);

		// Keep value
		mLastState = state;
	}

	/*
	 * Buttons events.
	 */

	private View.OnClickListener mButtonsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Check if we still have activity attached
			if (getActivity() != null && isResumed()) {
				int action = WikangoBroadcastHandler.MUSIC_ACTION_PLAY_PAUSE;
				// Any view other than previous or next, i.e. the play button, sends play/pause.
				if (view == mPreviousButton) {
					action = WikangoBroadcastHandler.MUSIC_ACTION_PREVIOUS;
				} else if (view == mNextButton) {
					action = WikangoBroadcastHandler.MUSIC_ACTION_NEXT;
				}

				// Send action broadcast
				WikangoBroadcastHandler.sendMusicActionReceivedBroadcast(
						getActivity(), action);
			}
		}
	};

	/*
	 * Listener to update music playlist object
	 */

	public void onMusicsSelected(Context context, ArrayList<Song> songs) {
		// Directly invoke it !
		WikangoBroadcastHandler.sendMusicsReceivedBroadcast(
				context.getApplicationContext(), songs);
	}

	/*
	 * Utils.
	 */

	private void clearUpdateProgressTimers() {
		// Stop update progress timer (and reset value)
		if (mUpdateProgressTimer != null) {
			mUpdateProgressTimer.cancel();
			mUpdateProgressTimer.purge();
			// A cancelled Timer cannot be scheduled again, so it is dropped and onStateChanged
			// creates a new one.
			mUpdateProgressTimer = null; // reset state (recreate it when needed)
		}
	}

	private void updateButtonViews(int state) {
		// Update play button image
		mPlayButton.setImageResource((state == WikangoBroadcastHandler.MUSIC_STATUS_PLAYING)
				? R.drawable.player_break : R.drawable.player_play);
	}

	/**
	 * A null song blanks both texts but leaves the current cover in place.
	 */
	private void updateSongViews(Song s) {

		// Writings
		String albumContent = "";
		String songContent = "";

		// Cover
		if (s != null) {
			if (s.getArtist() != null) {
				albumContent = albumContent + s.getArtist() + " - ";
			}
			if (s.getAlbum() != null) {
				albumContent = albumContent + s.getAlbum();
			}
			songContent = songContent + s.getTitle();

			if (s.getCover() != null) {
				// Check if we have already draw cover
				Object coverTag = mCoverImageView.getTag();
				// The tag holds the file path of the cover on screen, so the same file is not
				// decoded again on each state change.
				if (coverTag == null || coverTag.equals(s.getCover()) == false) {
					
					// decodeFile returns null when the file cannot be decoded, and both views then
					// show no image.
					Bitmap b = BitmapFactory.decodeFile(s.getCover());
					mCoverImageView.setImageBitmap(b);
					mCoverImageView.setTag(s.getCover());

					mBackgroundCoverImageView.setImageBitmap(b);
				}
			} else {
				// Default image if no cover
				mCoverImageView
						.setImageResource(R.drawable.player_album_cover_default);
				// Clearing the tag makes the next song with a cover decode its file even if it is
				// the previous path.
				mCoverImageView.setTag(null);
				mBackgroundCoverImageView
						.setImageResource(R.drawable.player_album_cover_default);
			}
		}

		// Update album only if we need it
		if (mAlbumTextView.getText().equals(albumContent) == false) {
			mAlbumTextView.setText(albumContent);
		}
		// Update song only if we need it
		if (mSongTextView.getText().equals(songContent) == false) {
			mSongTextView.setText(songContent);
		}
	}

	private void updateProgressViews(int state, Song s, int currentPosition) {
		// Only the playing state touches the progress views.
		if (isResumed() && state == WikangoBroadcastHandler.MUSIC_STATUS_PLAYING) {

			String elapsedTimeContent = "0:00";
			String remainingTimeContent = "-0:00";
			int percent = 0;

			// Songs + elapsed/remaining times
			if (s != null) {
				elapsedTimeContent = Song.formatTime(s.getValidPosition(currentPosition));
				remainingTimeContent = s.getRemainingTime(currentPosition);
				percent = s.getElapsedPercent(currentPosition);				
			}

			// Update times
			mElapsedTimeTextView.setText(elapsedTimeContent);
			mRemainingTimeTextView.setText(remainingTimeContent);

			// Progress bar
			mProgressBar.setProgress(percent);
		}
	}

	/*
	 * Timers (played when music is currently playing).
	 */

	private class UpdateProgressTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread, so the view update is handed to the UI handler. The
			// handler is read once, as onPause may null the field meanwhile.
			Handler handler = mHandler;
			if (isResumed() && mManager != null && handler != null) {
				// Get the current position (from the manager)
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Reads fresh state. If playback stopped meanwhile, updateProgressViews
						// does nothing.
						updateProgressViews(mManager.getCurrentState(), 
								mManager.getCurrentSong(), mManager.getCurrentPosition());
					}
				});
			}
		}
	}

	/*
	 * Views.
	 */

	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup container) {
		mRootViewReference = new WeakReference<View>(inflater.inflate(
				R.layout.mode_music, container, false));

		// Playlist
		mPlayListButton = (Button) mRootViewReference.get().findViewById(R.id.playlist);
		mPlayListButton.setOnClickListener(new View.OnClickListener() {
			
			@Override 
			public void onClick(View view) {
				if (getActivity() != null && isResumed()) {
					((MainActivity)getActivity()).goToMusicPickerActivity();
				}
			}
		});

		// Cover
		mBackgroundCoverImageView = (ImageView) mRootViewReference.get().findViewById(
				R.id.background_cover);
		mCoverImageView = (ImageView) mRootViewReference.get().findViewById(R.id.cover);

		// Writings
		mAlbumTextView = (TextView) mRootViewReference.get().findViewById(R.id.album);
		mSongTextView = (TextView) mRootViewReference.get().findViewById(R.id.song);

		// Progress
		mElapsedTimeTextView = (TextView) mRootViewReference.get().findViewById(
				R.id.elapsed_time);
		mProgressBar = (ProgressBar) mRootViewReference.get().findViewById(R.id.progress);
		mRemainingTimeTextView = (TextView) mRootViewReference.get().findViewById(
				R.id.remaining_time);

		// Buttons (receives listeners!)
		mPreviousButton = (ImageButton) mRootViewReference.get().findViewById(R.id.previous);
		mPlayButton = (ImageButton) mRootViewReference.get().findViewById(R.id.play);
		mNextButton = (ImageButton) mRootViewReference.get().findViewById(R.id.next);
		mPreviousButton.setOnClickListener(mButtonsClickListener);
		mPlayButton.setOnClickListener(mButtonsClickListener);
		mNextButton.setOnClickListener(mButtonsClickListener);

		return mRootViewReference.get();
	}

	@Override
	protected void deflateView() {
		// Free view references
		mPlayListButton = null;

		mBackgroundCoverImageView = null;
		mCoverImageView = null;

		mAlbumTextView = null;
		mSongTextView = null;

		mElapsedTimeTextView = null;
		mProgressBar = null;
		mRemainingTimeTextView = null;

		mPreviousButton = null;
		mPlayButton = null;
		mNextButton = null;
		// A new view starts with its default play button, so the next state updates it
		mLastState = -1;

		// Clears the weak reference before dropping it, together with every strong view field
		// above.
		if (mRootViewReference != null) {
			mRootViewReference.clear();
		}
		mRootViewReference = null;
	}
}
