/*
 * A player screen whose playlist lives in Audioplayer_1602876378_048e1033c5_PlaylistManager and is
 * read and replaced through getPlaylist and setPlaylist. Each fetch gets an AudioItemLoadListener
 * for its item. handleFetchResult passes the result on with three handlers: the nested
 * TrackInfoErrorTask, an AudioItemDialogTask and an AudioItemInfoListener, each built for this
 * screen. The six string fields and trackInfoShown hold what the info dialog shows; clearTrackInfo
 * blanks them and showTrackInfo pushes them into the views.
 */
package com.brilaRia.donbigg;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen of Audioplayer_1602876378_048e1033c5_PlaylistManager's current playlist.
 */
public class Audioplayer_1602876378_048e1033c5 extends TrackListActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoShown;
    String lastErrorMessage;

    public Audioplayer_1602876378_048e1033c5() {
        super(Audioplayer_1602876378_048e1033c5_PlaylistManager.class,
                Audioplayer_1602876378_048e1033c5_PlaylistManager.getPrefix(),
                Audioplayer_1602876378_048e1033c5_PlaylistManager.EXTRA_FILENAME);
    }

    @Override
    Intent loadIntent() {
        return Audioplayer_1602876378_048e1033c5_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1602876378_048e1033c5_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602876378_048e1033c5_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    Fetcher.FetchCallback fetchCallback(AudioItem item) {
        return new AudioItemLoadListener(this, item);
    }

    /** Handles the fetch result. */
    static void handleFetchResult(Audioplayer_1602876378_048e1033c5 owner, AudioItem item, FetchResult result) {
        handleFetchResult(owner, result, new TrackInfoErrorTask(owner),
                new AudioItemDialogTask(owner, item), new AudioItemInfoListener(owner, item));
    }

    /** Clears the track fields. */
    static void clearTrackInfo(Audioplayer_1602876378_048e1033c5 owner) {
        // The chained assignment gives these four fields the same empty string, the next line
        // blanks the other two, and the flag goes back to false.
        owner.trackTitle = owner.trackArtist = owner.trackAlbum = owner.trackGenre = "";
        owner.trackComment = owner.trackDescription = "";
        owner.trackInfoShown = false;
    }

    /** Puts the track fields into dialog 2. */
    static void showTrackInfo(Audioplayer_1602876378_048e1033c5 owner) {
        owner.setTrackInfo(owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackGenre,
                owner.trackComment, owner.trackDescription);
    }

    /** Drops the built dialog 2. */
    static void resetDialogState(Audioplayer_1602876378_048e1033c5 owner) {
        owner.removeDialog(2);
    }

    /**
     * Passed to handleFetchResult as its error task, it shows a long toast and no track fields.
     */
    static final class TrackInfoErrorTask implements Runnable {
        final Audioplayer_1602876378_048e1033c5 owner;

        TrackInfoErrorTask(Audioplayer_1602876378_048e1033c5 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            // Dialog 3 is closed first so the toast is not shown behind it.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
