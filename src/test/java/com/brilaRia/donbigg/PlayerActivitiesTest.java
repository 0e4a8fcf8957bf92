/*
 * Starts each of four TrackListActivity subclasses against a local HTTP server and drives them
 * through a list click. A parameterized runner gives each class its own run, plus a function that
 * reads the field where that class records its last error. setUp serves one ID3-tagged file and
 * plain bytes for every other path. The tests save a playlist, start the activity, wait on the
 * Host until the list adapter is set, and then check the information dialog or toast that each
 * pick produces.
 */
package com.brilaRia.donbigg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

/** The four player screens from their start: list the playlist, pick a track, show its information. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerActivitiesTest {

    /**
     * Each row is a display name, the activity class, and a reader for that class's error field,
     * since the four classes name this field differently.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> activities() {
        return Arrays.asList(
                row(AudioPlayerActivity.class, a -> ((AudioPlayerActivity) a).lastErrorUrl),
                row(Audioplayer_1602874945_957170b695.class, a -> ((Audioplayer_1602874945_957170b695) a).fetchError),
                row(Audioplayer_1583636191_c4afa57a73.class, a -> ((Audioplayer_1583636191_c4afa57a73) a).fetchError),
                row(Audioplayer_1602876378_048e1033c5.class, a -> ((Audioplayer_1602876378_048e1033c5) a).lastErrorMessage));
    }

    private static Object[] row(Class<? extends TrackListActivity> cls, Function<TrackListActivity, String> error) {
        return new Object[]{cls.getSimpleName(), cls, error};
    }

    private final Class<? extends TrackListActivity> cls;
    private final Function<TrackListActivity, String> recordedError;
    /**
     * Created with no actions: it is used only to run started services and the main looper.
     */
    private final Host host = new Host();
    private HttpServer server;
    private ActivityController<? extends TrackListActivity> controller;

    public PlayerActivitiesTest(String name, Class<? extends TrackListActivity> cls,
                                Function<TrackListActivity, String> recordedError) {
        this.cls = cls;
        this.recordedError = recordedError;
    }

    /** An ID3v2.3 tag of text frames, then some bytes of audio. */
    private static byte[] tagged() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] tags = {{"TPE1", "Ann Artist"}, {"TALB", "Best Album"}, {"TCON", "Jazz"}};
        for (String[] tag : tags) {
            byte[] text = tag[1].getBytes("ISO-8859-1");
            frames.write(tag[0].getBytes("ISO-8859-1"));
            frames.write(new byte[]{0, 0, 0, (byte) (text.length + 1), 0, 0, 0});
            frames.write(text);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frames.size()});
        frames.writeTo(file);
        file.write("audio".getBytes());
        return file.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        byte[] tagged = tagged();
        // Port 0 lets the system pick a free port, which is read back from the server address when
        // the track URLs are built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /tagged.mp3 gets the tag; every other path gets the same short untagged body.
            byte[] body = exchange.getRequestURI().getPath().equals("/tagged.mp3") ? tagged : "no tag".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A test that fails before start() leaves controller null, hence the check.
        if (controller != null) controller.destroy();
        server.stop(0);
    }

    /**
     * setup() takes the activity through create, start and resume. The adapter is set only after
     * the playlist loads, which may involve started services, so the test waits on that.
     */
    private TrackListActivity start() throws Exception {
        controller = Robolectric.buildActivity(cls).setup();
        TrackListActivity activity = controller.get();
        host.await(() -> activity.getListAdapter() != null);
        return activity;
    }

    /**
     * Joins each item's string form followed by ';'; the expected values show that items print as
     * their titles.
     */
    private static String listed(ListAdapter adapter) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) titles.append(adapter.getItem(i)).append(';');
        return titles.toString();
    }

    /** Picks a track: the waiting dialog (3) shows until the fetch is handled. */
    private AlertDialog pick(TrackListActivity activity, int position) throws Exception {
        shadowOf(activity.getListView()).performItemClick(position);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        host.await(() -> shadowOf(activity).getDialogById(3) == null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsTheInformationOfAPickedTrack() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.add(new AudioItem("Tagged", base + "/tagged.mp3", "With a tag", "AUDIO"));
        playlist.tracks.add(new AudioItem("Plain", base + "/plain.mp3", "Without a tag", "AUDIO"));
        // A file URI to a path that does not exist, so reading its information fails.
        playlist.tracks.add(new AudioItem("Lost", "file:///no/such/track.mp3", "Unreadable", "AUDIO"));
        // Writes the playlist into the file the activity loads when it starts.
        new Playlist.PlaylistLoader(playlist).save(host.app, TrackListActivity.PLAYLIST_FILE);

        TrackListActivity activity = start();
        assertEquals("Tagged;Plain;Lost;", listed(activity.getListAdapter()));

        AlertDialog info = pick(activity, 0);
        assertTrue(info.isShowing());
        assertEquals("Tagged", shadowOf(info).getTitle());
        // Only the start of the message is checked, since the text may continue past the genre
        // line.
        assertTrue(shadowOf(info).getMessage().toString().startsWith("Artist: Ann Artist\nAlbum: Best Album\nGenre: Jazz\n"));

        info = pick(activity, 1);
        assertEquals("Plain", shadowOf(info).getTitle());
        // A track without a tag still opens the dialog, with every field left empty.
        assertTrue(shadowOf(info).getMessage().toString().startsWith("Artist: \nAlbum: \nGenre: \n"));

        pick(activity, 2);
        // A failed read shows no dialog: a long toast appears instead, and the activity records an
        // error naming the track.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertTrue(recordedError.apply(activity).contains("track.mp3"));
    }

    @Test
    public void expandsTheAppPlaylistWhereNoneLoads() throws Exception {
        // Deleting the playlist file means nothing loads, so the activity must fall back to the
        // app's own two-track playlist and then save it to that file.
        host.app.deleteFile(TrackListActivity.PLAYLIST_FILE);
        TrackListActivity activity = start();
        assertEquals("Track 1;Track 2;", listed(activity.getListAdapter()));
        host.await(() -> host.app.getFileStreamPath(TrackListActivity.PLAYLIST_FILE).exists());
    }
}
