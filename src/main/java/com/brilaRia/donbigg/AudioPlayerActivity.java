/*
 * Binds the generic track-list screen to PlaylistManager: the constructor passes its class, action
 * prefix and file-name extra, and the overrides load, read and set its current playlist. A picked
 * track's fetch reports to TrackFetchCallback, which passes each result to the shared
 * handleFetchResult with three tasks built on this activity. Timed-out or unreadable fetches leave
 * their URL in lastErrorUrl.
 */
package com.brilaRia.donbigg;

import android.content.Intent;

/**
 * A player screen of PlaylistManager's current playlist.
 */
public class AudioPlayerActivity extends TrackListActivity {

    String title;
    String artist;
    String album;
    String genre;
    String extraInfo;
    String imageUrl;
    boolean infoReady;
    String lastErrorUrl;

    public AudioPlayerActivity() {
        // The superclass takes the extra prefix from EXTRA_FILENAME up to its last dot, so
        // PlaylistManager's other extras must share that prefix.
        super(PlaylistManager.class, PlaylistManager.getActionPrefix(), PlaylistManager.EXTRA_FILENAME);
    }

    @Override
    Intent loadIntent() {
        return PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchCallback fetchCallback(AudioItem item) {
        return new TrackFetchCallback(this, item);
    }

    static void clearTrackInfo(AudioPlayerActivity activity) {
        // Every string becomes "", so a later updateTrackViews passes empty text rather than null.
        activity.title = activity.artist = activity.album = activity.genre = activity.extraInfo = activity.imageUrl = "";
        activity.infoReady = false;
    }

    static void updateTrackViews(AudioPlayerActivity activity) {
        activity.setTrackInfo(activity.title, activity.artist, activity.album, activity.genre, activity.extraInfo, activity.imageUrl);
    }

    static void resetDialogState(AudioPlayerActivity activity) {
        // Dialog 2 shows track info; removing it makes the next showDialog(2) rebuild it from the
        // current trackTitle and trackInfo.
        activity.removeDialog(2);
    }

    static void handleFetchResult(AudioPlayerActivity activity, AudioItem item, FetchResult result) {
        handleFetchResult(activity, result, new ShowTrackInfoErrorRunnable(activity),
                new ShowTrackInfoRunnable(activity, item), new TrackInfoLoadedCallback(activity, item));
    }

    /**
     * Callback used to receive notification that an AudioItem
     * has been fetched. After a timeout or a read error the URL of the
     * failed fetch is remembered.
     */
    static final class TrackFetchCallback implements Fetcher.FetchCallback {
        final AudioPlayerActivity activity;
        final AudioItem item;

        TrackFetchCallback(AudioPlayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onFetchResult(FetchResult result) {
            // Runs on the fetch thread, with null after a failed fetch, in which case the error
            // task is chosen.
            AudioPlayerActivity.handleFetchResult(activity, item, result);
        }

        @Override
        public final void onFetchError(String fetchUrl, int errCode) {
            // Only a timeout or a read error records the URL; any other error code is ignored here.
            if (errCode == Fetcher.ERROR_TIMEOUT || errCode == Fetcher.ERROR_READ) {
                // Fetcher calls onFetchResult(null) right after this, so the error task still runs
                // for every error code.
                activity.lastErrorUrl = fetchUrl;
            }
        }
    }
}
