/*
 * Receives track metadata for one item. It removes dialog 3, clears the activity's track info and
 * refills it from the item and the metadata, with notes always empty, then updates the item info,
 * sets showInfoDialog, prepares the info dialog and shows dialog 2.
 */
package com.brilaRia.donbigg;

final class Audioplayer_1583636191_c4afa57a73_TrackInfoListener
        implements TrackInfoCallback {

    final Audioplayer_1583636191_c4afa57a73 activity;
    final AudioItem item;

    Audioplayer_1583636191_c4afa57a73_TrackInfoListener(
            Audioplayer_1583636191_c4afa57a73 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        Audioplayer_1583636191_c4afa57a73.clearTrackInfo(
                activity);
        activity.itemTitle = item.title;
        // A null info is treated as no metadata: artist, album and genre become empty strings, the
        // same values the fallback task sets.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackGenre = info.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackNotes = "";
        activity.itemPath = item.path;
        Audioplayer_1583636191_c4afa57a73.updateItemInfo(
                activity);
        activity.showInfoDialog = true;
        Audioplayer_1583636191_c4afa57a73.prepareInfoDialog(
                activity);
        activity.showDialog(2);
    }

}
