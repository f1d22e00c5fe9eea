/*
 * Drives the two screens, Audio371603 and its subclass Audio371614, through Robolectric, with a
 * local TrackServer serving the tracks. A test either starts a screen and waits for its list
 * adapter, or first saves a one-track playlist pointing at the server so the screen loads that
 * instead of its resource arrays. Long presses open the track-info dialog, whose fields are read
 * from the latest dialog; other tests inspect the services a screen starts. Each test gets a new
 * host and server, and the server is stopped afterwards.
 */
package com.privilia.emily;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private AppHost host;
    private TrackServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = new TrackServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Audio371603 start(Class<? extends Audio371603> screen) throws Exception {
        // The list adapter may still be unset when setup returns, so runUntil waits until it
        // appears.
        Audio371603 activity = Robolectric.buildActivity(screen).setup().get();
        host.runUntil(() -> activity.getListAdapter() != null);
        return activity;
    }

    /** Starts a screen whose saved playlist holds one track of the local server. */
    private Audio371603 startWith(Class<? extends Audio371603> screen, String path) throws Exception {
        // The file name matches the one the screen's manager uses, so the screen finds this
        // one-track playlist; since playlist uses the file as title too, the track's title is its
        // URL.
        new Playlist.Storage(PlaylistManagerTest.playlist("served", server.url + path))
                .save(host.context, screen.getSimpleName() + ".playlist");
        return start(screen);
    }

    private static String[] titles(Audio371603 activity) {
        String[] titles = new String[activity.getListAdapter().getCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = activity.getListAdapter().getItem(i).toString();
        return titles;
    }

    private static void longPress(Audio371603 activity) {
        ListView list = activity.getListView();
        // Calls the long-click listener directly for position 0, the only track of a startWith
        // playlist, with no view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
    }

    private static String shown(int view) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(view)).getText().toString();
    }

    @Test
    public void aFirstStartListsTheArrayTracksAndTheNextLoadsThem() throws Exception {
        String[] titles = host.context.getResources().getStringArray(R.array.playlist_titles);
        for (Class<? extends Audio371603> screen : List.of(Audio371603.class, Audio371614.class)) {
            Audio371603 first = start(screen);
            assertArrayEquals(titles, titles(first));
            // Clearing the current playlist makes the second start load from the file, which the
            // PLAYLIST_LOADED broadcast then confirms.
            first.setCurrentPlaylist(null);
            host.listen(first.actionPrefix() + "broadcast.PLAYLIST_LOADED");
            assertArrayEquals(titles, titles(start(screen)));
            assertNotNull(host.received(first.actionPrefix() + "broadcast.PLAYLIST_LOADED"));
        }
    }

    @Test
    public void aLongPressShowsTheTagsOfTheTrack() throws Exception {
        for (Class<? extends Audio371603> screen : List.of(Audio371603.class, Audio371614.class)) {
            String track = server.url + screen.getSimpleName() + ".mp3";
            // Tags are registered for the exact URL the playlist holds, so the shadow retriever
            // returns them for that track.
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            Audio371603 activity = startWith(screen, screen.getSimpleName() + ".mp3");
            longPress(activity);
            // The dialog does not open at once, so the test waits for showingTrackInfo.
            host.runUntil(() -> activity.showingTrackInfo);
            assertEquals("Artist: Artist", shown(R.id.track_info_artist));
            assertEquals("Album: Album", shown(R.id.track_info_album));
            assertEquals("Year: 1999", shown(R.id.track_info_year));
            // The title line shows the URL because the startWith playlist uses the file name as
            // its title.
            assertEquals("Title: " + track, shown(R.id.track_info_title));
        }
    }

    @Test
    public void aStreamShowsItsName() throws Exception {
        // A path containing stream makes the server add an icy-name header, which the dialog shows
        // in its stream field.
        Audio371603 activity = startWith(Audio371603.class, "stream");
        longPress(activity);
        host.runUntil(() -> activity.showingTrackInfo);
        assertEquals("Stream: " + TrackServer.STREAM_NAME, shown(R.id.track_info_shoutcast));
    }

    @Test
    public void aPageIsNoTrack() throws Exception {
        // A .html path is served as text/html; the screen answers with a toast and keeps the page
        // body in lastBadHtml.
        Audio371603 activity = startWith(Audio371614.class, "page.html");
        longPress(activity);
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(host.context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(TrackServer.PAGE, activity.lastBadHtml);
    }

    @Test
    public void aTapCachesTheTrack() throws Exception {
        Audio371603 activity = start(Audio371603.class);
        // Clicking position 1 must start a download of the second array track through
        // AudioCacheService.
        activity.getListView().performItemClick(null, 1, 1);
        Intent download = shadowOf(host.context).getNextStartedService();
        assertEquals("com.example.audioapp.AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(AudioCacheService.class.getName(), download.getComponent().getClassName());
        assertEquals(host.context.getResources().getStringArray(R.array.playlist_files)[1],
                download.getStringExtra("com.example.audioapp.extra.FROM_URI"));
    }

    @Test
    public void leavingWhileTheManagerLoadsCancels() {
        // The Audio371614 manager's preferences claim a load is running, so destroying the screen
        // must send CANCEL.
        host.context.getSharedPreferences("com.example.player.Audio371614.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        Robolectric.buildActivity(Audio371614.class).setup().destroy();
        // The first started service is skipped; CANCEL is expected as the next one.
        shadowOf(host.context).getNextStartedService();
        assertEquals("com.example.player.Audio371614.PlaylistManager.action.CANCEL", shadowOf(host.context).getNextStartedService().getAction());
    }

    @Test
    public void tagsThatComeTooLateShowNothingMore() throws Exception {
        List<Runnable> tagReads = new ArrayList<>();
        // Background tasks are collected instead of run, so the tag read can be held back past the
        // timeout.
        ShadowPausedAsyncTask.overrideExecutor(tagReads::add);
        Audio371603 activity = Robolectric.buildActivity(Audio371603.class).setup().get();
        String track = server.url + "late.mp3";
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Late");
        // Opens the dialog for one track by calling showTrackInfo directly, with no long press.
        Audio371603.showTrackInfo(activity, new AudioItem("Late", "", track, "audio/mpeg"), new StreamInfo(track, "audio/mpeg", ""));
        // Advancing the main looper by TAGS_TIMEOUT_MILLIS lets the timeout act first, and one
        // dialog is already showing without tags.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio371603.TAGS_TIMEOUT_MILLIS));
        assertTrue(activity.showingTrackInfo);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Only now do the held tag reads run; they must leave the artist empty and open no second
        // dialog.
        tagReads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", activity.trackInfoArtist);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
