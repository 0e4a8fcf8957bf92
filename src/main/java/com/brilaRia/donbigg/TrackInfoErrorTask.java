/*
 * Runnable that removes dialog 3 from the outer activity and shows a long toast using the
 * unable_to_get_track_info string resource.
 */
package com.brilaRia.donbigg;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audioplayer_1602874945_957170b695 outer;
    
    TrackInfoErrorTask(final Audioplayer_1602874945_957170b695 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
