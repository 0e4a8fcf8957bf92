package com.brilaRia.donbigg;

/**
 * Keeps the playlist that the player plays, as the playlist managers hand it on.
 */
final class AudioService {

    static Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
