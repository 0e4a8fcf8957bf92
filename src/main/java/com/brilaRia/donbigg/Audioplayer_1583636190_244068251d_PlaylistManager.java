/*
 * Runs playlist jobs (loading from a file, expanding from string-array resources, saving to a
 * file) one intent at a time on the IntentService worker thread, and reports each outcome as a
 * local broadcast. Each job records its progress as a PlaylistStatus, kept both in a volatile
 * field and in private SharedPreferences, so other components can poll it through readStatus,
 * isLoading, isExpanding and isSaving. A successful load or expand stores its result in the static
 * currentPlaylist, which a later expand or save reads, so those requests need a loaded playlist or
 * one set through setCurrentPlaylist. A cancel intent is caught in onStartCommand on the main
 * thread and marks the running loader and expander, which onHandleIntent checks around each load
 * and expand.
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

public class Audioplayer_1583636190_244068251d_PlaylistManager extends IntentService {

    /**
     * Name of the private SharedPreferences file that holds the status under STATUS_KEY;
     * readStatus and putStatus both open this name, which is how the polling methods see what the
     * service writes.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES =
            "com.brilaRia.donbigg.Audioplayer_1583636190_244068251d.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
    /**
     * Every ACTION_ and BROADCAST_ string below starts with this prefix; the EXTRA_ keys do not.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
            "com.brilaRia.donbigg.Audioplayer_1583636190_244068251d.PlaylistManager.";

    private static final String ACTION_LOAD =
            "com.brilaRia.donbigg.Audioplayer_1583636190_244068251d.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.brilaRia.donbigg.Audioplayer_1583636190_244068251d.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.brilaRia.donbigg.Audioplayer_1583636190_244068251d.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.brilaRia.donbigg.Audioplayer_1583636190_244068251d.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts, sent through LocalBroadcastManager, so they reach receivers in this
     * app's process only. LOADED carries the file name and playlist id, NOT_LOADED the status and
     * file name, EXPANDED the id, SAVED the file name, and ERROR the status plus whichever of file
     * name and id the caller had.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.brilaRia.donbigg.Audioplayer_1583636190_244068251d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.brilaRia.donbigg.Audioplayer_1583636190_244068251d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.brilaRia.donbigg.Audioplayer_1583636190_244068251d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.brilaRia.donbigg.Audioplayer_1583636190_244068251d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.brilaRia.donbigg.Audioplayer_1583636190_244068251d.PlaylistManager.broadcast.ERROR";

    /**
     * MAX_AGE_MILLISECS, SAVE_AFTER_EXPANDING and the four *_RES_ID keys travel on requests,
     * STATUS and PLAYLIST_ID only on outgoing broadcasts, and FILENAME on both.
     */
    private static final String EXTRA_FILENAME = "com.brilaRia.donbigg.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brilaRia.donbigg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brilaRia.donbigg.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brilaRia.donbigg.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brilaRia.donbigg.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brilaRia.donbigg.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brilaRia.donbigg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brilaRia.donbigg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brilaRia.donbigg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate, which the framework runs before any intent is handled, so every broadcast
     * helper can use it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written by a cancel intent on the main thread and read by the worker thread, hence volatile;
     * nothing in this class clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; broadcasts read it for EXTRA_STATUS, and onDestroy reads it
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the current or most recent job, kept in fields so that onStartCommand
     * and onDestroy on the main thread can mark them cancelled while the worker thread is using
     * them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives this service instance and is shared with any code calling
     * setCurrentPlaylist or getCurrentPlaylist; a load or expand writes it on the worker thread.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1583636190_244068251d_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1583636190_244068251d_PlaylistManager");
    }

    /**
     * Builds an explicit load request for this service. The max age of 0 turns off the staleness
     * check in loadPlaylist, so such a request loads the file however old it is; the one-day
     * default in onHandleIntent applies only to intents without this extra.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1583636190_244068251d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader ends
     * cancelled or failed. A failed read sets ERROR_LOADING; on cancel the status is left as the
     * caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before load, so the time the read itself takes is not counted
                // toward the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long fileAgeMillis = currentTimeMillis - playlistLoader.timestamp;
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the
                    // age exceeds the limit and the result is STALE with no playlist; a timestamp
                    // in the future gives a negative age and is STALE too. A maxAgeMillis of 0 or
                    // less skips both tests.
                    if (maxAgeMillis > 0 &&
                            (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // FRESH is committed before AudioService is notified, so a status poll
                        // made during that call already reads FRESH.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. The stored value is an enum name
     * written by putStatus; valueOf throws IllegalArgumentException for any string that is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
            String sstatus = sharedPreferences.getString(PLAYLIST_MANAGER_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sstatus);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING also counts as loading, so a caller polling this sees a busy state through both
     * load and expand jobs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (
                (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)
        );
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true during EXPANDING, since an expand job may end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (
                (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)
        );
    }

    /**
     * Writes the playlist to fileName through a PlaylistLoader wrapping it, then broadcasts SAVED
     * or ERROR. A null playlist or a null or empty name gives ERROR_SAVING; with a null name the
     * error broadcast carries no file name extra.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Set here as well as in onHandleIntent because the expand path calls this while the
        // status is EXPANDED; onDestroy reads SAVING to leave the loader of a running save alone.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel from onStartCommand now sets the state of this
        // save's loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change in this class goes through here, which keeps the field used by
     * broadcasts and the preference read by pollers equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PLAYLIST_MANAGER_STATUS_KEY, status);
    }

    private void putStatus(String statusKey, PlaylistStatus newStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(statusKey, newStatus.name());
                // commit writes synchronously on this worker thread, so once setStatus returns,
                // readStatus already returns the new value.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so each caller sets the failure status first; null
     * arguments leave their extras out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadIntent = new Intent();
        broadIntent.setAction(BROADCAST_ERROR);
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadIntent = new Intent();
        broadIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is not touched, so destroying the service does not mark a
        // running save cancelled; otherwise a loader still loading or saving is marked CANCELLED.
        // A pending or running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Exposes the shared prefix of the action and broadcast strings, so a receiver can match all
     * of them with one startsWith test.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default, 24*60*60*1000 = 86,400,000 ms, is one day and applies only when the
                // extra is absent; createLoadIntent always sets it to 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // A load counts as cancelled if the cancel flag, the loader's state or the
                // expander's state says so. This test comes before the null check, so a cancelled
                // load reports CANCELLED_LOADING even though loadPlaylist also returned null.
                boolean loadCancelled = ((cancelled) || ((playlistLoader != null && (playlistLoader.isCancelled())) || (playlistExpander != null && (playlistExpander.isCancelled()))));
                if (loadCancelled) {
                    // loading has been cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // loading finished
                    if (playlist != null) {
                        // loading completed
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the one that later expand and save
                            // requests work on.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        //playlist loading failed
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS tells receivers why nothing was loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    // error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expanding, so cancel and error broadcasts name the playlist that
                // was being expanded.
                String playlistId = currentPlaylist.id;

                final Playlist expanded;
                // A missing id extra reads as 0, which is not a valid resource id, so
                // getStringArray in expand throws Resources.NotFoundException; callers must supply
                // all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the flag is set and the name is not empty. For example, a name of
                // "" always gives false, while a null name passes this test and is then rejected
                // by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // The first cancel check, made before any work, reads the flag set by
                // onStartCommand; the second, after expand, reads the expander's own state.
                if (cancelled) {
                    // expanding has been cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    expanded = expand(currentPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // expanding has been cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    // expanding completed
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which then replaces currentPlaylist.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        // expanding completed
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1583636190_244068251d_PlaylistManager.currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so receivers get EXPANDED and then
                        // SAVED or ERROR for the same job.
                        savePlaylist(expanded, fileName);
                    }

                } else {
                    // error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load or expand left, or the one set through
                // setCurrentPlaylist; if there is none, savePlaylist reports ERROR_SAVING.
                Playlist currentPlaylist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            }
        }
    }

    /**
     * Builds a new playlist with the source's id and name, copies author, image URL, description
     * and category onto the expander, and hands it the four string arrays read from resources. The
     * expander is stored in the field before the work starts, so a cancel during expand can reach
     * it.
     */
    private Playlist expand(Playlist playlist,
                            int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        Resources resources = getResources();
        if (resources != null) {
            playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                    playlist.name);
            if (playlistExpander != null) {
                String[] listOfFiles = resources.getStringArray(filesResId);
                String[] listOfTitles = resources.getStringArray(titlesResId);
                String[] listOfDescriptions = resources.getStringArray(descriptionsResId);
                String[] listOfTrackTypes = resources.getStringArray(trackTypesResId);
                playlistExpander.author = playlist.author;
                playlistExpander.imageUrl = playlist.imageUrl;
                playlistExpander.description = playlist.description;
                playlistExpander.category = playlist.category;
                expandedPlaylist = playlistExpander.expand(listOfFiles,
                        listOfTitles,
                        listOfDescriptions,
                        listOfTrackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
