/*
 * Runs five IntentService playlist managers through one set of tests, each the way its clients use
 * it. A parameterized row gives a manager's class, its action prefix, the package that names its
 * extras, and method references for its load intent, current playlist, setter and status. Intents
 * are started through the Application, and Host runs the service and collects the broadcasts that
 * answer. The tests check save and load round trips, failure statuses, expansion from string array
 * resources, and cancelling. Because the current playlist is static state, setUp clears it before
 * each test.
 */
package com.brilaRia.donbigg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The five playlist managers, each run as its clients run it: intents in, local broadcasts out. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * The action prefix comes from each class's own static getter, while the extras use a separate
     * package name that does not always match that prefix.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(
                row(PlaylistManager.class, PlaylistManager.getActionPrefix(), "com.sampleapps.donbigg",
                        PlaylistManager::buildLoadIntent, PlaylistManager::getCurrentPlaylist,
                        PlaylistManager::setCurrentPlaylist, PlaylistManager::readStatus),
                row(Audioplayer_1583636190_244068251d_PlaylistManager.class,
                        Audioplayer_1583636190_244068251d_PlaylistManager.getActionPrefix(), "com.brilaRia.donbigg",
                        Audioplayer_1583636190_244068251d_PlaylistManager::createLoadIntent,
                        Audioplayer_1583636190_244068251d_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1583636190_244068251d_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1583636190_244068251d_PlaylistManager::readStatus),
                row(Audioplayer_1583636191_c4afa57a73_PlaylistManager.class,
                        Audioplayer_1583636191_c4afa57a73_PlaylistManager.getActionPrefix(), "com.example.audioplayer",
                        Audioplayer_1583636191_c4afa57a73_PlaylistManager::createLoadIntent,
                        Audioplayer_1583636191_c4afa57a73_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1583636191_c4afa57a73_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1583636191_c4afa57a73_PlaylistManager::getStatus),
                row(Audioplayer_1602875636_82ba083189_PlaylistManager.class,
                        Audioplayer_1602875636_82ba083189_PlaylistManager.getActionPrefix(), "com.example.audioplayer",
                        Audioplayer_1602875636_82ba083189_PlaylistManager::createLoadIntent,
                        Audioplayer_1602875636_82ba083189_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1602875636_82ba083189_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1602875636_82ba083189_PlaylistManager::getStatus),
                row(Audioplayer_1602876378_048e1033c5_PlaylistManager.class,
                        Audioplayer_1602876378_048e1033c5_PlaylistManager.getPrefix(), "com.brilaRia.donbigg",
                        Audioplayer_1602876378_048e1033c5_PlaylistManager::createLoadIntent,
                        Audioplayer_1602876378_048e1033c5_PlaylistManager::getPlaylist,
                        Audioplayer_1602876378_048e1033c5_PlaylistManager::setPlaylist,
                        Audioplayer_1602876378_048e1033c5_PlaylistManager::readStatus));
    }

    /**
     * Extra names are the package plus ".PlaylistManager.extra.", so "com.example.audioplayer"
     * gives "com.example.audioplayer.PlaylistManager.extra.FILENAME".
     */
    private static Object[] row(Class<? extends IntentService> cls, String prefix, String extraPackage,
                                BiFunction<Context, String, Intent> loadIntent, Supplier<Playlist> current,
                                Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status) {
        return new Object[]{cls.getSimpleName(), cls, prefix, extraPackage + ".PlaylistManager.extra.",
                loadIntent, current, setCurrent, status};
    }

    private final Class<? extends IntentService> cls;
    private final String prefix;
    private final String extra;
    private final BiFunction<Context, String, Intent> loadIntent;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Function<ContextWrapper, PlaylistStatus> status;
    /**
     * A new Host is made in every setUp, so broadcasts from an earlier test are never seen.
     */
    private Host host;
    private Application app;

    public PlaylistManagersTest(String name, Class<? extends IntentService> cls, String prefix, String extra,
                                BiFunction<Context, String, Intent> loadIntent, Supplier<Playlist> current,
                                Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status) {
        this.cls = cls;
        this.prefix = prefix;
        this.extra = extra;
        this.loadIntent = loadIntent;
        this.current = current;
        this.setCurrent = setCurrent;
        this.status = status;
    }

    @Before
    public void setUp() {
        // The setter is a static method reference, so a playlist set in one test would otherwise
        // carry into the next.
        setCurrent.accept(null);
        String[] answers = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        // Each answer action becomes the prefix plus "broadcast." plus its name, and Host collects
        // all five.
        for (int i = 0; i < answers.length; i++) answers[i] = prefix + "broadcast." + answers[i];
        host = new Host(answers);
        app = host.app;
    }

    /**
     * An explicit intent to the manager class. A null file name is passed as it is, which CANCEL
     * uses.
     */
    private Intent action(String name, String fileName) {
        return new Intent(prefix + "action." + name, null, app, cls).putExtra(extra + "FILENAME", fileName);
    }

    /** Starts the service with each intent, as a client does, and waits for the answer. */
    private Intent send(String broadcast, PlaylistStatus expected, Intent... intents) throws Exception {
        for (Intent intent : intents) app.startService(intent);
        Intent answer = host.await(prefix + "broadcast." + broadcast);
        if (expected != null) assertEquals(expected.name(), answer.getStringExtra(extra + "STATUS"));
        return answer;
    }

    /**
     * Sets every field that the save and load round trip reads back, including the track image
     * URL.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("pl-1", "Mix");
        playlist.author = "Ann";
        playlist.description = "Evening";
        playlist.flags = 3;
        AudioItem item = new AudioItem("One", "http://127.0.0.1/one.mp3", "First", "AUDIO");
        item.imageUrl = "http://127.0.0.1/one.png";
        playlist.tracks.add(item);
        return playlist;
    }

    /**
     * Passes the resource ids of four string arrays. "expanded.json" is the file used if saving
     * after expansion is asked for.
     */
    private Intent expandIntent() {
        return action("EXPAND", "expanded.json")
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    @Test
    public void savesAndLoadsBackTheCurrentPlaylist() throws Exception {
        setCurrent.accept(playlist());
        send("PLAYLIST_SAVED", null, action("SAVE", "saved.json"));
        // Status reads SAVED after a save and FRESH after a successful load.
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        setCurrent.accept(null);

        Intent loaded = send("PLAYLIST_LOADED", null, loadIntent.apply(app, "saved.json"));
        assertEquals("pl-1", loaded.getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        Playlist playlist = current.get();
        assertEquals("Mix", playlist.name);
        assertEquals("Ann", playlist.author);
        assertEquals(3, playlist.flags);
        AudioItem item = playlist.tracks.get(0);
        assertEquals("One", item.title);
        assertEquals("http://127.0.0.1/one.mp3", item.path);
        assertEquals("First", item.description);
        assertEquals("http://127.0.0.1/one.png", item.imageUrl);
    }

    @Test
    public void loadFailuresAnswerWithTheirStatus() throws Exception {
        send("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, loadIntent.apply(app, "missing.json"));
        // An empty file name answers on the ERROR action with ERROR_LOADING, while a missing file
        // answers PLAYLIST_NOT_LOADED with NOT_FOUND.
        send("ERROR", PlaylistStatus.ERROR_LOADING, loadIntent.apply(app, ""));

        setCurrent.accept(playlist());
        send("PLAYLIST_SAVED", null, action("SAVE", "old.json"));
        // The file is at least 20 ms old when loaded with a maximum age of 10 ms, so the answer is
        // STALE.
        Thread.sleep(20);
        send("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE,
                loadIntent.apply(app, "old.json").putExtra(extra + "MAX_AGE_MILLISECS", 10L));

        app.openFileOutput("garbage.json", Context.MODE_PRIVATE).write("not a playlist".getBytes());
        // Content that is not a playlist answers PLAYLIST_NOT_LOADED rather than ERROR, with
        // ERROR_LOADING both in the broadcast and in the status reader.
        send("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, loadIntent.apply(app, "garbage.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
    }

    @Test
    public void savingWithNoPlaylistFails() throws Exception {
        // setUp left no current playlist, so the save fails with ERROR_SAVING.
        send("ERROR", PlaylistStatus.ERROR_SAVING, action("SAVE", "none.json"));
    }

    @Test
    public void expandsFromStringArraysAndSaves() throws Exception {
        setCurrent.accept(new Playlist("pl-2", "New"));
        // With SAVE_AFTER_EXPANDING set, the expanded answer carries the playlist id. The tracks
        // come from the string arrays, and the same object is shared with AudioService.playlist.
        Intent expanded = send("PLAYLIST_EXPANDED", null, expandIntent().putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        assertEquals("pl-2", expanded.getStringExtra(extra + "PLAYLIST_ID"));
        List<AudioItem> tracks = current.get().tracks;
        assertEquals(2, tracks.size());
        assertEquals("Track 2", tracks.get(1).title);
        assertEquals("file:///sdcard/Music/track2.mp3", tracks.get(1).path);
        assertEquals("The second track", tracks.get(1).description);
        assertSame(current.get(), AudioService.playlist);

        // The save that follows expansion sends its own PLAYLIST_SAVED, so this send starts
        // nothing and just waits for it.
        send("PLAYLIST_SAVED", null);
        setCurrent.accept(null);
        send("PLAYLIST_LOADED", null, loadIntent.apply(app, "expanded.json"));
        assertEquals(2, current.get().tracks.size());
    }

    @Test
    public void expandingWithNoPlaylistFails() throws Exception {
        // With no current playlist, expansion answers ERROR_EXPANDING and creates no playlist
        // either.
        send("ERROR", PlaylistStatus.ERROR_EXPANDING, expandIntent());
        assertNull(current.get());
    }

    @Test
    public void cancelEndsLoadAndExpansion() throws Exception {
        setCurrent.accept(playlist());
        send("PLAYLIST_SAVED", null, action("SAVE", "saved.json"));
        // CANCEL is started just ahead of the load, and the load answers CANCELLED_LOADING. The
        // expansion started afterwards also answers as cancelled, and the current playlist stays
        // in place.
        send("ERROR", PlaylistStatus.CANCELLED_LOADING, action("CANCEL", null), loadIntent.apply(app, "saved.json"));
        send("ERROR", PlaylistStatus.CANCELLED_EXPANDING, expandIntent());
        assertNotNull(current.get());
    }
}
