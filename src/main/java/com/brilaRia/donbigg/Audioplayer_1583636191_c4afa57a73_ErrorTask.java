/*
 * Runnable that removes the activity's dialog with id 3 and shows the unable_to_get_track_info
 * string in a long Toast; it touches the UI, so it must run on the activity's UI thread.
 */
package com.brilaRia.donbigg;

import android.widget.Toast;

final class Audioplayer_1583636191_c4afa57a73_ErrorTask implements Runnable {

    final Audioplayer_1583636191_c4afa57a73 activity;

    Audioplayer_1583636191_c4afa57a73_ErrorTask(
            Audioplayer_1583636191_c4afa57a73 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity
                .removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
