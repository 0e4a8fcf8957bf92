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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1602875636_82ba083189_PlaylistManager extends IntentService {
	/**
	 * An {@link android.content.Intent} action string specifying that
	 * a playlist should be loaded.
	 */
	private static final String ACTION_LOAD = "com.example.audioplayer.Audioplayer_1602875636_82ba083189.PlaylistManager.action.LOAD";

	/**
	 * An {@link android.content.Intent} action string specifying that
	 * a playlist should be saved.
	 */
	private static final String ACTION_SAVE = "com.example.audioplayer.Audioplayer_1602875636_82ba083189.PlaylistManager.action.SAVE";

	/**
	 * An {@link android.content.Intent} action string specifying that
	 * the current playlist should be expanded.
	 */
	private static final String ACTION_EXPAND = "com.example.audioplayer.Audioplayer_1602875636_82ba083189.PlaylistManager.action.EXPAND";

	/**
	 * An {@link android.content.Intent} action string specifying that
	 * any load, save, or expand that is currently running should be cancelled.
	 */
	private static final String ACTION_CANCEL = "com.example.audioplayer.Audioplayer_1602875636_82ba083189.PlaylistManager.action.CANCEL";

	/**
	 * An {@link android.content.Intent} extra string specifying the
	 * filename of the playlist to load or save.
	 */
	private static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";

	/**
	 * An {@link android.content.Intent} extra string specifying the
	 * current playlist's ID.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * An {@link android.content.Intent} extra string specifying the
	 * status of the playlist manager.
	 */
	private static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";

	/**
	 * An {@link android.content.Intent} extra string specifying the
	 * age in milliseconds after which the playlist should be considered
	 * stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * An {@link android.content.Intent} extra string specifying the
	 * resource ID for the String Array of audio item filenames.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * An {@link android.content.Intent} extra string specifying the
	 * resource ID for the String Array of audio item titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * An {@link android.content.Intent} extra string specifying the
	 * resource ID for the String Array of audio item descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * An {@link android.content.Intent} extra string specifying the
	 * resource ID for the String Array of audio item track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * An {@link android.content.Intent} extra string specifying whether
	 * the expanded playlist should be saved after expansion is completed.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * An {@link android.content.Intent} broadcast string specifying that
	 * a playlist was successfully saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.example.audioplayer.Audioplayer_1602875636_82ba083189.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * An {@link android.content.Intent} broadcast string specifying that
	 * a load, save, or expand failed or was cancelled.
	 */
	public static final String BROADCAST_PLAYLIST_ERROR = "com.example.audioplayer.Audioplayer_1602875636_82ba083189.PlaylistManager.broadcast.ERROR";

	/**
	 * An {@link android.content.Intent} broadcast string specifying that
	 * a playlist was successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.example.audioplayer.Audioplayer_1602875636_82ba083189.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * An {@link android.content.Intent} broadcast string specifying that
	 * a playlist was not able to be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audioplayer.Audioplayer_1602875636_82ba083189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * An {@link android.content.Intent} broadcast string specifying that
	 * a playlist was successfully expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.audioplayer.Audioplayer_1602875636_82ba083189.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Key to access shared preferences with */
	private static final String SHARED_PREF_KEY = "com.example.audioplayer.Audioplayer_1602875636_82ba083189.PlaylistManager";
	/** Key to access status shared preference entry with */
	private static final String SHARED_PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	private volatile boolean mCancelled;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Static, so the playlist is shared by every instance of the service and outlives any one of
	 * them within the process.
	 */
	private static Playlist sCurrentPlaylist;


	public Audioplayer_1602875636_82ba083189_PlaylistManager() {
		// The IntentService uses this name for its worker thread.
		super("Audioplayer_1602875636_82ba083189_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * regardless of its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// A max age of 0 turns off the stale check in loadPlaylist, so the file is loaded whatever
		// its timestamp. If the extra is missing, the default is one day.
		Intent intent = new Intent(Audioplayer_1602875636_82ba083189_PlaylistManager.ACTION_LOAD, null, context,
				Audioplayer_1602875636_82ba083189_PlaylistManager.class);
		intent.putExtra(Audioplayer_1602875636_82ba083189_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		intent.putExtra(Audioplayer_1602875636_82ba083189_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. The
	 * caller sets sCurrentPlaylist; this method only sets the status and notifies AudioService.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeInMilliseconds) {
		Playlist playlist = null;

		// The loader is kept in a field so the main thread can mark it CANCELLED while
		// readFromFile runs.
		mPlaylistLoader = new Playlist.PlaylistLoader();
		if (mPlaylistLoader != null) {
			try {
				// The time is taken before reading, so the time spent reading is not counted in
				// the playlist's age.
				long now = System.currentTimeMillis();
				mPlaylistLoader.load(this, playlistFilename);
				// A failed read is an error. When the loader was cancelled, no status is set here,
				// so it stays LOADING as the caller set it.
				if (mPlaylistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!(mPlaylistLoader.isCancelled() || mPlaylistLoader.isFailed())) {

					// If the playlist is stale, return null
					long deltaMillisec =
						now -	// Now
							mPlaylistLoader.timestamp;	// - Timestamp
					// A timestamp in the future also counts as stale. For example, with a max age
					// of 86400000 and a file written two days ago, the delta is 172800000, which
					// is greater, so the result is STALE and null.
					if (maxAgeInMilliseconds > 0L &&
						(deltaMillisec < 0L ||
							deltaMillisec > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = mPlaylistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * The status is read back from shared preferences, so it shows the last setStatus from any
	 * instance. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
			if ((prefs != null) && (prefs.contains(SHARED_PREF_STATUS))) {
				status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}

		return status;
	}

	public static String getActionPrefix() {
			return "com.example.audioplayer.Audioplayer_1602875636_82ba083189.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sCurrentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() { return sCurrentPlaylist; }

	static boolean isExpanding(ContextWrapper contextWrapper) { return getStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

	static boolean isLoading(ContextWrapper contextWrapper) {
			
			PlaylistStatus status = getStatus(contextWrapper);
			// EXPANDING counts as loading and also as saving, so during expansion isLoading and
			// isSaving both return true.
			return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		}

	static boolean isSaving(ContextWrapper contextWrapper) { 
			
			PlaylistStatus status = getStatus(contextWrapper);
			return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		}

	@Override
	public void onCreate() {
		super.onCreate();

		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Terminate the loader or expander if it's running
		if (mStatus != PlaylistStatus.SAVING && mPlaylistLoader != null &&
					(mPlaylistLoader.isLoading() || mPlaylistLoader.isSaving())) {
			mPlaylistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (mPlaylistExpander != null &&
			    (mPlaylistExpander.isRunning() || mPlaylistExpander.isPending())) {
			mPlaylistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents here one at a time on its worker thread, so a LOAD, an
		// EXPAND and a SAVE never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				// A null or empty filename goes straight to ERROR_LOADING and an error broadcast.
				if ((filename != null) && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
						// A cancel may arrive through the flag, the loader or the expander; any
						// one of them turns the result into CANCELLED_LOADING.
						if (!mCancelled && (mPlaylistLoader == null || !mPlaylistLoader.isCancelled()) &&
								(mPlaylistExpander == null || !mPlaylistExpander.isCancelled())) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								sCurrentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								mBroadcastManager.sendBroadcast(broadcastIntent);
							} else {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										BROADCAST_PLAYLIST_NOT_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The status tells receivers why nothing was loaded, for example
								// STALE or NOT_FOUND.
								broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								mBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist = sCurrentPlaylist;
				if (currentPlaylist != null) {
					String id = currentPlaylist.id;
					boolean saveAfterExpanding = false;
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// For a null filename the flag is still read, but savePlaylist then rejects
					// the null name with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) ?
							       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
								       false;

					Playlist playlist = null;
					if (!mCancelled) {
						Resources resources = this.getResources();
						if (resources != null) {
							mPlaylistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.name);
							if (mPlaylistExpander != null) {
								String[] filesRes = resources.getStringArray(filesResId);
								String[] titlesRes = resources.getStringArray(titlesResId);
								String[] descriptionsRes = resources.getStringArray(descriptionsResId);
                                String[] trackTypesRes = resources.getStringArray(trackTypesResId);

								// The track list is assigned by reference, so the expander starts
								// from the current playlist's own tracks.
								mPlaylistExpander.location = currentPlaylist.location;
								mPlaylistExpander.tracks = currentPlaylist.tracks;
								playlist = mPlaylistExpander.expand(filesRes, titlesRes, descriptionsRes, trackTypesRes).build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}

					// Cancellation is checked after build, so a cancel that lands during addTracks
					// still ends in CANCELLED_EXPANDING rather than EXPANDED.
					if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							sCurrentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							mBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// receivers get EXPANDED before SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves the shared static playlist; if none has been loaded or expanded yet,
				// the result is ERROR_SAVING.
				savePlaylist(sCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast without writing anything.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
			if (mPlaylistLoader != null) {
				try {
					mPlaylistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The in-memory and persisted copies are updated together, so mStatus and getStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
			mStatus = status;
			putStatus(SHARED_PREF_STATUS, status);
		}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putString(key, status.name());
					// commit writes synchronously, so getStatus called right after this sees the
					// new value. This is on the worker thread, so the blocking write does not hold
					// up the UI.
					prefsEditor.commit();
				}
			}
	}

	/**
	 * The status is always included; the filename and playlist ID are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent is delivered, whereas
			// onHandleIntent would wait behind the job it is meant to cancel.
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (mPlaylistLoader != null) {
					mPlaylistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (mPlaylistExpander != null) {
					mPlaylistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
