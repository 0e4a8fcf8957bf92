package com.brilaRia.donbigg;

import android.widget.Toast;

/**
 * Show an error message if track information could not be loaded.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
    final AudioPlayerActivity activity;

    ShowTrackInfoErrorRunnable(AudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is the waiting dialog
        activity.removeDialog(3);
        // The waiting dialog is removed first; no track dialog is shown, only this long toast.
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
