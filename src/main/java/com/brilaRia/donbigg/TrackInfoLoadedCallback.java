package com.brilaRia.donbigg;

/**
 * Callback to handle receipt of track info.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioPlayerActivity dialog;
    final AudioItem item;

    TrackInfoLoadedCallback(AudioPlayerActivity dialog, AudioItem item) {
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the waiting dialog, dialog 2 shows the track info
        dialog.removeDialog(3);
        // Fields are assigned only after clearing, and updateTrackViews runs once all of them are
        // set.
        AudioPlayerActivity.clearTrackInfo(dialog);
        dialog.title = item.title;
        // A null trackInfo still shows the dialog, with empty strings rather than nulls for
        // artist, album and genre.
        if (trackInfo != null) {
            dialog.artist = trackInfo.artist;
            dialog.album = trackInfo.album;
            dialog.genre = trackInfo.genre;
        } else {
            dialog.artist = "";
            dialog.album = "";
            dialog.genre = "";
        }
        dialog.extraInfo = "";
        dialog.imageUrl = item.imageUrl;
        AudioPlayerActivity.updateTrackViews(dialog);
        // infoReady is set after the views are updated and before dialog 2 is shown.
        dialog.infoReady = true;
        AudioPlayerActivity.resetDialogState(dialog);
        dialog.showDialog(2);
    }
}
