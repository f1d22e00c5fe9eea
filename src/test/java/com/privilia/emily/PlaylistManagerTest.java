/*
 * Runs every playlist-manager scenario against both entries of MANAGERS, so both service classes
 * must answer the same actions with the same broadcasts and extras. A test registers the manager's
 * broadcasts with listen, puts a playlist file in place or sets the current playlist, then starts
 * the service with an Intent built by Manager. It then takes the resulting broadcast from
 * host.await and checks its extras and the manager's static state. Both managers run one after the
 * other on the same host within a single test.
 */
package com.privilia.emily;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Robolectric provides the services, private files and resources the managers use, without a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** One of the two playlist managers, and the names it goes by. */
    static final class Manager {
        /**
         * Service class the intents name as their component; its name also selects the running
         * instance through host.service.
         */
        final Class<?> type;
        final String prefix;
        final String extra;
        final String file;
        /**
         * Accessors of the manager's static state, passed as method references so one test body
         * fits either class; the second manager maps loading and saving onto its combined
         * ...OrExpanding checks.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Predicate<ContextWrapper> loading;
        final Predicate<ContextWrapper> saving;
        final Predicate<ContextWrapper> expanding;

        Manager(Class<?> type, String base, String screen, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading,
                Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding) {
            this.type = type;
            // For the first manager this gives com.privilia.emily.Audio371603.PlaylistManager., so
            // LOAD becomes com.privilia.emily.Audio371603.PlaylistManager.action.LOAD.
            this.prefix = base + "." + screen + ".PlaylistManager.";
            // Extra keys carry the base but not the screen, e.g.
            // com.privilia.emily.PlaylistManager.extra.FILENAME for the first manager.
            this.extra = base + ".PlaylistManager.extra.";
            // E.g. Audio371603.playlist, the same name ScreensTest saves under for that screen.
            this.file = screen + ".playlist";
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loading = loading;
            this.saving = saving;
            this.expanding = expanding;
        }

        Intent intent(String action) {
            // The package stays com.privilia.emily for both managers, even the one whose action
            // base differs; only the class name changes.
            return new Intent(prefix + "action." + action).setClassName("com.privilia.emily", type.getName());
        }

        Intent load(String filename) {
            // A max age of 0 lets a playlist of any age load; without this extra the old file in
            // the age-check test comes back STALE.
            return intent("LOAD").putExtra(extra + "FILENAME", filename).putExtra(extra + "MAX_AGE_MILLISECS", 0L);
        }

        String broadcast(String name) {
            return prefix + "broadcast." + name;
        }
    }

    static final Manager[] MANAGERS = {
            new Manager(Audio371603_PlaylistManager.class, "com.privilia.emily", "Audio371603",
                    Audio371603_PlaylistManager::getCurrentPlaylist, Audio371603_PlaylistManager::setCurrentPlaylist,
                    Audio371603_PlaylistManager::readStatus, Audio371603_PlaylistManager::isLoading,
                    Audio371603_PlaylistManager::isSaving, Audio371603_PlaylistManager::isExpanding),
            new Manager(Audio371614_PlaylistManager.class, "com.example.player", "Audio371614",
                    Audio371614_PlaylistManager::getCurrentPlaylist, Audio371614_PlaylistManager::setCurrentPlaylist,
                    Audio371614_PlaylistManager::readStatus, Audio371614_PlaylistManager::isLoadingOrExpanding,
                    Audio371614_PlaylistManager::isSavingOrExpanding, Audio371614_PlaylistManager::isExpanding),
    };

    /**
     * Replaced before every test by setUp, so no test shares a host with another.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    static Playlist playlist(String id, String... files) {
        // One array serves as files, titles, descriptions and track types, so the four lengths
        // match as build needs, and each track's title is its file name.
        return new Playlist.Expander(id, id + " title").addTracks(files, files, files, files).build();
    }

    private void listen(Manager manager) {
        // Called before a service is started, so the host listens for every broadcast the manager
        // may send, not only the expected one.
        host.listen(manager.broadcast("PLAYLIST_LOADED"), manager.broadcast("PLAYLIST_NOT_LOADED"),
                manager.broadcast("PLAYLIST_EXPANDED"), manager.broadcast("PLAYLIST_SAVED"), manager.broadcast("ERROR"));
    }

    private void write(String filename, String text) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, which replaces any existing file; raw text bypasses
        // Playlist.Storage, so a test can place content Storage would never write.
        try (OutputStream out = host.context.openFileOutput(filename, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadGivesTheSavedPlaylist() throws Exception {
        for (Manager manager : MANAGERS) {
            listen(manager);
            // Written through Playlist.Storage under the manager's own file name, so the load
            // reads the same format the app saves.
            new Playlist.Storage(playlist("saved", "a.mp3", "b.mp3")).save(host.context, manager.file);
            host.context.startService(manager.load(manager.file));
            Intent loaded = host.await(manager.broadcast("PLAYLIST_LOADED"));
            assertEquals("saved", loaded.getStringExtra(manager.extra + "PLAYLIST_ID"));
            assertArrayEquals(new String[] { "a.mp3", "b.mp3" }, manager.current.get().files);
            // FRESH is read from the service instance that host.service gives for the manager
            // class.
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(host.service(manager.type.getName())));
        }
    }

    @Test
    public void loadOfAMissingFileOrNoNameIsNotLoaded() throws Exception {
        for (Manager manager : MANAGERS) {
            listen(manager);
            host.context.startService(manager.load("missing.playlist"));
            Intent notLoaded = host.await(manager.broadcast("PLAYLIST_NOT_LOADED"));
            // A name that does not exist ends as PLAYLIST_NOT_LOADED with NOT_FOUND, not as an
            // ERROR.
            assertEquals("NOT_FOUND", notLoaded.getStringExtra(manager.extra + "STATUS"));
            // LOAD with no FILENAME extra ends instead in the ERROR broadcast with ERROR_LOADING.
            host.context.startService(manager.intent("LOAD"));
            assertEquals("ERROR_LOADING", host.await(manager.broadcast("ERROR")).getStringExtra(manager.extra + "STATUS"));
        }
    }

    @Test
    public void aFileThatIsNoPlaylistIsAnErrorLoading() throws Exception {
        for (Manager manager : MANAGERS) {
            listen(manager);
            // The file exists but holds no playlist, so the status is ERROR_LOADING rather than
            // NOT_FOUND.
            write(manager.file, "no playlist");
            host.context.startService(manager.load(manager.file));
            Intent notLoaded = host.await(manager.broadcast("PLAYLIST_NOT_LOADED"));
            assertEquals("ERROR_LOADING", notLoaded.getStringExtra(manager.extra + "STATUS"));
            ContextWrapper context = host.service(manager.type.getName());
            // After the failed load none of the three busy flags may remain set.
            assertFalse(manager.loading.test(context));
            assertFalse(manager.saving.test(context));
            assertFalse(manager.expanding.test(context));
        }
    }

    @Test
    public void theAgeCheckTurnsAnOldPlaylistStaleUnlessAnyAgeIsAsked() throws Exception {
        for (Manager manager : MANAGERS) {
            listen(manager);
            // Hand-written playlist with empty arrays and timestamp 1000, old enough for the
            // default age check to reject it.
            write(manager.file, "{\"id\":\"old\",\"files\":[],\"titles\":[],\"descriptions\":[],\"trackTypes\":[],\"timestamp\":1000}");
            // No MAX_AGE_MILLISECS extra, so the default limit applies and the answer is STALE.
            host.context.startService(manager.intent("LOAD").putExtra(manager.extra + "FILENAME", manager.file));
            assertEquals("STALE", host.await(manager.broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(manager.extra + "STATUS"));
            // load adds a max age of 0, and the same file now loads with its id.
            host.context.startService(manager.load(manager.file));
            assertEquals("old", host.await(manager.broadcast("PLAYLIST_LOADED")).getStringExtra(manager.extra + "PLAYLIST_ID"));
        }
    }

    @Test
    public void expandAddsTheArrayTracksAndSavesThemToLoadAgain() throws Exception {
        String[] files = host.context.getResources().getStringArray(R.array.playlist_files);
        for (Manager manager : MANAGERS) {
            listen(manager);
            // Starting from a playlist with no tracks, the expanded files must equal the array's
            // files in order.
            manager.setCurrent.accept(playlist("new"));
            // The four arrays travel as resource ids; SAVE_AFTER_EXPANDING with FILENAME makes the
            // manager also write the result and send PLAYLIST_SAVED.
            host.context.startService(manager.intent("EXPAND")
                    .putExtra(manager.extra + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(manager.extra + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(manager.extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(manager.extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(manager.extra + "FILENAME", manager.file)
                    .putExtra(manager.extra + "SAVE_AFTER_EXPANDING", true));
            assertEquals("new", host.await(manager.broadcast("PLAYLIST_EXPANDED")).getStringExtra(manager.extra + "PLAYLIST_ID"));
            assertArrayEquals(files, manager.current.get().files);
            // The expanded tracks must also reach the static playlist of AudioService, not only
            // the manager's current one.
            assertArrayEquals(files, AudioService.playlist.files);
            host.await(manager.broadcast("PLAYLIST_SAVED"));

            // With the current playlist cleared, the checks below prove that tracks and titles
            // came from the saved file, not from memory.
            manager.setCurrent.accept(null);
            host.context.startService(manager.load(manager.file));
            host.await(manager.broadcast("PLAYLIST_LOADED"));
            assertArrayEquals(files, manager.current.get().files);
            assertArrayEquals(host.context.getResources().getStringArray(R.array.playlist_titles), manager.current.get().titles);
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (Manager manager : MANAGERS) {
            listen(manager);
            manager.setCurrent.accept(playlist("current", "c.mp3"));
            host.context.startService(manager.intent("SAVE").putExtra(manager.extra + "FILENAME", manager.file));
            // PLAYLIST_SAVED echoes the file name that was written.
            assertEquals(manager.file, host.await(manager.broadcast("PLAYLIST_SAVED")).getStringExtra(manager.extra + "FILENAME"));
            // A new Storage reads the file back, load then buildPlaylist, checking the disk
            // content apart from the manager.
            Playlist.Storage storage = new Playlist.Storage();
            storage.load(host.context, manager.file);
            assertArrayEquals(new String[] { "c.mp3" }, storage.buildPlaylist(host.context).files);
        }
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() throws Exception {
        for (Manager manager : MANAGERS) {
            listen(manager);
            // EXPAND with no resource ids and no current playlist set in this test fails as
            // ERROR_EXPANDING.
            host.context.startService(manager.intent("EXPAND"));
            assertEquals("ERROR_EXPANDING", host.await(manager.broadcast("ERROR")).getStringExtra(manager.extra + "STATUS"));
            // Clearing the recorded broadcasts keeps the next await from matching the ERROR
            // already received.
            host.broadcasts.clear();
            host.context.startService(manager.intent("SAVE").putExtra(manager.extra + "FILENAME", manager.file));
            assertEquals("ERROR_SAVING", host.await(manager.broadcast("ERROR")).getStringExtra(manager.extra + "STATUS"));
        }
    }

    @Test
    public void cancelStopsTheLoadAndExpandThatFollow() throws Exception {
        for (Manager manager : MANAGERS) {
            listen(manager);
            new Playlist.Storage(playlist("saved", "a.mp3")).save(host.context, manager.file);
            // CANCEL comes before LOAD and still stops it, so a cancel holds for work that arrives
            // after it.
            host.context.startService(manager.intent("CANCEL"));
            host.context.startService(manager.load(manager.file));
            assertEquals("CANCELLED_LOADING", host.await(manager.broadcast("ERROR")).getStringExtra(manager.extra + "STATUS"));
            // The cancelled load must not announce a playlist as well.
            assertNull(host.received(manager.broadcast("PLAYLIST_LOADED")));
            host.broadcasts.clear();
            // A current playlist gives EXPAND something to work on; it still ends as
            // CANCELLED_EXPANDING, so one CANCEL covers both the load and the expand that follow.
            manager.setCurrent.accept(playlist("current"));
            host.context.startService(manager.intent("EXPAND"));
            assertEquals("CANCELLED_EXPANDING", host.await(manager.broadcast("ERROR")).getStringExtra(manager.extra + "STATUS"));
        }
    }

    @Test
    public void aCancelledStorageNeitherReadsNorFails() throws Exception {
        Playlist.Storage storage = new Playlist.Storage();
        // With the state set to CANCELLED before load, the missing file leaves the Storage
        // cancelled and not marked failed.
        storage.state = Playlist.Storage.State.CANCELLED;
        storage.load(host.context, "missing.playlist");
        assertTrue(storage.isCancelled());
        assertFalse(storage.isFailed());
    }

    @Test
    public void anExpanderGivesNoPlaylistForUnequalArraysOrWhenCancelled() {
        String[] two = { "a", "b" };
        // One title against two files makes the lengths unequal, so build gives null.
        assertNull(new Playlist.Expander("id", "title").addTracks(two, new String[] { "a" }, two, two).build());
        Playlist.Expander cancelled = new Playlist.Expander("id", "title").addTracks(two, two, two, two);
        // Cancelling after the tracks are added is enough for build to give null.
        cancelled.cancel();
        assertNull(cancelled.build());
    }
}
