/*
 * Drives the whole app to the main screen with a paid account and picks two songs by artist in the
 * music picker. It then checks playback, volume, next and previous, pause, and that a cancelled
 * picker leaves the speed display working. A fake media store supplies three songs by two artists
 * on two albums. A create listener collects every MediaPlayer shadow so that their sources and
 * volumes can be inspected. The phone field is shared with the text helper.
 */
package com.mivovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;
import com.mivovik.host.PhoneMediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** The music screen: songs picked from the phone's media store play as a queue. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    private Phone phone;

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void pickedSongsPlayInOrderAtTheMusicStreamGain() {
        Backend.start();
        Backend.pay(Backend.createAccount());
        PhoneMediaStore.install().addSong("Ana", "First", "One", 180000).addSong("Ana", "First", "Two", 200000)
                .addSong("Bob", "Second", "Three", 150000);
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener is registered before launch so that players the app creates at any point
        // are captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        phone = new Phone();
        AudioManager audio = (AudioManager) phone.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        phone.launch();
        assertTrue(phone.runUntilReached(UpdateActivity.class, 60000));
        assertTrue(phone.runUntilTop(MainActivity.class, 30000));

        phone.top().findViewById(R.id.swipe_right).performClick();
        phone.top().findViewById(R.id.playlist).performClick();
        assertTrue(phone.runUntilTop(MusicPickerActivity.class, 5000));
        MusicPickerActivity picker = (MusicPickerActivity) phone.top();
        // Waits for the songs list to load; the group counts then match the store, with artists
        // Ana and Bob and albums First and Second.
        assertTrue(phone.runUntil(() -> picker.songsFragmentAdapter.getCount() == 3, 5000));
        assertEquals(2, picker.artistsFragmentAdapter.getGroupCount());
        assertEquals(2, picker.albumsFragmentAdapter.getGroupCount());
        ExpandableListView artists = find(picker.findViewById(R.id.pager), picker);
        artists.expandGroup(0);
        // Expanding only asks for new child rows. Running the phone lets the list lay them out so
        // that tap can find them among its children.
        phone.run(300);
        tap(artists, "One (First)");
        tap(artists, "Two (First)");
        picker.findViewById(R.id.validate).performClick();
        assertTrue(phone.runUntilTop(MainActivity.class, 3000));

        assertTrue(phone.runUntil(() -> text(R.id.song).equals("One") && !text(R.id.elapsed_time).equals("0:00"), 5000));
        assertEquals("Ana - First", text(R.id.album));
        int songPlayers = 0;
        for (ShadowMediaPlayer player : players) {
            // Only players reading from the music folder are songs and any others are skipped;
            // exactly one song player must exist at this point.
            if (player.getSourceUri() != null && player.getSourceUri().getPath().startsWith("/sdcard/Music/")) {
                // The music stream is at 5 of 15: the player's gain is 1/3.
                assertEquals(5 / 15f, player.getLeftVolume(), 0.001f);
                songPlayers++;
            }
        }
        assertEquals(1, songPlayers);
        phone.top().findViewById(R.id.next).performClick();
        assertTrue(phone.runUntil(() -> text(R.id.song).equals("Two"), 3000));
        phone.top().findViewById(R.id.previous).performClick();
        assertTrue(phone.runUntil(() -> text(R.id.song).equals("One"), 3000));

        // Pause: the progress stops where it is.
        phone.run(2500);
        // play toggles: with the song playing, this click pauses it.
        phone.top().findViewById(R.id.play).performClick();
        phone.run(500);
        String paused = text(R.id.elapsed_time);
        phone.run(2000);
        assertEquals(paused, text(R.id.elapsed_time));
        // A frozen time other than 0:00 shows that the song had been playing before the pause.
        assertNotEquals("0:00", paused);

        // A cancelled picker: back on the main screen, the speed still follows the fixes.
        phone.top().findViewById(R.id.playlist).performClick();
        assertTrue(phone.runUntilTop(MusicPickerActivity.class, 5000));
        phone.press(KeyEvent.KEYCODE_BACK);
        assertTrue(phone.runUntilTop(MainActivity.class, 3000));
        phone.drive(48.85, 2.33, 72, 90);
        // The message argument is read before the wait starts, so on failure it shows the speed
        // text as it was then.
        assertTrue(text(R.id.value), phone.runUntil(() -> text(R.id.value).equals("72"), 5000));
    }

    private String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    /**
     * A depth-first search of the pager's view tree for the list whose adapter is the artists
     * adapter, which tells it apart from other lists in the pager. Returns null when no such list
     * is attached.
     */
    private static ExpandableListView find(View view, MusicPickerActivity picker) {
        if (view instanceof ExpandableListView
                && ((ExpandableListView) view).getExpandableListAdapter() == picker.artistsFragmentAdapter) {
            return (ExpandableListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ExpandableListView found = find(((ViewGroup) view).getChildAt(i), picker);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(ExpandableListView list, String row) {
        // Only rows currently attached as children are searched, and each one must be a TextView.
        // The position comes from the view itself, so the click reports the row the list really
        // holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i);
            if (((TextView) view).getText().toString().equals(row)) {
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }
}
