package com.brilaRia.donbigg;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a track's path, an http(s) or file URL, on a background thread.
 */
final class Fetcher {

    /** Hears what a fetch read, or why it failed, on the fetch thread. */
    interface FetchCallback {
        void onFetchResult(FetchResult result);

        void onFetchError(String url, int code);
    }

    static final int ERROR_READ = -1;
    static final int ERROR_OTHER = -2;
    static final int ERROR_TIMEOUT = -3;

    private Fetcher() {
    }

    /**
     * Calls onFetchResult with what was read; on failure onFetchError with the URL and a code,
     * then onFetchResult(null).
     */
    static void fetch(final String url, final FetchCallback callback) {
        new Thread("Fetcher") {
            @Override
            public void run() {
                int code;
                try {
                    URLConnection connection = new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    if (connection instanceof HttpURLConnection
                            && ((HttpURLConnection) connection).getResponseCode() / 100 != 2) {
                        code = ERROR_OTHER;
                    } else {
                        byte[] data = StorageHelper.readBytes(connection.getInputStream());
                        callback.onFetchResult(new FetchResult(url, data));
                        return;
                    }
                } catch (SocketTimeoutException e) {
                    code = ERROR_TIMEOUT;
                } catch (IOException e) {
                    code = ERROR_READ;
                } catch (RuntimeException e) {
                    code = ERROR_OTHER;
                }
                callback.onFetchError(url, code);
                callback.onFetchResult(null);
            }
        }.start();
    }
}
