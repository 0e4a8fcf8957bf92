/*
 * A player screen that reads and replaces PlaylistManager's current playlist through the same
 * static methods AudioPlayerActivity uses. Six track fields and a shown flag hold what the info
 * dialog displays. clearTrackInfo blanks them, and showTrackInfo pushes them into the views in the
 * order title, artist, album, genre, album art, description. handleFetchResult passes a fetch
 * result on with an error task, a fallback task and a track-info receiver built for the item.
 */
package com.brilaRia.donbigg;

import android.content.Intent;

/**
 * A player screen of PlaylistManager's current playlist.
 */
public class Audioplayer_1602874945_957170b695 extends TrackListActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackAlbumArt;
    String trackDescription;
    boolean trackInfoShown;
    String fetchError;

    public Audioplayer_1602874945_957170b695() {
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

    /**
     * Each fetch gets a new callback bound to this screen and the item, so its result is handled
     * for the item the fetch was started for.
     */
    @Override
    Fetcher.FetchCallback fetchCallback(AudioItem item) {
        return new TrackFetchCallback(this, item);
    }

    static void clearTrackInfo(Audioplayer_1602874945_957170b695 outer) {
        outer.trackTitle = outer.trackArtist = outer.trackAlbum = outer.trackGenre = "";
        outer.trackAlbumArt = outer.trackDescription = "";
        outer.trackInfoShown = false;
    }

    static void showTrackInfo(Audioplayer_1602874945_957170b695 outer) {
        outer.setTrackInfo(outer.trackTitle, outer.trackArtist, outer.trackAlbum, outer.trackGenre,
                outer.trackAlbumArt, outer.trackDescription);
    }

    static void resetDialogState(Audioplayer_1602874945_957170b695 outer) {
        outer.removeDialog(2);
    }

    static void handleFetchResult(Audioplayer_1602874945_957170b695 outer, AudioItem item, FetchResult result) {
        handleFetchResult(outer, result, new TrackInfoErrorTask(outer),
                new FallbackTrackInfoTask(outer, item), new TrackInfoReceiver(outer, item));
    }
}
