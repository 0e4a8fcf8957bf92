package com.brilaRia.donbigg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A player screen: it lists the current playlist's tracks, which its playlist manager loads from
 * the playlist file or, where none loads, expands from the app's string arrays and saves. A picked
 * track is fetched behind the waiting dialog (3), then its information shows in dialog 2.
 */
@SuppressWarnings("deprecation")
abstract class TrackListActivity extends ListActivity {

    static final String PLAYLIST_FILE = "playlist.json";

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final String extraPrefix;
    private String trackTitle = "";
    private String trackInfo = "";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
                startService(new Intent(prefix + "action.EXPAND", null, TrackListActivity.this, manager)
                        .putExtra(extraPrefix + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(extraPrefix + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true)
                        .putExtra(extraPrefix + "FILENAME", PLAYLIST_FILE));
            } else {
                List<String> titles = new ArrayList<>();
                for (AudioItem item : currentPlaylist().tracks) titles.add(item.title);
                setListAdapter(new ArrayAdapter<>(TrackListActivity.this, android.R.layout.simple_list_item_1, titles));
            }
        }
    };

    /**
     * @param manager the playlist manager, its action prefix and its file name extra, whose
     *                prefix its other extras share
     */
    TrackListActivity(Class<? extends IntentService> manager, String prefix, String extraFilename) {
        this.manager = manager;
        this.prefix = prefix;
        this.extraPrefix = extraFilename.substring(0, extraFilename.lastIndexOf('.') + 1);
    }

    abstract Intent loadIntent();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Fetcher.FetchCallback fetchCallback(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED"}) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(loadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem item = currentPlaylist().tracks.get(position);
        showDialog(3);
        Fetcher.fetch(item.path, fetchCallback(item));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog waiting = new ProgressDialog(this);
            waiting.setIndeterminate(true);
            return waiting;
        }
        return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(trackInfo)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    /** Puts a track's fields into dialog 2. */
    final void setTrackInfo(String title, String artist, String album, String genre, String... more) {
        trackTitle = title;
        trackInfo = getString(R.string.track_info, artist, album, genre, String.join("\n", more));
    }

    /**
     * On the fetch thread: no result runs the error task; a file with no tag the fallback task;
     * otherwise the track-info callback gets its tags. Each runs on the UI thread.
     */
    static void handleFetchResult(Activity activity, FetchResult result, Runnable error, Runnable fallback,
                                  final TrackInfoCallback callback) {
        final TrackInfo info = result != null ? TrackInfo.read(result) : null;
        activity.runOnUiThread(result == null ? error : info == null ? fallback : new Runnable() {
            @Override
            public void run() {
                callback.onTrackInfo(info);
            }
        });
    }
}
