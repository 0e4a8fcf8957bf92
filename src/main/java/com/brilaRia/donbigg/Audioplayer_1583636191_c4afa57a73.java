/*
 * A player screen whose playlist comes from Audioplayer_1583636191_c4afa57a73_PlaylistManager;
 * that class, its action prefix and its extra name go to the superclass. The eight fields hold
 * what the info dialog shows. The fallback task and the track-info listener fill these fields,
 * push them into the views with updateItemInfo and show dialog 2. handleFetchResult passes a
 * result on with three handlers built for the item: a toast-on-error task, a title-and-path
 * fallback task and a track-info listener.
 */
package com.brilaRia.donbigg;

import android.content.Intent;

/**
 * A player screen of Audioplayer_1583636191_c4afa57a73_PlaylistManager's current playlist.
 */
public class Audioplayer_1583636191_c4afa57a73 extends TrackListActivity {

    String itemTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackNotes;
    String itemPath;
    /**
     * Both the fallback task and the track-info listener set this true just before they show
     * dialog 2, and clearTrackInfo sets it back to false.
     */
    boolean showInfoDialog;
    /**
     * The fetch callback sets this only for a timeout or a read error.
     */
    String fetchError;

    public Audioplayer_1583636191_c4afa57a73() {
        super(Audioplayer_1583636191_c4afa57a73_PlaylistManager.class,
                Audioplayer_1583636191_c4afa57a73_PlaylistManager.getActionPrefix(),
                Audioplayer_1583636191_c4afa57a73_PlaylistManager.EXTRA_FILENAME);
    }

    @Override
    Intent loadIntent() {
        return Audioplayer_1583636191_c4afa57a73_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1583636191_c4afa57a73_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583636191_c4afa57a73_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchCallback fetchCallback(AudioItem item) {
        return new Audioplayer_1583636191_c4afa57a73_FetchCallback(this, item);
    }

    /**
     * Blanks all six text fields and the flag, so values from a previous item never carry over
     * into the next dialog.
     */
    static void clearTrackInfo(Audioplayer_1583636191_c4afa57a73 activity) {
        activity.itemTitle = activity.trackArtist = activity.trackAlbum = activity.trackGenre = "";
        activity.trackNotes = activity.itemPath = "";
        activity.showInfoDialog = false;
    }

    static void updateItemInfo(Audioplayer_1583636191_c4afa57a73 activity) {
        activity.setTrackInfo(activity.itemTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre,
                activity.trackNotes, activity.itemPath);
    }

    static void prepareInfoDialog(Audioplayer_1583636191_c4afa57a73 activity) {
        activity.removeDialog(2);
    }

    static void handleFetchResult(Audioplayer_1583636191_c4afa57a73 activity, AudioItem item, FetchResult result) {
        handleFetchResult(activity, result, new Audioplayer_1583636191_c4afa57a73_ErrorTask(activity),
                new Audioplayer_1583636191_c4afa57a73_FallbackTask(activity, item),
                new Audioplayer_1583636191_c4afa57a73_TrackInfoListener(activity, item));
    }
}
