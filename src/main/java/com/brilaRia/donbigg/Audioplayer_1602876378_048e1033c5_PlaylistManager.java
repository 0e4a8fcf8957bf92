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
 * Loads, expands and saves playlists on a worker thread.
 * This service broadcasts when the playlist is done loading, expanding or saving.
 */
public class Audioplayer_1602876378_048e1033c5_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names are built from this prefix, while extra keys use their own
	 * literal namespace, so senders and receivers must match each string exactly.
	 */
	private static final String PREFIX = "com.brilaRia.donbigg.Audioplayer_1602876378_048e1033c5.PlaylistManager.";

	/**
	 * An intent can be launched with this action to load a playlist.
	 * This service broadcasts when the load is done.
	 *
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_MAX_AGE_MILLISECS
	 */
	protected static final String ACTION_LOAD    = PREFIX + "action.LOAD";

	/**
	 * An intent can be launched with this action to expand the current playlist.
	 * This service broadcasts when the expand is done.
	 *
	 * @see #EXTRA_FILES_RES_ID
	 * @see #EXTRA_TITLES_RES_ID
	 * @see #EXTRA_DESCRIPTIONS_RES_ID
	 * @see #EXTRA_TRACK_TYPES_RES_ID
	 * @see #EXTRA_SAVE_AFTER_EXPANDING
	 */
	protected static final String ACTION_EXPAND    = PREFIX + "action.EXPAND";

	/**
	 * An intent can be launched with this action to save the current playlist.
	 * This service broadcasts when the save is done.
	 *
	 * @see #EXTRA_FILENAME
	 */
	protected static final String ACTION_SAVE    = PREFIX + "action.SAVE";

	/** An intent can be launched with this action to cancel any load or expand currently in progress. */
	protected static final String ACTION_CANCEL  = PREFIX + "action.CANCEL";

	/** A broadcast is sent when a {@link #ACTION_SAVE} intent is serviced,
	 *  and contains the filename. */
	public  static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	/** A broadcast is sent when a {@link #ACTION_LOAD} intent is serviced,
	 *  and contains the filename and the playlist id. */
	public  static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

	/** A broadcast is sent when a {@link #ACTION_LOAD} intent could not be serviced. */
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/** A broadcast is sent when a {@link #ACTION_EXPAND} intent is serviced,
	 *  and contains the id of the expanded playlist. */
	public  static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/** A broadcast is sent when loading, expanding or saving failed or was cancelled. */
	public  static final String BROADCAST_ACTION_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * The name of a file to load or save. It is included in the broadcasted intents.
	 */
	public  static final String EXTRA_FILENAME         = "com.brilaRia.donbigg.PlaylistManager.extra.FILENAME";

	/** An {@link #ACTION_EXPAND} intent must be passed a resource id for a
	 *  string-array resource of track URIs. */
	public  static final String EXTRA_FILES_RES_ID = "com.brilaRia.donbigg.PlaylistManager.extra.FILES_RES_ID";
	/** An {@link #ACTION_EXPAND} intent must be passed a string-array parallel to
	 *  {@link #EXTRA_FILES_RES_ID}, with track titles. */
	public  static final String EXTRA_TITLES_RES_ID = "com.brilaRia.donbigg.PlaylistManager.extra.TITLES_RES_ID";
	/** An {@link #ACTION_EXPAND} intent can be passed a string-array, parallel to
	 *  {@link #EXTRA_FILES_RES_ID}, with track description. */
	public  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brilaRia.donbigg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** An {@link #ACTION_EXPAND} intent can be passed a resource id for a
	 *  string-array of track types,
	 *   parallel to {@link #EXTRA_FILES_RES_ID}. */
	public  static final String EXTRA_TRACK_TYPES_RES_ID = "com.brilaRia.donbigg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** An {@link #ACTION_EXPAND} intent can be passed a boolean flag. If true,
	 *  the resulting playlist after expansion will be saved to a file specified by the
	 *  passed filename extra. If the filename extra is empty, the playlist doesn't get saved.
	 */
	public  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brilaRia.donbigg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Carries the playlist id in loaded and expanded broadcasts, and in error broadcasts when one
	 * is known.
	 */
	public  static final String EXTRA_PLAYLIST_ID = "com.brilaRia.donbigg.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds the name of the status at the time of failure, so setStatus must run before the
	 * broadcast is built.
	 */
	public  static final String EXTRA_STATUS = "com.brilaRia.donbigg.PlaylistManager.extra.STATUS";
	/**
	 * A value of zero or less turns off the age check. If the extra is missing, a load uses a
	 * default of one day.
	 */
	public  static final String EXTRA_MAX_AGE_MILLISECS = "com.brilaRia.donbigg.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// ================================================================================
	//                                 INSTANCE VARIABLES
	// ================================================================================
	static private Playlist lastPlaylist;

	/**
	 * These fields are volatile because onStartCommand reads them on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	volatile private Playlist.PlaylistLoader playlistLoader;
	volatile private Playlist.PlaylistExpander playlistExpander;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by ACTION_CANCEL and never cleared by this class.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	// ================================================================================
	//                                      METHODS
	// ================================================================================

	/*
	 * CONSTRUCTORS
	 */

	public Audioplayer_1602876378_048e1033c5_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1602876378_048e1033c5_PlaylistManager.class.getSimpleName());
	}

	/*
	 * INTENT CREATION
	 */

	/**
	 * Creates intent to load a new playlist.
	 * @param context   Context to create intent from
	 * @param filename  Name of file to load playlist from
	 * @return Intent which load playlist action
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audioplayer_1602876378_048e1033c5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness check, so the file is loaded whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * SERVICE OPERATIONS
	 */

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// A new loader is assigned for each load, so a cancel or onDestroy acts on the current
		// operation.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The clock is read before the file is read. The age is this time minus the
				// timestamp stored with the playlist.
				long currentTimeMillisecs = System.currentTimeMillis();

				// FileNotFoundException sets NOT_FOUND and other IOExceptions set ERROR_LOADING.
				// In both cases null is returned.
				playlistLoader.load(this, filename);

				// On cancel or failure, null is returned. A failure is an error; on cancel the
				// status the caller set is left unchanged.
				if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) return playlist;

				long timeDiffMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
				// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old, the
				// playlist is STALE. A timestamp in the future (negative difference) is also
				// STALE.
				if (maxAgeMillisecs > 0
						&& (timeDiffMillisecs < 0 || timeDiffMillisecs > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = playlistLoader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before the loaded broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e)           { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so any component with a context sees the last state written. If
	 * nothing was ever written, it returns UNKNOWN. A stored string that is not a constant name
	 * makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences file name must stay identical to the one used in saveStatus.
		SharedPreferences preferences = context.getSharedPreferences("com.brilaRia.donbigg.Audioplayer_1602876378_048e1033c5.PlaylistManager",
					MODE_PRIVATE);
		if (preferences == null) return status;

		if (preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPrefix() { return PREFIX; }

	/**
	 * The static playlist is shared by every caller. The next expand or save works on it.
	 */
	static void setPlaylist(Playlist playlist) { lastPlaylist = playlist; }

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename, or no playlist, is reported as ERROR_SAVING and nothing is
		// written.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before writing so that onDestroy does not mark this loader cancelled
		// mid-save.
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;

		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status is stored in memory for broadcasts and persisted for the static is* queries.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(
			String key,
			PlaylistStatus status
	)
	{
		SharedPreferences preferences = getSharedPreferences("com.brilaRia.donbigg.Audioplayer_1602876378_048e1033c5.PlaylistManager",
				MODE_PRIVATE);
		if (preferences == null) return;

		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null)
		{
			editor.putString(key, status.name());
			// commit writes synchronously on the worker thread, so a status read right after sees
			// the new value.
			editor.commit();
		}
	}

	/**
	 * The error extra is the current status name, so callers set the failure status first. A null
	 * filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/*
	 * GETTERS AND SETTERS
	 */

	static Playlist getPlaylist() { return lastPlaylist; }

	/**
	 * Based on the persisted status, so it works without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * FROM SUPER
	 */

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this, so nothing may be broadcast before onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled. Only loads and expansions are stopped.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 */

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename;
		Playlist playlist = null;

		// The intent can be null when the service is restarted by the system.
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 86400 * 1000 = 86,400,000 ms, one day. It is used only when the extra
			// is absent.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000);

			if (filename != null && !"".equals(filename))
			{
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING rather than NOT_LOADED.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent finishedIntent = new Intent();
						finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist is set before the broadcast so receivers that call
						// getPlaylist get the new playlist.
						lastPlaylist = playlist;
						finishedIntent.putExtra(EXTRA_FILENAME, filename);
						finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(finishedIntent);
					}
				}
				else
				{
					Intent failedIntent = new Intent();
					failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers why the load gave no playlist, for example
					// STALE or NOT_FOUND.
					failedIntent.putExtra(EXTRA_STATUS, status.name());
					failedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(failedIntent);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion always starts from the last loaded or set playlist. If there is none,
			// ERROR_EXPANDING is reported.
			playlist = lastPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The id is kept so later error broadcasts can carry it even if the expansion fails.
			String playlistId = playlist.id;

			// A missing id defaults to 0, and getStringArray throws NotFoundException for it. All
			// four arrays therefore need valid resource ids here.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check, and the later save then reports ERROR_SAVING.
			boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// The expander copies id, title and metadata so the expanded playlist keeps
					// the original's identity.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (playlistExpander != null)
					{
						String[] uris              = resources.getStringArray(filesResId);
						String[] titles            = resources.getStringArray(titlesResId);
						String[] descriptions      = resources.getStringArray(descriptionsResId);
						String[] trackTypes        = resources.getStringArray(trackTypesResId);
						playlistExpander.description = playlist.description;
						playlistExpander.imageUrl = playlist.imageUrl;
						playlistExpander.author = playlist.author;
						playlistExpander.genre = playlist.genre;

						// Expand playlist
						expandedPlaylist =
								playlistExpander
										.expand(uris, titles, descriptions, trackTypes)
										.build();
					}
				}
			}

			// Cancellation is checked before the null result, so a cancelled expansion reports
			// CANCELLED_EXPANDING.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);

			AudioService.onPlaylistExpanded(expandedPlaylist);

			if (expandedPlaylist != null)
			{
				Intent finishedIntent = new Intent();
				finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// lastPlaylist is replaced before the broadcast so receivers read the expanded
				// playlist.
				lastPlaylist = expandedPlaylist;
				finishedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcaster.sendBroadcast(finishedIntent);
			}

			// The save comes after the expanded broadcast. The status moves from EXPANDED to
			// SAVING, then to SAVED or ERROR_SAVING.
			if (saveAfterExpansion)
			{
				savePlaylist(expandedPlaylist, filename);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			playlist = lastPlaylist;
			filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Do nothing. Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
	 * while the worker is still busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				this.cancelled = true;

				if (playlistLoader != null)
				{
					// Mark the loader as cancelled
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					// Cancel the expander
					playlistExpander.cancel();
				}

				// stopSelf() with no start id stops the service even if other intents are still
				// queued.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
