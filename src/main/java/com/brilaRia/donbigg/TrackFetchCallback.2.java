package com.brilaRia.donbigg;

/**
 * Callback used to receive notification that an AudioItem
 * has been fetched. For error codes -3 and -1 the URL of the
 * failed fetch is remembered.
 */
final class TrackFetchCallback implements Fetcher.FetchCallback {
    final AudioPlayerActivity dialog;
    final AudioItem item;

    TrackFetchCallback(AudioPlayerActivity dialog, AudioItem item) {
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result) {
        // Success handling is delegated entirely; this callback keeps no state of its own.
        AudioPlayerActivity.handleFetchResult(dialog, item, result);
    }

    @Override
    public final void onFetchError(String fetchUrl, int errCode) {
        // Only codes -3 and -1 record the URL; any other error code is ignored here.
        if (errCode == -3 || errCode == -1) {
            dialog.lastErrorUrl = fetchUrl;
        }
    }
}
