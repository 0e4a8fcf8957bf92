package com.brilaRia.donbigg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheService keeps the current audio cache, downloads audio files
 * into it and has it saved to and loaded from files by background services.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    ////////////////////////////////////////////////////////////////////////////
    // Statics
    ////////////////////////////////////////////////////////////////////////////

    // Cache of caches
    private static Map<String, AudioCacheMap> cacheRegistry;

    // Preferences
    private static final String PREF_PREFS = "AudioCacheService";

    // Notification channel of the download notification
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";

    // Size of private file cache
    static int getCacheSize() {
        // Capacity given to every AudioCacheMap created in this class, so the constructor's cache,
        // onCreate's replacement and caches made by switchCache all share one size.
        return 1024;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////

    // File names
    private String currentFileName = "";	// File we should be caching
    /**
     * Set while a loader run is outstanding. loadFile refuses a second request for the same name,
     * and the loader receiver acts only on results for this name before clearing it to "".
     */
    private String loadingFileName;			// File we're attempting to load the cache from
    /**
     * Set while a saver run is outstanding. startSaving refuses a second save of the same name,
     * and the saver receiver acts only on results for this name before clearing it to "".
     */
    private String savingFileName;			// File we're attempting to write the cache to
    /**
     * Loaded by the saver receiver once a save is saved, cancelled or fails, then reset to "".
     * loadFile also clears it when it loads that name directly, so the same file is not loaded
     * twice.
     */
    private String queuedFileName = "";		// File to load once saving is done

    // Audiocaches
    private AudioCacheMap currentCache;

    // Receivers for background services
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver field also records whether it is registered: onCreate registers only while the
     * field is null, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Modification time tracking
    private long lastSaveTime;
    /**
     * The cache counts as dirty while lastChangeTime is later than lastSaveTime; see isDirty.
     */
    private long lastChangeTime;

    // Listeners
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Handed to every AudioCacheMap created or adopted here, so deletions made inside a map reach
     * local broadcast listeners as DELETED or ERROR.
     */
    private AudioCacheMap.DeleteListener deleteListener
        = new AudioCacheMap.DeleteListener()
        {
            @Override
            public void onDeleted(String fromUri, String toPath, boolean deleted) {
                if(deleted) {
                    broadcastDeleted(fromUri, toPath);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
            }
        };
    /**
     * Every status change in the current cache stamps lastChangeTime. That is what makes the cache
     * dirty, so saveIfChanged saves it when foreground work ends or the service is destroyed.
     */
    private AudioCacheApi.StatusListener cacheCallback
        = new AudioCacheApi.StatusListener()
        {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.Status status) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(fromUri, status);

                // Send this to anyone monkeying w/ us directly
                if(AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(fromUri, status);
                }
            }
        };

    // Local broadcast manager
    LocalBroadcastManager localBroadcastManager;

    // Set of pending downloads
    private Set<String> pendingDownloads;

    // Track foreground operations / notifications.
    private NotificationManager notificationManager;
    /**
     * Built once and reused. Each progress update mutates this same builder, so content text set
     * for one download stays until the next update replaces it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of open foreground operations. showForeground raises it, and each finished, cancelled
     * or failed pending download lowers it. At zero the cache is saved if dirty and the
     * notification is removed. Every decrement floors it at zero, so extra completions cannot
     * drive it negative.
     */
    private int activeCount;

    ////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////

    public AudioCacheService() {
        // This cache has no status listener yet. onCreate attaches cacheCallback, and until then
        // status changes do not mark the service dirty.
        this.currentCache = new AudioCacheMap(getCacheSize(), deleteListener);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Local helper functions / accessors
    ////////////////////////////////////////////////////////////////////////////

    /** Helper function to add items to foreground */
    private void showForeground(Notification notification) {
        // Every call uses the same notification id, so concurrent operations share one
        // notification while only the count grows.
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers an audio cache with the audio cache service under the given
     * file, or removes the registration if the cache is null.
     */
    public static void registerCache(String file, AudioCacheMap cache) {
        // Null or empty names are ignored, whether the call is meant to register or to remove.
        if(file == null || file.length() <= 0) {
            // Ignore requests to register null caches
            return;
        }

        // Create cache registery on demand
        if(AudioCacheService.cacheRegistry == null) {
            // The registry is static and created lazily on the first registration.
            // ConcurrentHashMap lets it be read and updated from more than one thread.
            cacheRegistry = new ConcurrentHashMap<>();

            // "...make sure it's initialized"
            if(AudioCacheService.cacheRegistry == null) {
                return;
            }
        }

        // Add or remove?
        if(cache != null) {
            // A null cache removes the entry instead of storing null.
            cacheRegistry.put(file, cache);
        } else {
            cacheRegistry.remove(file);
        }
    }

    /**
     * Returns the audio cache assigned to the given file.
     * @param file Path / name of file identifying cache
     * @return AudioCache assigned to the given file if it has one,
     *         null otherwise.
     */
    public static AudioCacheMap getCache(String file) {
        // Returns null when the name is empty, when nothing has been registered yet, or when the
        // name has no entry.
        if(file == null || file.length() <= 0
            || cacheRegistry == null
        ) {
            return null;
        }
        return cacheRegistry.get(file);
    }

    /** Helper to mark a cache as not found */
    private static void markNotFound(Context context, String file) {
        // Stores a flag under "notfound_" + file. mergeAndDelete reads the same key and skips
        // flagged files. Nothing in this class removes the flag.
        if(file != null && file.length() > 0) {
            // Get preferences
            SharedPreferences prefs = context.getSharedPreferences(PREF_PREFS, MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null) {
                    edit.putBoolean("notfound_"+file, true);
                    // apply writes to disk asynchronously, but a read from the same preferences
                    // object right after sees the new value.
                    edit.apply();
                }
            }
        }
    }

    /**
     * Launches the AudioCacheSaver in a background thread to save the given
     * cache to disk.
     */
    private void startSaving(String file, AudioCacheMap cache) {
        // Ignores an empty name, a null cache, or a second save of the name already being saved.
        // savingFileName stays set until the saver reports SAVED, CANCELLED or ERROR for that
        // name.
        if(file == null || file.length() <= 0
            || cache == null
            || file.equals(savingFileName)) {

            // Already saving / nonsensical values given
            return;
        }

        // Get audiocache saver
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Register the cache under its file name
        registerCache(file, cache);

        // Pass file in the intent
        intent.putExtra(EXTRA_FILENAME, file);

        // Launch saver service
        savingFileName = file;
        // Only the file name travels in the intent. The cache is registered under that name first,
        // so a lookup by the name finds this object. The saver starts as a foreground service,
        // while the loader uses plain startService.
        ContextCompat.startForegroundService(this, intent);
    }

    /** Change cache associations */
    private void switchCache(String file, boolean merge) {
        // If a cache is already registered under file, it is adopted and, when merge is true,
        // receives the outgoing cache's entries. Otherwise a new cache, holding the outgoing
        // entries when merge is true, is registered and then filled from disk by the loader.
        // currentFileName is updated in both cases.
        AudioCacheMap cache = getCache(file);
        if(cache == null) {
            // Create New cache
            AudioCacheMap outgoing = this.currentCache;
            this.currentCache
                = new AudioCacheMap(getCacheSize(), deleteListener);
            // The constructor wires only deleteListener. The status listener must be set
            // separately, or changes would never mark the cache dirty.
            this.currentCache.statusListener = this.cacheCallback;
            // The loader fills this same map, so the outgoing entries go into it here
            if(merge && outgoing != null) {
                this.currentCache.merge(outgoing);
            }

            // Requests for this cache should return this object
            registerCache(file, this.currentCache);

            // Load it
            loadFile(file);
        } else {
            // Assign ourselves to act as cache/caller
            cache.deleteListener = deleteListener;
            // registerCache is public, so the adopted map may carry other listeners. Both are
            // replaced before it becomes current.
            cache.statusListener = cacheCallback;

            // Merge and use
            if(merge && this.currentCache != null
                && cache != this.currentCache)
            {
                // The outgoing cache's entries are merged into the adopted one. This is skipped
                // when both are the same object, so a map never merges into itself.
                cache.merge(this.currentCache);
            }

            // Swap
            this.currentCache = cache;
        }

        // All done
        this.currentFileName = file;
    }

    /** Save the current audio cache */
    private void saveIfChanged() {
        // Saves under currentFileName. When no file has been selected yet the name is "" and
        // startSaving does nothing.
        if(isDirty()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /** Helper function to broadcast cache status changes */
    private void broadcastStatusChange(String file, CacheItem.Status status) {
        // Construct intent
        Intent intent = new Intent();
        // The status is sent by its enum name, not as the enum value.
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, file);

        // Broadcast to local listeners
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /** Helper function to announce an item's presence in the current cache */
    private void broadcastAlreadyInCache(String from, String to) {
        // Let listeners know
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Getter for isDirty */
    private boolean isDirty() {
        // Both times come from System.currentTimeMillis. A change in the same millisecond as the
        // save completion counts as clean: a change at 1000 and a save at 1000 give 1000 > 1000,
        // which is false.
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /** Getter for notification builder */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            // setOnlyAlertOnce keeps frequent progress updates from alerting again. setOngoing
            // keeps the notification from being swiped away while work runs.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /** Helper to add a URI to the list of pending downloads */
    private void addPending(String uri) {
        // pendingDownloads is null whenever it is empty, because every removal path nulls it after
        // the last entry. It is recreated here on demand, and every reader must check for null.
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Basic interface functionality
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind receive this instance through LocalBinder and call the public methods
        // directly.
        return new LocalBinder<>(this);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up locals
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create notification channel (if supported)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android 8 (API 26). LOW importance shows the
            // download notification without sound. The other settings keep it off the lock screen,
            // without a badge, lights or vibration.
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create a cache
        if(this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            // Replaces a missing cache or the shared EMPTY placeholder, so the status listener
            // below is attached to a map of this service's own.
            this.currentCache = new AudioCacheMap(getCacheSize(),deleteListener);
        }
        // Without this line, the constructor's cache would never stamp lastChangeTime.
        this.currentCache.statusListener = this.cacheCallback;

        // Register downloader receiver
        if(this.downloaderReceiver == null) {
            // These are local broadcasts, so only senders in the same process reach this receiver.
            // Each action string must match exactly what the helper service sends, or its results
            // are dropped silently.
            IntentFilter filter = new IntentFilter("com.brilaRia.donbigg.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brilaRia.donbigg.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brilaRia.donbigg.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brilaRia.donbigg.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brilaRia.donbigg.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create, save downloader receiver and registerBroadcasts
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        // Register saver receiver
        if(this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilaRia.donbigg.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brilaRia.donbigg.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brilaRia.donbigg.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create, save saver and registerBroadcasts
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starts with no save outstanding.
                this.savingFileName = "";
            }
        }

        // Register loader receiver
        if(this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilaRia.donbigg.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brilaRia.donbigg.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brilaRia.donbigg.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brilaRia.donbigg.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create, save loader and registerBroadcasts
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Starts with no load outstanding.
                this.loadingFileName = "";
            }
        }

        // Register updater receiver
        if(this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilaRia.donbigg.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brilaRia.donbigg.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brilaRia.donbigg.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create, save updater and registerBroadcasts
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before saveIfChanged runs. The SAVED reply from this last save is
     * therefore not received here, and lastSaveTime is not updated.
     */
    @Override
    public void onDestroy() {
        // Unregister downloader receiver
        if(this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        // Unregister saver receiver
        if(this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        // Unregister loader receiver
        if(this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        // Unregister updater receiver
        if(this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Save if dirty
        saveIfChanged();

        // Dump callbacks
        if(this.currentCache != null) {
            // The map may stay reachable through the static registry. Detaching both listeners
            // keeps it from calling into this destroyed service.
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;

        // Pass through
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals(ACTION_START)) {
            // Nothing to do
        } else if(action.equals(ACTION_SAVE_CACHE)) {

            // Export audio cache to file if it's had any changes
            String file
                = intent.getStringExtra(EXTRA_FILENAME);
            // With no name in the intent, the current file is used. If both are empty, startSaving
            // ignores the request.
            if((file == null || file.length() == 0)
                && this.currentFileName != null
                && this.currentFileName.length() > 0)
            {
                file = this.currentFileName;
            }

            // Without EXTRA_ONLY_IF_CHANGED a save is forced even when nothing changed. With it, a
            // clean cache is not written.
            if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isDirty()) {
                saveCache(file);
            }

        } else if(action.equals(ACTION_LOAD_CACHE)) {

            // Incorporate exported audio caches into local cache
            String file
                = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving. loadFile ignores a name that is still null or empty.
            if(file == null || file.length() == 0) {
                if(this.currentFileName != null
                && this.currentFileName.length() > 0) {
                    file = this.currentFileName;
                }
            }
            loadFile(file);
        } else if(action.equals(ACTION_SET_ITEM_STATUS)) {

        } else if(action.equals(ACTION_DOWNLOAD)) {
            String uri
                = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite
                = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay
                = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent intentWhenDownloaded
                = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(uri, overwrite, autoplay, intentWhenDownloaded);

        } else if(action.equals(ACTION_DELETE)) {
            String uri
                = intent.getStringExtra(EXTRA_FROM_URI);
            deleteDownload(uri);
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it while no
        // start request is pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Intent API
    ////////////////////////////////////////////////////////////////////////////

    public static final String ACTION_START = "com.brilaRia.donbigg.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.brilaRia.donbigg.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.brilaRia.donbigg.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DELETE = "com.brilaRia.donbigg.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.brilaRia.donbigg.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SET_ITEM_STATUS = "com.brilaRia.donbigg.AudioCache.action.SET_ITEM";

    public static final String EXTRA_STATUS = "com.brilaRia.donbigg.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.brilaRia.donbigg.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.brilaRia.donbigg.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.brilaRia.donbigg.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.brilaRia.donbigg.extra.FILENAME";
    public static final String EXTRA_FILE = "com.brilaRia.donbigg.extra.FILE";
    public static final String EXTRA_OVERWRITE = "com.brilaRia.donbigg.extra.OVERWRITE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.brilaRia.donbigg.extra.ONLY_IF_CHANGED";

    /**
     * These extras are passed to and from the helper services. Both sides must use the same string
     * values.
     */
    private static final String EXTRA_AUTOPLAY = "com.brilaRia.donbigg.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.brilaRia.donbigg.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.brilaRia.donbigg.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.brilaRia.donbigg.extra.KEY";
    private static final String EXTRA_PATH = "com.brilaRia.donbigg.extra.PATH";
    private static final String EXTRA_MERGE_AND_DELETE = "com.brilaRia.donbigg.extra.MERGE_AND_DELETE";
    private static final String EXTRA_TIMESTAMP = "com.brilaRia.donbigg.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.brilaRia.donbigg.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brilaRia.donbigg.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.brilaRia.donbigg.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.brilaRia.donbigg.extra.TOTAL_BYTES";

    // Broadcast when the cache changes state (started, complete, error, etc)
    public static final String BROADCAST_LOADED = "com.brilaRia.donbigg.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.brilaRia.donbigg.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.brilaRia.donbigg.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.brilaRia.donbigg.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.brilaRia.donbigg.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.brilaRia.donbigg.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.brilaRia.donbigg.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.brilaRia.donbigg.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.brilaRia.donbigg.AudioCache.broadcast.ALREADY_IN_CACHE";

    ////////////////////////////////////////////////////////////////////////////
    // Public interface
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Launches the AudioCacheLoader in a background thread to load the given
     * cache from disk.
     */
    final void loadFile(String file) {
        // Ignores an empty name and a repeat of the load already in progress. The loader answers
        // with LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, and the loader receiver clears
        // loadingFileName.
        if(file == null || file.length() <= 0
            || file.equals(loadingFileName)) {

            // Already loading / nonsensical values given
            return;
        }

        // Get audiocache loader
        Intent intent = new Intent(this, AudioCacheLoader.class);

        // Pass file in the intent
        intent.putExtra(EXTRA_FILENAME, file);

        // Launch loader service
        loadingFileName = file;
        startService(intent);

        // No longer waiting on this file
        if(file.equals(queuedFileName)) {
            // This file is being loaded now, so the saver receiver must not load it again when the
            // current save ends.
            queuedFileName = "";
        }
    }

    /**
     * Broadcasts that a cache was successfully loaded and now acting as
     * current.
     */
    final void broadcastLoaded(String file) {
        // Construct intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);

        // Broadcast to local listeners
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts that a cache load or save was cancelled */
    final void broadcastCancelled(String file) {
        // Construct intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);

        // Broadcast to local listeners
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts an error that wasn't relevant to a file download. */
    final void broadcastError() {
        // Construct intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty EXTRA_FILE marks an error that is not tied to a particular download.
        intent.putExtra(EXTRA_FILE, "");

        // Broadcast to local listeners
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Launches the AudioCacheSaver in a background thread to save the current
     * cache to disk.
     */
    private void saveCache(String file) {
        startSaving(file, this.currentCache);
    }

    /**
     * Has the given audio cache file loaded to be merged into the current
     * audio cache and deleted.  Does nothing if the file is known to be
     * missing or is the current file.
     */
    public final void mergeAndDelete(String file) {
        // file must be non-null. Files flagged by markNotFound are skipped, and so is the current
        // file, which would otherwise be merged into itself. The result is handled by the merge
        // branch of AudioCacheLoaderReceiver.
        if(file.length() > 0) {
            boolean fileNotFound = false;
            if(file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREF_PREFS, MODE_PRIVATE);
                if(prefs != null) {
                    fileNotFound = prefs.getBoolean("notfound_"+file, false);
                }
            }
            if(!fileNotFound && !file.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, file);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /** Selects a new file, saving the cache of the old one */
    public final void selectFile(String file) {
        // file must be non-null. An empty name is ignored.
        if(file.length() > 0) {
            if(this.currentCache != null) {
                // Selecting the file already current does nothing, so unsaved changes stay in
                // memory.
                if(file.equals(currentFileName)) {
                    // Switching to the same file, do nothing
                    return;
                } else if(this.currentFileName == null
                    || this.currentFileName.length() <= 0)
                {
                    // No file yet, keep the current cache's data
                    switchCache(file, true);
                    // On the first selection the in-memory entries are kept and merged into the
                    // selected file's cache.
                    return;
                }

                // Save the cache of the old file
                registerCache(this.currentFileName, this.currentCache);
                // The old cache is registered under its own name and saved. switchCache then runs
                // without merging, so the old entries stay with the old file.
                saveCache(this.currentFileName);
            }
            // With no current cache there is nothing to save, so the switch happens directly.
            switchCache(file, false);
        }
    }

    // FileDownloader receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each result carries the name of the cache file that was current when the download was
         * requested. A result applies to the current cache when that name matches or when the URI
         * is already in the current cache. DOWNLOADED results for any other cache file also go to
         * AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Filter activity for the current cache only
            boolean forCurrentFile = false;
            String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if(file != null && file.equals(AudioCacheService.this.currentFileName)) {
                forCurrentFile = true;
            }

            // Report filtered notification on all statuses
            if("com.brilaRia.donbigg.FileDownloader.broadcast.DOWNLOADING".equals(action)
            ) {
                // Get the URI
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // The URI is marked pending here as well, so a later DOWNLOADED, CANCELLED or
                // ERROR ends a foreground operation for it. Adding it again has no effect because
                // pendingDownloads is a set.
                if(fromUri != null && fromUri.length() > 0
                    && (forCurrentFile || AudioCacheService.this.currentCache.contains(fromUri))
                ) {
                    // Get the target file
                    String toPath
                        = intent.getStringExtra(EXTRA_TO_PATH);

                    // Allow awareness of download status at low level
                    AudioCacheService.this.currentCache.setStatus(fromUri,CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);

                    // Let listeners know
                    Intent outIntent = new Intent();
                    outIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    outIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(outIntent);
                }
            }

            // Propagate any downloaded files
            if("com.brilaRia.donbigg.FileDownloader.broadcast.DOWNLOADED".equals(action)
            ) {
                // Get the URI
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if(forCurrentFile || AudioCacheService.this.currentCache.contains(fromUri)) {
                        // Get the target file
                        String toPath
                            = intent.getStringExtra(EXTRA_TO_PATH);

                        // Allow awareness of download status at low level
                        AudioCacheService.this.currentCache.setDownloaded(fromUri,true);
                        AudioCacheService.this.currentCache.setStatus(fromUri,CacheItem.Status.DOWNLOADED);

                        // Autoplay
                        if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            // The autoplay intent arrives in the downloader's extras. A
                            // PendingIntent that was cancelled in the meantime is ignored.
                            PendingIntent result = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if(result != null) {
                                try {
                                    // Send download intent
                                    result.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Removing from pending list
                        boolean foreground
                            = (forCurrentFile || isPending(fromUri));
                        // foreground is read just above, before this removal. Read after it,
                        // isPending would always be false for this URI.
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // Let dependents know
                        broadcastDownloaded(fromUri, toPath);

                        // Remove foreground
                        if(foreground) {
                            activeCount--;
                            if(activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                // Any dirty state is saved before foreground ends.
                                stopForeground(true);
                            }
                        }
                    }

                    // Launch an audiocache updater to mark the item downloaded
                    // in the cache the download belongs to
                    if(!forCurrentFile) {
                        // Cache file name
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // This also runs when the URI was found in the current cache. A download
                        // requested for another cache file then updates both the current cache and
                        // its own file. All three values must be non-empty.
                        if (file != null && file.length() > 0
                            && fromUri != null && fromUri.length() > 0
                            && toPath != null && toPath.length() > 0) {
                            // Get the audio cache updater
                            Intent outIntent = new Intent(
                                "com.brilaRia.donbigg.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every downloader extra carries EXTRA_AUTOPLAY and
                                // EXTRA_AUTOPLAY_INTENT to the updater. The explicit extras below
                                // then overwrite the copied file, key and path values.
                                outIntent.putExtras(intent.getExtras());
                            }

                            // Pass file & output in the intent
                            outIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, file);
                            outIntent.putExtra(EXTRA_KEY, fromUri);
                            outIntent.putExtra(EXTRA_PATH, toPath);

                            // Launch updater as a foreground operation
                            ContextCompat.startForegroundService(AudioCacheService.this, outIntent);
                        }
                    }
                }
            }

            // Show current audio cache item download progress
            if("com.brilaRia.donbigg.FileDownloader.broadcast.PROGRESS".equals(action)
            ) {
                // Get the URI
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0
                    && (forCurrentFile || AudioCacheService.this.currentCache.contains(fromUri))
                ) {
                    // Both values default to 0 and are cast to int for setProgress.
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES,0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES,0);

                    // Trim to file name
                    String fileStr = "";
                    String filePath
                        = intent.getStringExtra(EXTRA_TO_PATH);
                    if(filePath != null) {
                        // The file name is everything after the last separator. A backslash is
                        // looked for only when there is no slash. For example,
                        // "/data/cache/abc.mp3" gives "abc.mp3", and a path with no separator is
                        // shown whole.
                        int slashIni = filePath.lastIndexOf('/');
                        if(slashIni < 0) {
                            slashIni = filePath.lastIndexOf('\\');
                        }
                        if(slashIni >= 0) {
                            ++slashIni;
                            fileStr = filePath.substring(slashIni);
                        } else {
                            fileStr = filePath;
                        }
                    }

                    // Show in notification
                    Notification notification
                        = getNotificationBuilder()
                        .setContentText(fileStr)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                    // This uses the same id as the foreground notification, so progress replaces
                    // that notification's content instead of adding a second one.
                    AudioCacheService.this.notificationManager
                        .notify(R.id.audio_download_notification, notification);
                }
            }

            // Mark cancelled downloads and drop them from the pending list
            if("com.brilaRia.donbigg.FileDownloader.broadcast.CANCELLED".equals(action)
            ) {
                // Get the URI
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A pending download of a cache file no longer current still ends its foreground
                // operation, but leaves the current cache's items alone
                if(fromUri != null && fromUri.length() > 0
                    && (forCurrentFile || AudioCacheService.this.currentCache.contains(fromUri)
                        || AudioCacheService.this.isPending(fromUri))
                ) {
                    // Allow awareness of download status at low level
                    if(forCurrentFile || AudioCacheService.this.currentCache.contains(fromUri)) {
                        AudioCacheService.this.currentCache.setStatus(fromUri,CacheItem.Status.CANCELLED);
                    }

                    // A cancellation counts against activeCount only when this service was
                    // tracking the download: it belongs to the current file's cache or is pending.
                    if(forCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        // Time for me to go
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if(activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.brilaRia.donbigg.FileDownloader.broadcast.ERROR".equals(action)
            ) {
                // Get the URI
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0
                    && (forCurrentFile || AudioCacheService.this.currentCache.contains(fromUri)
                        || AudioCacheService.this.isPending(fromUri))
                ) {
                    // Allow awareness of download status at low level
                    if(forCurrentFile || AudioCacheService.this.currentCache.contains(fromUri)) {
                        AudioCacheService.this.currentCache.setStatus(fromUri,CacheItem.Status.ERROR);
                    }

                    // Pass on any error message from the downloader
                    String errorMessage
                        = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // The downloader's own message is forwarded when there is one. Without it,
                    // broadcastError sends an empty EXTRA_FILE.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        // Generic error reported as cache error
                        Intent outIntent = new Intent();
                        outIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
                        localBroadcastManager.sendBroadcast(outIntent);
                    } else {
                        broadcastError();
                    }

                    // Remove foreground only if being processed here
                    if(forCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if(activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the URI is already pending (without a second foreground count), when it is
     * cached and its file exists, or when a download was started. Returns false when there is no
     * cache, the URI is empty, or storage is not writable. The foreground notification is shown
     * only for a download that is started, which a later result ends.
     */
    public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Already going?
        if(isPending(from)) {
            return true;
        }

        // Get path to local cache, our audio cache & request
        if(currentCache == null
            || from == null || from.length() <= 0) {
            return false;
        }

        // Skip the download if the file is already cached
        if(!overwrite && currentCache.isCached(from)) {
            // With overwrite set, a cached item is downloaded again.
            String to = currentCache.getPath(from);

            // If the file already exists we can skip the download
            File file = new File(to);
            // The cached flag alone is not enough. If the recorded file is gone, the item is
            // downloaded again.
            if(file.exists()) {
                // Allow awareness of download status at low level
                currentCache.setStatus(from,CacheItem.Status.READY);
                broadcastAlreadyInCache(from, to);
                return true;
            }
        }

        if(StorageHelper.isWritable()) {
            // Add to audio_cache so that we can track it
            currentCache.setStatus(from, CacheItem.Status.QUEUED);

            // Create path to the dir, ensuring we'll be able to send
            // the file there
            File outDir = new File(currentCache.getDirectory());
            outDir.mkdirs();
            // The name from makeFileName is stored in the map first, so getPath below resolves it
            // to the full target path.
            String tempPath = currentCache.makeFileName(from);
            currentCache.setFileName(from, tempPath);

            // Get the downloader
            Intent intent = new Intent(this, FileDownloader.class);

            // Pass file & output in the intent
            intent.putExtra(EXTRA_FROM_URI, from);
            intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(from));

            // Accept audio only
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            // The cache file name and timestamp below let the downloader receiver match the result
            // to its cache, even after another file has been selected.
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);

            // Name of cache to which this download belongs
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

            // Time of the request
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

            // If the client set something to send on successful download,
            // then pass it to the downloader too
            if(autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }

            // Ensure we get the audio download we're looking for
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptable = new ArrayList<>();
            // An HTML response, such as an error page served in place of audio, is refused rather
            // than saved as the file.
            unacceptable.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

            // Launch foreground operation
            showForeground(getNotificationBuilder().setContentText("").build());

            // Launch background service
            startService(intent);

            // Keep track of the pending download
            addPending(from);
            // Tracking starts only after the downloader has been launched. An unwritable storage
            // path returns false without adding the URI.
            return true;
        }

        return false;
    }

    /** Broadcasts that a download finished. */
    final void broadcastDownloaded(String from, String to) {
        // Construct intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);

        // Broadcast to local listeners
        this.localBroadcastManager.sendBroadcast(intent);
    }

    // AudioCacheUpdate receiver
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
         /**
          * Reports on AudioCacheUpdater runs, which record downloads in cache files other than the
          * current one. Only pending URIs count against activeCount. A non-pending SAVED still
          * broadcasts DOWNLOADED.
          */
         @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.brilaRia.donbigg.AudioCacheUpdater.broadcast.SAVED".equals(action)
            ) {
                // Get the URI
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if(fromUri != null && fromUri.length() > 0) {
                    // Get the target file
                    String target
                        = intent.getStringExtra(EXTRA_PATH);

                    // Autoplay
                    if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent result = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(result != null) {
                            try {
                                // Send download intent
                                result.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Allow awareness of download status
                    if(isPending(fromUri)) {
                        // Removing from pending list
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // Let dependents know
                        broadcastDownloaded(fromUri, target);

                        // Time for me to go
                        activeCount--;
                        if(activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Notify downloaded
                        broadcastDownloaded(fromUri, target);
                    }
                }
            } else if("com.brilaRia.donbigg.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
            ) {
                // Get the URI
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                // CANCELLED for a URI that is not pending is ignored.
                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // Removing from pending list
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    // Time for me to go
                    activeCount--;
                    if(activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.brilaRia.donbigg.AudioCacheUpdater.broadcast.ERROR".equals(action)
            ) {
                // Get the URI
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                // ERROR for a URI that is not pending is ignored, and no error is broadcast.
                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // Removing from pending list
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    // Time for me to go
                    activeCount--;
                    if(activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public final boolean download(String from) {
        return startDownload(from, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader answers with its CANCELLED
     * broadcast, which updates the status and activeCount.
     */
    public final void cancelDownload(String from) {
        // Get the URI
        if(currentCache != null) {
            if (from != null && from.length() > 0) {
                CacheItem.Status status
                    = currentCache.getStatus(from);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    // Create intent to lower level service
                    Intent outIntent = new Intent(
                        "com.brilaRia.donbigg.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                    outIntent.putExtra(EXTRA_FROM_URI, from);
                    outIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    // The current file name lets the downloader receiver's filter match the
                    // CANCELLED result.
                    outIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    startService(outIntent);
                }
            }
        }
    }

    /** Broadcasts that a downloaded file was deleted. */
    final void broadcastDeleted(String from, String to) {
        // Construct intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);

        // Broadcast to local listeners
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts an error message that wasn't relevant to a file load. */
    final void broadcastErrorMessage(String file, String msg) {
        // Construct intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        intent.putExtra(EXTRA_FILE, file);

        // Broadcast to local listeners
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /** Deletes the downloaded file of the given URI, if it has one */
    public final boolean deleteDownload(final String from) {
        // Get the URI
        if(this.currentCache != null && from != null && from.length() > 0
            && StorageHelper.isWritable() && this.currentCache.isCached(from)) {
            // Get the target file
            final String path
                = this.currentCache.getPath(from);
            // Returns true whenever the item is cached and storage is writable, even if the path
            // is empty or the file is missing. The deletion itself runs asynchronously and is
            // reported later through broadcastDeleted or broadcastErrorMessage.
            if(path != null && path.length() > 0) {

                // If the file exists then delete it
                File file = new File(path);
                // A missing file only has its flags reset below, and no DELETED broadcast is sent.
                if(file.exists()) {
                    // The item's flags are reset in the cache it belongs to, even if the service
                    // is destroyed or another file is selected before the task completes
                    final AudioCacheMap cache = this.currentCache;
                    // Delete files in background
                    FileDeleteTask async = new FileDeleteTask(
                        new FileDeleteTask.Callback()
                        {
                            @Override
                            public final void onComplete(boolean result) {
                                if(result) {
                                    cache.setDownloaded(from, false);
                                    cache.setStatus(from, CacheItem.Status.READY);
                                    broadcastDeleted(from, path);
                                } else {
                                    // Notify of failure to delete
                                    broadcastErrorMessage(from,
                                        getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                    async.execute(new String[]{path});
                } else {
                    // File didn't exist but it wasn't marked as missing
                    currentCache.setDownloaded(from, false);
                    currentCache.setStatus(from, CacheItem.Status.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no cache.
     */
    public final CacheItem getItem(String key) {
        if(this.currentCache != null) {
            return this.currentCache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String key) {
        if(this.currentCache != null) {
            return this.currentCache.contains(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(String key) {
        if(this.currentCache != null) {
            return this.currentCache.isCached(key);
        } else {
            return false;
        }
    }

    /**
     * Returns "" rather than null when there is no cache.
     */
    public final String getPath(String key) {
        if(this.currentCache != null) {
            return this.currentCache.getPath(key);
        } else {
            return "";
        }
    }

    public final String getTempPath(String key) {
        if(this.currentCache != null) {
            return this.currentCache.getTempPath(key);
        } else {
            return "";
        }
    }

    public final String getCachePath() {
        if(this.currentCache != null) {
            return this.currentCache.getDirectory();
        } else {
            return "";
        }
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if(this.currentCache != null) {
            this.currentCache.setDownloaded(key,downloaded);
        }
    }

    public final void setItemSize(String key, int size) {
        if(this.currentCache != null) {
            this.currentCache.setSize(key,size);
        }
    }

    public final void setItemStatusAt(String key, int statusId, CacheItem.Status status) {
        if(this.currentCache != null) {
            this.currentCache.setStatusAt(key,statusId,status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if(this.currentCache != null) {
            this.currentCache.setStatus(key,status);
        }
    }

    /**
     * Works even while pendingDownloads is null, and is false for a null key.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    // AudioCacheLoader receiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A merge load is handled whenever it is not the current file. A normal load is
            // handled only for the current file. LOADED for any other file without the merge flag
            // is ignored.
            if("com.brilaRia.donbigg.AudioCacheLoader.broadcast.LOADED".equals(action)
            ) {
                // Filter activity for the current cache only
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if(file != null && file.length() > 0) {
                    boolean mergeAndDelete
                        = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if(mergeAndDelete) {
                        // Swap in the cache to incorporate then remove the
                        // audiocache file
                        if (file != null && file.length() > 0
                            && !file.equals(AudioCacheService.this.currentFileName)) {

                            // Grab the locally registered cache
                            AudioCacheMap map = getCache(file);
                            // Proceeds only if a map is registered under the merged file's name.
                            // Otherwise nothing happens, not even the LOADED broadcast.
                            if(map != null) {

                                // Assign to current cache for merge operation
                                if(map != null) {
                                    // Assign ourselves to act as cache/caller
                                    map.deleteListener
                                        = AudioCacheService.this.deleteListener;
                                    map.statusListener = AudioCacheService.this.cacheCallback;

                                    // Incorporate local data if that's not all
                                    // we grabbed
                                    if (map != AudioCacheService.this.currentCache
                                        && AudioCacheService.this.currentCache != null) {
                                        // The current entries go into the loaded map, and that map
                                        // then becomes current, so it holds both sets of entries.
                                        map.merge(AudioCacheService.this.currentCache);
                                    }

                                    // Swap
                                    AudioCacheService.this.currentCache = map;

                                    // Requests for this cache should return this object
                                    registerCache(AudioCacheService.this.currentFileName,
                                        AudioCacheService.this.currentCache);
                                }

                                // Get the file path
                                File dbFile = getFileStreamPath(file);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final String dbPath = dbFile.getAbsolutePath();

                                // Remove it
                                if (dbFile.exists()) {
                                    FileDeleteTask async = new FileDeleteTask(
                                        new FileDeleteTask.Callback() {
                                            @Override
                                            public final void onComplete(boolean result) {
                                                // Don't care if we failed to delete it
                                            }
                                        });
                                    // A failed deletion is ignored. markNotFound below still keeps
                                    // this file from being merged again.
                                    async.execute(new String[]{dbPath});
                                }

                                // Act as if we always didn't want it
                                markNotFound(AudioCacheService.this, file);

                                // Remove from cache registry
                                if (file != null && file.length() > 0
                                    && cacheRegistry != null) {
                                    // Only the merged file's name is dropped. The same map stays
                                    // registered under currentFileName.
                                    cacheRegistry.remove(file);
                                }

                                // Dirty
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                                // Notify any listeners that we're done
                                broadcastLoaded(file);

                            }
                        }
                    } else if(file.equals(AudioCacheService.this.currentFileName)) {
                        // Adopts the map registered under this file and merges the in-memory
                        // entries of the outgoing cache into it.
                        switchCache(file, true);

                        // We might have last been waiting on a file HERE
                        if(file.equals(AudioCacheService.this.queuedFileName)) {
                            AudioCacheService.this.queuedFileName = "";
                        }

                        // Dirty
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        // Notify any listeners that we're done
                        broadcastLoaded(file);

                        // Done loading
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if("com.brilaRia.donbigg.AudioCacheLoader.broadcast.CANCELLED".equals(action)
            ) {
                // Filter activity for the last cache we attempted to load
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // A cancellation for any load other than the one outstanding is ignored.
                if(file != null && file.equals(AudioCacheService.this.loadingFileName)) {
                    // Notify load cancelled
                    broadcastCancelled(file);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if("com.brilaRia.donbigg.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                // Save a flag that we don't have this cache
                String file = intent.getStringExtra(EXTRA_FILENAME);

                // If we're not looking for this as part of a merge operation,
                // then notify we couldn't find the cache
                boolean mergeAndDelete
                    = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing merge source is only flagged, so mergeAndDelete skips it next time. It
                // is not reported as an error.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else if(file != null && file.equals(AudioCacheService.this.loadingFileName)) {
                    broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if("com.brilaRia.donbigg.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Notify we're in an error state
                String file = intent.getStringExtra(EXTRA_FILENAME);

                // If we're not looking for this as part of a merge operation,
                // then notify we couldn't load the cache
                boolean mergeAndDelete
                    = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors while loading a merge source are dropped. loadingFileName is left as it
                // is.
                if(!mergeAndDelete) {
                    if(file != null && file.equals(AudioCacheService.this.loadingFileName)) {
                        broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    // AudioCacheSaver receiver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.brilaRia.donbigg.AudioCacheSaver.broadcast.SAVED".equals(action)
            ) {
                // Filter activity for the last cache we attempted to save
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Results for any save other than the one outstanding are ignored. Only a matching
                // SAVED updates lastSaveTime, which makes the cache clean again.
                if(file != null && file.equals(AudioCacheService.this.savingFileName)) {
                    // Notify our listeners that we have been saved!
                    AudioCacheService.this.lastSaveTime
                        = System.currentTimeMillis();

                    Intent outIntent = new Intent();
                    outIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
                    localBroadcastManager.sendBroadcast(outIntent);

                    // Done saving
                    AudioCacheService.this.savingFileName = "";

                    // Load any file queued while saving
                    if(AudioCacheService.this.queuedFileName != null
                        && AudioCacheService.this.queuedFileName.length() > 0) {
                        // A queued load starts only after the save outstanding at the time has
                        // ended, whether it succeeded, was cancelled or failed.
                        loadFile(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if("com.brilaRia.donbigg.AudioCacheSaver.broadcast.CANCELLED".equals(action)
            ) {
                // Filter activity for the last cache we attempted to save
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if(file != null && file.equals(AudioCacheService.this.savingFileName)) {
                    // Notify cancelled
                    broadcastCancelled(file);
                    AudioCacheService.this.savingFileName = "";

                    // Load any file queued while saving
                    if(AudioCacheService.this.queuedFileName != null
                        && AudioCacheService.this.queuedFileName.length() > 0) {
                        loadFile(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if("com.brilaRia.donbigg.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Notify we're in an error state
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if(file != null && file.equals(AudioCacheService.this.savingFileName)) {
                    // Notify of error state
                    broadcastError();
                    AudioCacheService.this.savingFileName = "";

                    // Load any file queued while saving
                    if(AudioCacheService.this.queuedFileName != null
                        && AudioCacheService.this.queuedFileName.length() > 0) {
                        loadFile(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }
}
