/*
 * Track info callback bound to one audio item. It removes dialog 3, clears the old track info, and
 * sets the title and description from the item and artist, album and genre from the received info.
 * It then shows the info, resets dialog state and opens dialog 2.
 */
package com.brilaRia.donbigg;

final class TrackInfoReceiver implements TrackInfoCallback {

    final Audioplayer_1602874945_957170b695 outer;
    
    final AudioItem item;

    TrackInfoReceiver(final Audioplayer_1602874945_957170b695 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        // Set the displayable track information.
        Audioplayer_1602874945_957170b695.clearTrackInfo(outer);
        
        outer.trackTitle = item.title;
        // A null trackInfo is not treated as a failure: the item's title and description still
        // show, with artist, album and genre left empty.
        if(trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        }
        else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackAlbumArt = "";
        outer.trackDescription = item.description;
        Audioplayer_1602874945_957170b695.showTrackInfo(outer);
        outer.trackInfoShown = true;
        Audioplayer_1602874945_957170b695.resetDialogState(outer);
        outer.showDialog(2);
    }
}
