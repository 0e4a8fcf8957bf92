package com.brilaRia.donbigg;

/**
 * Display the track information Dialog with only the title and image.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final AudioPlayerActivity dialog;
    final AudioItem item;

    ShowTrackInfoRunnable(AudioPlayerActivity dialog, AudioItem item) {
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the waiting dialog, dialog 2 shows the track info
        dialog.removeDialog(3);
        AudioPlayerActivity.clearTrackInfo(dialog);
        // Unlike TrackInfoLoadedCallback, the dialog state is reset before the fields are set.
        AudioPlayerActivity.resetDialogState(dialog);
        // Only the title and image come from the item; every other field is forced to an empty
        // string.
        dialog.title = item.title;
        dialog.artist = "";
        dialog.album = "";
        dialog.genre = "";
        dialog.extraInfo = "";
        dialog.imageUrl = item.imageUrl;
        AudioPlayerActivity.updateTrackViews(dialog);
        dialog.infoReady = true;
        dialog.showDialog(2);
    }
}
