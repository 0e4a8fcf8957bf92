/*
 * Fetch callback bound to one audio item. A successful result is handed, together with that item,
 * to the outer activity's static handleFetchResult.
 */
package com.brilaRia.donbigg;

final class TrackFetchCallback implements Fetcher.FetchCallback {

    final Audioplayer_1602874945_957170b695 outer;

    final AudioItem item;

    TrackFetchCallback(final Audioplayer_1602874945_957170b695 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onFetchResult(final FetchResult result) {
        Audioplayer_1602874945_957170b695.handleFetchResult(outer, item, result);
    }

    /**
     * Any other error code leaves outer.fetchError as it was, and nothing else is done with it.
     */
    @Override
    public final void onFetchError(final String error, final int code) {
        // Only a timeout or a read error keeps the error message.
        if(code == Fetcher.ERROR_TIMEOUT
                || code == Fetcher.ERROR_READ) {
            outer.fetchError = error;
        }
    }
}
