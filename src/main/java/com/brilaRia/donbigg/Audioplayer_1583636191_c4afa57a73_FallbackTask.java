/*
 * Runnable that opens the activity's info dialog for an item without track metadata. After dialog
 * 3 is removed and the info state is cleared and prepared, only the item's title and path are
 * filled in, artist, album, genre and notes are set to empty strings, and dialog 2 is shown with
 * showInfoDialog set.
 */
package com.brilaRia.donbigg;

final class Audioplayer_1583636191_c4afa57a73_FallbackTask implements Runnable {

    final Audioplayer_1583636191_c4afa57a73 activity;
    final AudioItem item;

    Audioplayer_1583636191_c4afa57a73_FallbackTask(
            Audioplayer_1583636191_c4afa57a73 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1583636191_c4afa57a73.clearTrackInfo(
                activity);
        Audioplayer_1583636191_c4afa57a73.prepareInfoDialog(
                activity);
        activity.itemTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackNotes = "";
        activity.itemPath = item.path;
        Audioplayer_1583636191_c4afa57a73.updateItemInfo(
                activity);
        activity.showInfoDialog = true;
        activity.showDialog(2);
    }

}
