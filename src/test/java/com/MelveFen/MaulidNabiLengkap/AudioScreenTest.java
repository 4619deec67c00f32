/*
 * Robolectric tests of the audio list screen. Each test builds Audio457297 with its default intent
 * and settles through AppHost so the bound AudioService and cache service react. They then check
 * views, toasts, shared texts, saved preferences and the service's state. The host is a field, so
 * every test instance starts from reset statics, and with no playlist file saved the tests expect
 * three tracks titled Tone A to Tone C. The helpers settle after every click or menu action, so
 * assertions see finished broadcasts and service work.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio list screen, launched and driven through its views and menus. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
    /**
     * Created per test instance; its constructor also binds AudioService and the cache service
     * before the screen exists.
     */
    private final AppHost host = new AppHost();
    private ActivityController<Audio457297> controller;
    private Audio457297 screen;

    // Stopping unregisters the screen's receivers, which would otherwise outlive the test.
    @After
    public void stop()
    {
        // Pause comes before stop, the order the system uses, so the screen's own teardown runs.
        controller.pause().stop();
    }

    private void launch()
    {
        // Built without AppHost.launch, so the activity gets the default intent rather than the
        // manifest's launch intent.
        controller = Robolectric.buildActivity(Audio457297.class);
        screen = controller.setup().get();
        host.settle();
    }

    private void click(View view)
    {
        view.performClick();
        host.settle();
    }

    private void menu(int id)
    {
        // Selects an item of the options menu.
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    // Long-presses the row and picks the context menu item with this title.
    private void contextMenu(int row, String title)
    {
        row(row).performLongClick();
        // The long press opens the context menu as an AlertDialog whose list holds the item
        // titles.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();

        for (int i = 0; i < items.getCount(); i++)
        {
            if (items.getItemAtPosition(i).toString().equals(title))
            {
                // Every item whose title matches is clicked; if none matches, nothing is clicked
                // and the following assertions fail.
                items.performItemClick(null, i, i);
            }
        }
        host.settle();
    }

    private String shared()
    {
        // Each call consumes the next started activity, so calls must follow the share actions one
        // for one.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private View view(int id)
    {
        return screen.findViewById(id);
    }

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int index)
    {
        // Indexes laid-out children, which equal adapter positions only while the list is not
        // scrolled; all three rows fit here.
        return ((RecyclerView) view(R.id.recycler)).getChildAt(index);
    }

    private Playlist listed()
    {
        // The adapter's playlist, which can differ from the service's once the service gets
        // another playlist.
        return ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).playlist;
    }

    private AudioService service()
    {
        return host.service(AudioService.class);
    }

    private int icon(int id)
    {
        // The resource id the indicator's current drawable was created from.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithTracksAndTapPlaysRow()
    {
        launch();
        // Before any tap there are three rows, no current track, a disabled seek bar, hidden row
        // state icons and no up button.
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getChildCount());
        assertEquals("Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertFalse(view(R.id.seekbar).isEnabled());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // Tapping row 1 plays index 1. The total time "1:30" comes from the 90000 ms duration
        // AppHost gives MediaPlayer, and the play button is hidden while playing.
        click(row(1));
        assertTrue(service().isPlaying());
        assertEquals(1, service().getPlaylist().currentIndex());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(R.drawable.play, shadowOf(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void controlsPauseSeekPlayAndMenuStop()
    {
        launch();
        click(row(0));
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Calls the listener directly with fromUser true at 61000 ms, which should seek the
        // service to 61 s and show "1:01".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        host.settle();
        assertEquals(61, service().getCurrentPosition() / 1000);
        assertEquals("1:01", text(R.id.time_current));

        // Pausing shows the play button and switches the row's state icon to the pause drawable.
        click(view(R.id.pause));
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(R.drawable.pause, shadowOf(((ImageView) row(0).findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId());

        click(view(R.id.play));
        assertTrue(service().isPlaying());
        // Resuming keeps the 61-second position.
        assertEquals(61, service().getCurrentPosition() / 1000);

        // Stopping from the menu clears the title and resets the current time.
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextGoToServiceOrMoveCursor()
    {
        launch();
        click(row(0));
        // Next moves from Tone A to Tone B; two taps on previous go back to Tone A and then wrap
        // to Tone C.
        click(view(R.id.next));
        assertEquals("Tone B", service().getCurrentItem().title);
        assertEquals("Tone B", text(R.id.track_title));
        click(view(R.id.prev));
        click(view(R.id.prev));
        assertEquals("Tone C", service().getCurrentItem().title);

        Playlist other = new Playlist.Builder("other", "audio")
                .setTracks(new String[]{ "tone_a.wav" }, new String[]{ "A" }, new String[]{ "" }, new String[]{ "asset" }).build();
        // Once the service holds a different playlist, next and previous only move the screen's
        // cursor: from index 2, next wraps to 0 and previous returns to 2. The other playlist and
        // the playing track stay as they were.
        service().setPlaylist(other);
        click(view(R.id.next));
        assertEquals(0, listed().currentIndex());
        click(view(R.id.prev));
        assertEquals(2, listed().currentIndex());
        assertEquals(-1, other.currentIndex());
        assertEquals("Tone C", service().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuSetModes()
    {
        launch();
        // The screen saves the modes by enum name in this preferences file.
        SharedPreferences modes = screen.getSharedPreferences("com.MelveFen.MaulidNabiLengkap.AudioActivity", 0);
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        // The tint of the shuffle indicator while shuffle is off, compared after each toggle.
        Object dimmed = shuffle.getColorFilter();

        // Each tap toggles shuffle, shows a toast, saves the mode and changes the tint; the second
        // tap restores the first tint.
        click(shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertFalse(dimmed.equals(shuffle.getColorFilter()));
        click(shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals(dimmed, shuffle.getColorFilter());
        // The menu sets the mode directly, and it reaches the service too.
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

        // Starting from OFF, taps cycle ONE_TRACK, ALL_TRACKS, OFF. ALL_TRACKS and OFF use the
        // same drawable.
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        String[] names = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp };

        for (int i = 0; i < 3; i++)
        {
            click(view(R.id.indicator_repeat));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(names[i], modes.getString("REPEAT_MODE", null));
            assertEquals(icons[i], icon(R.id.indicator_repeat));
        }
        // Menu items set the repeat mode directly; the indicator follows and the service gets the
        // mode.
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void menuAndContextMenuShareAndGoToCurrentTrack()
    {
        launch();
        // With nothing played yet, the share text names the app.
        menu(R.id.share);
        assertEquals("Listening to Maulid Nabi Lengkap", shared());
        click(row(2));
        menu(R.id.share);
        assertEquals("Listening to Tone C", shared());
        // Sharing from a row's context menu names that row's track, not the one playing.
        contextMenu(1, "Share");
        assertEquals("Listening to Tone B", shared());

        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedScreenKeepsTitles()
    {
        launch();
        click(row(0));
        // After recreation the new screen takes the track title and the playing state back from
        // the service.
        screen = controller.recreate().get();
        host.settle();
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("Maulid Nabi Lengkap", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void shareTextForms()
    {
        launch();
        AudioItem item = listed().trackAt(0);
        // Each row gives title, artist, album, year and the expected text. Null and empty fields
        // are left out of the parentheses.
        String[][] forms = {
            { "T", "A", "B", "Y", "Listening to T (A, B, Y)" },
            { "T", null, "B", "Y", "Listening to T (B, Y)" },
            { "T", "", null, "Y", "Listening to T (Y) http://h/t.mp3" },
            { "", "A", null, null, "Listening to http://h/t.mp3" },
        };

        for (String[] form : forms)
        {
            item.title = form[0];
            item.artist = form[1];
            item.album = form[2];
            item.year = form[3];

            // Rows whose expected text ends in mp3 switch the item to a URL source. The change
            // stays, so later rows keep it: the URL then follows the text, or stands alone when
            // the title is empty.
            if (form[4].endsWith("mp3"))
            {
                item.url = "http://h/t.mp3";
                item.source = AudioItem.Source.URL;
            }
            contextMenu(0, "Share");
            assertEquals(form[4], shared());
        }
    }

    @Test
    public void toolbarThemeTintsControls()
    {
        launch();
        // Controls are tinted white. The shuffle indicator, off, gets the same RGB at alpha 0x42,
        // and the strip keeps its dark green.
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), ((ImageView) view(R.id.play)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(0x42FFFFFF, PorterDuff.Mode.SRC_IN), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(0xFFFFFFFF, ((TextView) view(R.id.track_title)).getCurrentTextColor());
        assertEquals(0xFF1B5E20, ((ColorDrawable) view(R.id.music_controls).getBackground()).getColor());

        // A theme colour replaces the tint; -1 keeps the strip's colour.
        screen.onToolbarSwatchReady(-1, 0xFF00FF00);
        // The new colour replaces the tint, the off repeat indicator gets it at the same 0x42
        // alpha, and the -1 background leaves the strip unchanged.
        assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_IN), ((ImageView) view(R.id.next)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(0x4200FF00, PorterDuff.Mode.SRC_IN), ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        assertEquals(0xFF1B5E20, ((ColorDrawable) view(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void emptyTitlePlaysUntitledAndShareFallsBack()
    {
        launch();
        // With an empty title the track still plays, the bar and the row show empty text, and
        // sharing falls back to the app's name.
        listed().trackAt(0).title = "";
        click(row(0));
        assertTrue(service().isPlaying());
        assertEquals("", text(R.id.track_title));
        assertEquals("", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        menu(R.id.share);
        assertEquals("Listening to Maulid Nabi Lengkap", shared());
    }
}
