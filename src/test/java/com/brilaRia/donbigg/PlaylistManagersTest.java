package com.brilaRia.donbigg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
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
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();
    private IntentService service;
    private int startId;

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
        setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(cls).create().get();
    }

    private Intent action(String name, String fileName) {
        return new Intent(prefix + "action." + name, null, app, cls).putExtra(extra + "FILENAME", fileName);
    }

    /** Starts the service with each intent, as the host does, and waits for the answers. */
    private Intent send(int count, Intent... intents) throws InterruptedException {
        for (Intent intent : intents) service.onStartCommand(intent, 0, ++startId);
        for (long end = System.currentTimeMillis() + 10000; answers.size() < count && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(count, answers.size());
        return answers.get(count - 1);
    }

    private void assertAnswer(String broadcast, PlaylistStatus expected, Intent answer) {
        assertEquals(prefix + "broadcast." + broadcast, answer.getAction());
        if (expected != null) assertEquals(expected.name(), answer.getStringExtra(extra + "STATUS"));
    }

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
        assertAnswer("PLAYLIST_SAVED", null, send(1, action("SAVE", "saved.json")));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        setCurrent.accept(null);

        Intent loaded = send(2, loadIntent.apply(app, "saved.json"));
        assertAnswer("PLAYLIST_LOADED", null, loaded);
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
        assertAnswer("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, send(1, loadIntent.apply(app, "missing.json")));
        assertAnswer("ERROR", PlaylistStatus.ERROR_LOADING, send(2, loadIntent.apply(app, "")));

        setCurrent.accept(playlist());
        send(3, action("SAVE", "old.json"));
        Thread.sleep(20);
        assertAnswer("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE,
                send(4, loadIntent.apply(app, "old.json").putExtra(extra + "MAX_AGE_MILLISECS", 10L)));

        // a file that is no playlist leaves the loader failed: nothing is loaded
        app.openFileOutput("garbage.json", Context.MODE_PRIVATE).write("not a playlist".getBytes());
        assertAnswer("PLAYLIST_NOT_LOADED", PlaylistStatus.LOADING, send(5, loadIntent.apply(app, "garbage.json")));
    }

    @Test
    public void savingWithNoPlaylistFails() throws Exception {
        assertAnswer("ERROR", PlaylistStatus.ERROR_SAVING, send(1, action("SAVE", "none.json")));
    }

    @Test
    public void expandsFromStringArraysAndSaves() throws Exception {
        setCurrent.accept(new Playlist("pl-2", "New"));
        Intent expanded = send(1, expandIntent().putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        assertAnswer("PLAYLIST_EXPANDED", null, expanded);
        assertEquals("pl-2", expanded.getStringExtra(extra + "PLAYLIST_ID"));
        List<AudioItem> tracks = current.get().tracks;
        assertEquals(2, tracks.size());
        assertEquals("Track 2", tracks.get(1).title);
        assertEquals("file:///sdcard/Music/track2.mp3", tracks.get(1).path);
        assertEquals("The second track", tracks.get(1).description);

        assertAnswer("PLAYLIST_SAVED", null, send(2));
        setCurrent.accept(null);
        send(3, loadIntent.apply(app, "expanded.json"));
        assertEquals(2, current.get().tracks.size());
    }

    @Test
    public void expandingWithNoPlaylistFails() throws Exception {
        assertAnswer("ERROR", PlaylistStatus.ERROR_EXPANDING, send(1, expandIntent()));
        assertNull(current.get());
    }

    @Test
    public void cancelEndsLoadAndExpansion() throws Exception {
        setCurrent.accept(playlist());
        send(1, action("SAVE", "saved.json"));
        assertAnswer("ERROR", PlaylistStatus.CANCELLED_LOADING,
                send(2, action("CANCEL", null), loadIntent.apply(app, "saved.json")));
        // a cancelled expansion goes on to the checks after it: ERROR_EXPANDING follows
        send(4, expandIntent());
        assertAnswer("ERROR", PlaylistStatus.CANCELLED_EXPANDING, answers.get(2));
        assertNotNull(current.get());
    }
}
