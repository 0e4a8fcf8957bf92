package com.brilaRia.donbigg;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1602876378_048e1033c5 owner;

    TrackInfoErrorTask(Audioplayer_1602876378_048e1033c5 audioplayer_1602876378_048e1033c5) {
        owner = audioplayer_1602876378_048e1033c5;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so the toast is not shown
        // behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
