/*
 * Runnable that fills the outer activity's track fields from the audio item alone: the item's
 * title and description are used, and artist, album, genre and album art are blanked. It then
 * removes dialog 3, shows the track info and opens dialog 2.
 */
package com.brilaRia.donbigg;

final class FallbackTrackInfoTask implements Runnable {

    final Audioplayer_1602874945_957170b695 outer;
    
    final AudioItem item;
    
    FallbackTrackInfoTask(final Audioplayer_1602874945_957170b695 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Set the displayable track information.
        // Clear any existing track information.
        Audioplayer_1602874945_957170b695.clearTrackInfo(outer);
        // Both clears run before any field is set, so showTrackInfo sees only the values assigned
        // below.
        Audioplayer_1602874945_957170b695.resetDialogState(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackAlbumArt = "";
        outer.trackDescription = item.description;
        Audioplayer_1602874945_957170b695.showTrackInfo(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
