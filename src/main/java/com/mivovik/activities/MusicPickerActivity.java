/*
 * Keeps one selection map that the three pager fragments read and change through the SongSelector
 * calls isSelected and changeSelected. Each fragment stores its list adapter in a public field
 * here, and every toggle notifies every adapter that is set, so the three pages redraw together.
 * The map is saved in onSaveInstanceState and rebuilt in onCreate before the pager is built;
 * validate copies its values into the result.
 */
package com.mivovik.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.activities.fragments.music_picker.AlbumsFragment;
import com.mivovik.activities.fragments.music_picker.ArtistsFragment;
import com.mivovik.activities.fragments.music_picker.SongSelector;
import com.mivovik.activities.fragments.music_picker.SongsFragment;
import com.mivovik.activities.fragments.music_picker.SongsWrapperAdapter;
import com.mivovik.models.songs.Album;
import com.mivovik.models.songs.Artist;
import com.mivovik.models.songs.Song;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Lets the user pick songs through three pages: artists, albums and songs. Each page loads its
 * own Song objects, so a selection is kept by song id and shows on every page. Validate returns
 * RESULT_OK with the selected songs, in the order they were picked, as the parcelable list
 * "selectedSongs". Back returns RESULT_CANCELED.
 */
public class MusicPickerActivity extends FragmentActivity implements SongSelector {

	/** Result key of the selected songs (ArrayList of Song) **/
	public static final String SELECTED_SONGS_KEY = "selectedSongs";

	private static final int ARTISTS_PAGE = 0;
	private static final int ALBUMS_PAGE = 1;
	private static final int SONGS_PAGE = 2;
	/**
	 * Three pages, so the off-screen limit is 2 and no page is ever destroyed.
	 */
	private static final int PAGE_COUNT = 3;

	// Set by each fragment in its onActivityCreated, null until then.
	public SongsWrapperAdapter<Artist> artistsFragmentAdapter;
	public SongsWrapperAdapter<Album> albumsFragmentAdapter;
	public SongsFragment.SongsAdapter songsFragmentAdapter;

	/** Selected songs by id, in selection order **/
	private final LinkedHashMap<Long, Song> mSelectedSongs = new LinkedHashMap<Long, Song>();

	// =====================================================================
	// Override Activity
	// =====================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());

		// Restored before the layout and pager are set up, so the pages see the earlier selection.
		if (savedInstanceState != null) {
			ArrayList<Song> selected = savedInstanceState.getParcelableArrayList(SELECTED_SONGS_KEY);
			if (selected != null) {
				for (Song song : selected) {
					// Keyed by id, so duplicate entries in the saved list collapse to one.
					mSelectedSongs.put(song.getId(), song);
				}
			}
		}

		setContentView(R.layout.music_picker);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// All three pages stay alive, so each adapter keeps being notified of selection changes.
		pager.setOffscreenPageLimit(PAGE_COUNT - 1);
		pager.setAdapter(new PickerPagerAdapter());

		final Button validateButton = (Button) findViewById(R.id.validate);
		validateButton.setText(R.string.OK);
		validateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled so a second tap can't set the result and finish twice.
				validateButton.setEnabled(false);
				validate();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the songs are saved; their ids are read again from them on restore.
		outState.putParcelableArrayList(SELECTED_SONGS_KEY, new ArrayList<Song>(mSelectedSongs.values()));
	}

	// =====================================================================
	// SongSelector
	// =====================================================================

	@Override
	public boolean isSelected(Song song) {
		// Compares ids, so another Song instance for the same track counts as selected.
		return song != null && mSelectedSongs.containsKey(song.getId());
	}

	/**
	 * Toggles the song and redraws the three lists. The fragments may pass null for a position
	 * with no song; it is ignored.
	 */
	@Override
	public void changeSelected(Song song) {
		if (song == null) {
			return;
		}

		// A second call with the same id removes the song, so each call toggles it.
		if (mSelectedSongs.containsKey(song.getId())) {
			mSelectedSongs.remove(song.getId());
		} else {
			// A new id goes to the end of the order: picking A and B, dropping A and picking A
			// again gives B, A.
			mSelectedSongs.put(song.getId(), song);
		}

		// A fragment not yet created has no adapter here, so it is skipped.
		if (artistsFragmentAdapter != null) {
			artistsFragmentAdapter.notifyDataSetChanged();
		}
		if (albumsFragmentAdapter != null) {
			albumsFragmentAdapter.notifyDataSetChanged();
		}
		if (songsFragmentAdapter != null) {
			songsFragmentAdapter.notifyDataSetChanged();
		}
	}

	// =====================================================================
	// Activity / view
	// =====================================================================

	private void validate() {
		Intent data = new Intent();
		// values() is a view of the map, so it is copied into the ArrayList the extra needs. With
		// nothing selected, the list is empty and the result is still RESULT_OK.
		data.putParcelableArrayListExtra(SELECTED_SONGS_KEY, new ArrayList<Song>(mSelectedSongs.values()));
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * The three pages. The titles show in a PagerTitleStrip if the layout puts one in the pager.
	 */
	private class PickerPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Uses the activity's support fragment manager, which keeps the created pages; getItem
		 * runs only for a page it doesn't already hold.
		 */
		public PickerPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
				case ARTISTS_PAGE:
					fragment = new ArtistsFragment();
					break;
				case ALBUMS_PAGE:
					fragment = new AlbumsFragment();
					break;
				// Position 2 and any other value give the songs page.
				default:
					fragment = new SongsFragment();
					break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			int titleId;
			switch (position) {
				case ARTISTS_PAGE:
					titleId = R.string.MyMusicModeArtistsTab;
					break;
				case ALBUMS_PAGE:
					titleId = R.string.MyMusicModeAlbumsTtab;
					break;
				case SONGS_PAGE:
				default:
					titleId = R.string.MyMusicModeSongsTab;
					break;
			}
			return getString(titleId);
		}
	}
}
