/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action names the result. Each request
 * records a PlaylistStatus both in the status field and in private shared preferences, so the
 * static helpers can read the persisted status without a service instance. A load fills the static
 * currentPlaylist, which later expand and save requests read and which a successful expansion
 * replaces. A cancel intent is handled in onStartCommand on the main thread, where it flags the
 * running loader and expander through volatile fields that the worker checks.
 */
package com.brilaRia.donbigg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager loads, expands and saves playlists on a background thread,
 * reporting the results as local broadcasts.
 */
public class PlaylistManager extends IntentService {

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.sampleapps.donbigg.PlaylistManager.extra.";

    /**
     * Broadcast actions take this prefix, which is IDENTIFIER_PREFIX followed by "broadcast.".
     */
    static final String BROADCAST_PREFIX = "com.sampleapps.donbigg.Audioplayer_1602874945_957170b695.PlaylistManager.broadcast.";

    /**
     * Request actions are IDENTIFIER_PREFIX followed by "action.", and onHandleIntent compares
     * whole action strings built from it.
     */
    static final String ACTION_PREFIX = "com.sampleapps.donbigg.Audioplayer_1602874945_957170b695.PlaylistManager.action.";

    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Common root of ACTION_PREFIX and BROADCAST_PREFIX, and the value getActionPrefix returns.
     */
    static final String IDENTIFIER_PREFIX = "com.sampleapps.donbigg.Audioplayer_1602874945_957170b695.PlaylistManager.";

    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    /**
     * Key under which setStatus stores the enum name in the PREFS_NAME preferences file.
     */
    private static final String PREFS_STATUS = "STATUS";
    static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Load intents without this extra fall back to DEFAULT_MAX_AGE_MILLISECS, and a value of 0 or
     * less turns off the age check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    /**
     * Every error broadcast carries EXTRA_STATUS, plus the file name or playlist id when the
     * caller knows it.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String PREFS_NAME = "com.sampleapps.donbigg.Audioplayer_1602874945_957170b695.PlaylistManager";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * In-memory copy of the last status written by setStatus, which broadcasts send as
     * EXTRA_STATUS; onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Workers for the current load, save or expand operation
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Written by the worker and read by onStartCommand and onDestroy on the main thread, hence
     * volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked by the load and expand paths; it stays true for the life
     * of this service instance.
     */
    private volatile boolean cancelled;

    // The current playlist
    private static Playlist currentPlaylist;

    /**
     * A LocalBroadcastManager
     */
    private LocalBroadcastManager broadcastManager;

    // Build an Intent to load a Playlist
    static Intent buildLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service, with no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero disables the age test in loadPlaylist, so a load started through this intent never
        // ends as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a Playlist and, if the load was successful,
     * set the media player status to indicate that a new
     * playlist has been loaded.
     *
     * @param fileName The name of the file containing the playlist
     * @param maxAgeMillis The maximum permissible time since the playlist was saved, measured in
     *                     milliseconds.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stays null unless the file was read, not cancelled and young enough; onHandleIntent
        // turns a null result into a NOT_LOADED broadcast.
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel it
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                // A missing file surfaces as FileNotFoundException and maps to NOT_FOUND, and any
                // other IOException maps to ERROR_LOADING.
                loader.load(this, fileName);
                // On cancel or failure null is returned. A failed read is an error; on cancel the
                // caller's LOADING status remains.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age of the saved file when the load started: saved two hours earlier gives
                    // 7,200,000, under the one-day default of 86,400,000, so the playlist is
                    // FRESH, while a timestamp later than startTime gives a negative age and
                    // counts as STALE.
                    long elapsedMillis = startTime - loader.timestamp;
                    if (maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {
                        // Playfile was too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told on this worker thread, before onHandleIntent sends
                        // the LOADED broadcast.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Get AudioService to load the playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the playlist status, which is persisted in the shared preferences.
     *
     * @return The current PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                // The stored string must be an exact enum constant name, because valueOf throws
                // IllegalArgumentException for any other.
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the common root of both action and broadcast names, not ACTION_PREFIX itself.
     */
    public static String getActionPrefix() {
        return IDENTIFIER_PREFIX;
    }

    /**
     * Static, so one value is shared by every instance and caller in the process; ACTION_EXPAND
     * and ACTION_SAVE work on whatever was set here or by the last load or expansion.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save a Playlist to a file, and, if the save was successful,
     * set the status to indicate that the playlist has been saved.
     *
     * @param fileName The name of the file in which the playlist will be saved
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A missing playlist or a null or empty name is reported as ERROR_SAVING without touching
        // storage.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field so that a cancel or destroy can see it, though
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    // SAVED is written before the broadcast, so a receiver that calls readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the persisted value equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastSaved(String fileName) {
        // Send a broadcast that the playlist has been saved
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker continues and
     * static readers elsewhere see it.
     */
    private void saveStatus(String prefsStatus, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsStatus, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Something went wrong - tell the receiver
     * @param fileName filename
     * @param playlistId id of playlist
     */
    private void broadcastError(String fileName, String playlistId) {
        // Callers set the status first, and it is sent as EXTRA_STATUS so receivers can tell which
        // step failed.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Access to the current playlist
     *
     * @return The current playlist, or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Access to the persisted playlist status
     *
     * @return true if the current playlist is being expanded, otherwise false
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted preferences rather than the field, so it works from any
        // ContextWrapper without a running service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Access to the persisted playlist status
     *
     * @return true if the current playlist is being loaded or expanded, otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Access to the persisted playlist status
     *
     * @return true if the current playlist is being saved or expanded, otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public PlaylistManager() {
        super("Audioplayer_1602874945_957170b695_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is busy loading or saving is marked cancelled, except while status is
        // SAVING, when a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // A pending or running expansion is told to cancel before the service goes away.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means one day, but buildLoadIntent always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Actually load the playlist
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Stop here if cancel was requested or the loader (or expander) was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // Reached on NOT_FOUND, STALE or ERROR_LOADING, and the status set by
                        // loadPlaylist travels as EXTRA_STATUS.
                        if (playlist == null) {
                            // Send a broadcast that the playlist has not been loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                // Send a broadcast that the playlist has been loaded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast goes out, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current playlist's metadata plus four
                // string-array resources named by the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Resources resources;
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = "";
                String fileName = "";
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent, so callers must
                    // pass all four, since getStringArray resolves each one.
                    int filesResId =
                            intent.getIntExtra(
                                    EXTRA_FILES_RES_ID,
                                    0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpand = false;
                    // Saving is only considered when a file name was given; a null name still
                    // passes this test and then makes savePlaylist report ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    resources = null;
                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Create the expander, to expand the new playlist
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                                // Metadata not carried by the resource arrays is copied from the
                                // current playlist.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.location = playlist.location;

                                // Expand the playlist
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }
                    // Stop here if the expander was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order matters here: AudioService first, then currentPlaylist and the
                        // broadcast, then the optional save, whose SAVING and SAVED statuses
                        // overwrite EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Update the playlist in AudioService
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // Covers a null getResources result or a null build result.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist has
                // been loaded or the name is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
             }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel has to be acted on here, on the main thread, because onHandleIntent takes
            // intents one by one on the worker and would only see this one after the current
            // request finished.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super below and queued, and onHandleIntent
                // matches no branch for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
