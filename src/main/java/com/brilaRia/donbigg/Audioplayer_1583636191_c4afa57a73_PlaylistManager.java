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
 * This is the PlaylistManager IntentService class for the Audioplayer_1583636191_c4afa57a73
 * project.<br/>
 * It loads, expands and saves playlists on a worker thread and reports
 * the results through local broadcasts.<br/>
 * <p>
 * An <a href='http://developer.android.com/reference/android/app/IntentService.html'>Android ref. guide</a> 
 * to help you familiarise yourself with IntentService concepts.
 * </p>
 *
 */
public class Audioplayer_1583636191_c4afa57a73_PlaylistManager extends IntentService {

	/*--------------------------------------
	 * Fields:
	 *------------------------------------*/

	/**
	* A convenience constant for the service action prefix.
	* <p>NOTE: Must be equal to the result of Audioplayer_1583636191_c4afa57a73_PlaylistManager.getActionPrefix()</p>.
	*/
	public static final String ACTION_PLAYLIST_MANAGER_PREFIX = "com.example.audioplayer.Audioplayer_1583636191_c4afa57a73.PlaylistManager.";	
	
	/*--------------------------------------
	 * Instance Fields:
	 *------------------------------------*/	

	/**
	 * Current status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	* Volatile playlist loader object.
	*/
	private volatile Playlist.PlaylistLoader loader;

	/**
	* Volatile cancelled flag.
	*/
	private volatile boolean cancelled;

	/**
	* Volatile playlist expander object.
	*/		
	private volatile Playlist.PlaylistExpander expander;

	/**
	* The local broadcaster.
	*/			
	private LocalBroadcastManager broadcaster;

	/**
	* Holds the current playlist. This is static, shared by
	* all instances of the service class.
	*/
	private static Playlist currentPlaylist;

	/*--------------------------------------
	 * Overridden Method Implementations:
	 *------------------------------------*/

	/**
	* Creates an Audioplayer_1583636191_c4afa57a73_PlaylistManager IntentService.  
	*/
	public Audioplayer_1583636191_c4afa57a73_PlaylistManager() {

		// A unique name string is passed to the IntentService superclass constructor.
		// It is used to name the worker thread.
		super("Audioplayer_1583636191_c4afa57a73_PlaylistManager");
	}
	
	/**
	 * onCreate runs before any onStartCommand, so the broadcaster is always set before
	 * onHandleIntent can broadcast.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Get a handle to the local broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that belongs to a save is left alone, because save() reuses the loader field
		// and only status tells the two uses apart.
		if(status != PlaylistStatus.SAVING
		   && loader != null) {
			if(loader.isLoading()
			   || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		// Only an expander that is still running or pending is cancelled; a finished one keeps its
		// state.
		if(expander != null
		   && (expander.isRunning()
		       || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle incoming Intents here.<br/>
	 * This method is invoked on the worker thread 
	 * with a request to process.<br/>
	 * Only one Intent is processed at a time, but the processing 
	 * happens on a worker thread that runs independently from 
	 * other application logic.<br/>
	 * So, if this Intent service is performing a time-consuming 
	 * operation, it will not block the UI.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			// LOADING is written before the extras are read, so getStatus reports the load even if
			// validation fails a moment later.
			if (ACTION_LOAD.equals(action)) {
				// Indicate loading has begun.
				this.setStatus(PlaylistStatus.LOADING);
				// Get the data attached to the Intent.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 86400000 ms (24 h). createLoadIntent passes 0,
				// which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						                                PLAYLIST_MAX_AGE_MILLISECS);				
				// Validate the filename.
				if (filename == null || "".equals(filename)) {
					// Indicate an error has occurred.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);		
					return;
				}
				
				// Load the playlist.
				final Playlist playlist = this.load(filename, maxAge);
				// These fields outlive a single request. A cancelled expander left from an earlier
				// EXPAND also makes this load report cancellation. Once cancelled is set, it stays
				// set for the life of this service instance.
				if (this.cancelled
				    || (this.loader != null
				        && this.loader.isCancelled())
				    || (this.expander != null
				        && this.expander.isCancelled())) {
					// Indicate loading was cancelled.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				// A null result here can still leave status at LOADING, when the loader failed
				// without throwing. In that case EXTRA_STATUS carries "LOADING".
				if (playlist != null) {

					if (playlist != null) {
						// Send an Intent to broadcast an action 
						// indicating the result of loading a playlist.
						Intent broadcastIntent = new Intent();
						// Set the action associated with the Intent.  
						// This allows BroadcastReceivers to identify the Intent.
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						// Set the default category associated with the Intent.
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set the playlist.
						Audioplayer_1583636191_c4afa57a73_PlaylistManager.currentPlaylist = playlist;
						// Add data to the Intent.
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						// currentPlaylist is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Broadcast the Intent.
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Send an Intent to broadcast an action 
					// indicating the failure to load a playlist.
					Intent broadcastIntent = new Intent();
					// Set the action associated with the Intent.  
					// This allows BroadcastReceivers to identify the Intent.
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					// Set the default category associated with the Intent.
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Add data to the Intent.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					// EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING or LOADING.
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// Broadcast the Intent.
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Work on a snapshot of the current playlist.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					// Indicate an error has occurred.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				Playlist playlist = null;
				
				// The id is captured before expansion so both cancellation and error broadcasts
				// name the source playlist.
				final String playlistId = sourcePlaylist.id;
				
				// Get the data attached to the Intent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				
				// A null filename still reads the flag. save() then rejects it with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
			
				// Expand the playlist.
				if (this.cancelled) {
					// Indicate expanding was cancelled.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, sourcePlaylist.id);
					return;
				}
				else {
					Resources r = this.getResources();
					if (r != null) {
						// The expander is stored in a field so a CANCEL handled on the main thread
						// in onStartCommand can reach it.
						this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (this.expander != null) {
							final String[] filesArray = r.getStringArray(filesResId);
							final String[] titlesArray = r.getStringArray(titlesResId);
							final String[] descriptionsArray = r.getStringArray(descriptionsResId);
							final String[] trackTypesArray = r.getStringArray(trackTypesResId);

							// Set the expander's source directory.
							this.expander.sourceDir = sourcePlaylist.sourceDir;
							// Set the expander's options.
							this.expander.flags = sourcePlaylist.flags;
							this.expander.mode = sourcePlaylist.mode;
							this.expander.options = sourcePlaylist.options;

							playlist = this.expander.expand(filesArray, 
									                        titlesArray, 
									                        descriptionsArray, 
									                        trackTypesArray).build();
						}
					}
				}
				
				// Cancellation is checked after expand() returns, because cancel() arrives from
				// another thread while expansion runs.
				if (this.expander != null
					   && this.expander.isCancelled()) {
					// Indicate expanding was cancelled.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					// Indicate expanding finished.
					this.setStatus(PlaylistStatus.EXPANDED);
					// Notify the audio service.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						// Send an Intent to broadcast an action 
						// indicating the result of expanding a playlist.
						Intent broadcastIntent = new Intent();
						// Set the action associated with the Intent.  
						// This allows BroadcastReceivers to identify the Intent.
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						// Set the default category associated with the Intent.
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set the playlist.
						Audioplayer_1583636191_c4afa57a73_PlaylistManager.currentPlaylist = playlist;
						// Add data to the Intent.
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Broadcast the Intent.
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
					// Save the playlist if required.
					if (saveAfterExpanding) {
						// Saving starts only after the EXPANDED broadcast, so receivers see
						// EXPANDED first. Status then moves EXPANDED, SAVING, then SAVED or
						// ERROR_SAVING.
						this.save(playlist, filename);
					}
				}
				else {
					// Indicate an error has occurred.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Indicate saving has begun.
				this.setStatus(PlaylistStatus.SAVING);
				// Save the playlist.
				// Don't bother checking if the playlist is valid (i.e. != null), "save" will do that.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or filename is rejected inside save() with ERROR_SAVING
				// and an error broadcast.
				this.save(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Called when a client starts the IntentService.<br/>
	 * Here, we first check to see if the service was asked to CANCEL.<br/>
	 * If so, we set cancelled = true, cancel any running load
	 * or expansion and stop the service.<br/>
	 * The Intent is then passed to the default implementation.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued. That lets CANCEL act while the
		// worker is busy instead of waiting behind the job it cancels.
		boolean stopping = false;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				stopping = true;
				
				// Cancel any load that may be in progress.
				if (this.loader != null) {
					// The loader's state is set directly; loader.load() on the worker thread is
					// expected to observe it.
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				// Cancel any expansion that may be in progress.
				if (this.expander != null) {
					this.expander.cancel();
				}					
			}
		}

		if (stopping) {
			// stopSelf() without a start id stops the service whatever is queued. IntentService's
			// onDestroy then quits the worker queue, so intents still waiting are dropped.
			this.stopSelf();
		}

		// The CANCEL intent is still handed to IntentService, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
		
	/*-------------------------------------
	 * Static Methods:
	 *------------------------------------*/

	/**
	 * Convenience method for finding out if
	 * this service is loading or expanding a playlist.
	 * @param contextWrapper
	 *        The ContextWrapper to use to get shared
	 *        preferences.
	 * @return boolean
	 *         true if the service is loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		boolean result = false;

		final PlaylistStatus status = Audioplayer_1583636191_c4afa57a73_PlaylistManager.getStatus(contextWrapper);
		// Status comes from shared preferences, not the instance field, so any component can ask
		// without a service reference. The last value written stays until the next setStatus.
		if (status == PlaylistStatus.LOADING
		    || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
		
	/**
	 * Convenience method for finding out if
	 * this service is saving or expanding a playlist.
	 * @param contextWrapper
	 *        The ContextWrapper to use to get shared
	 *        preferences.
	 * @return boolean
	 *         true if the service is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		boolean result = false;

		final PlaylistStatus status = Audioplayer_1583636191_c4afa57a73_PlaylistManager.getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING
		    || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Convenience method for retrieving the playlist.
	 * @return Playlist
	 *         The playlist loaded/saved by the service.
	 */
	static Playlist getCurrentPlaylist() {
		return Audioplayer_1583636191_c4afa57a73_PlaylistManager.currentPlaylist;
	}

	/**
	 * Convenience method for finding out if
	 * this service is expanding a playlist.
	 * @param contextWrapper
	 *        The ContextWrapper to use to get shared
	 *        preferences.
	 * @return boolean
	 *         true if the service is expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean result = false;

		if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist
	 *        The playlist to set.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1583636191_c4afa57a73_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Convenience method for retrieving the action
	 * prefix for the service.
	 * @return String
	 *         The action prefix.
	 */
	public static String getActionPrefix() {

		return Audioplayer_1583636191_c4afa57a73_PlaylistManager.ACTION_PLAYLIST_MANAGER_PREFIX;
	}

	/**
	 * Convenience method for retrieving the service status.
	 * @param contextWrapper
	 *        The ContextWrapper in which to retrieve 
	 *        the service status. 
	 * @return PlaylistStatus
	 *         The service status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		// UNKNOWN is returned while no status has ever been written.
		PlaylistStatus result = Audioplayer_1583636191_c4afa57a73_PlaylistManager.DEFAULT_STATUS;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(Audioplayer_1583636191_c4afa57a73_PlaylistManager.STATUS_PREFS_FILE,
				                                                            Context.MODE_PRIVATE);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			if (prefs.contains(STATUS_PREF)) {
				result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, 
					       		                                PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/*--------------------------------------
	 * Package Methods:
	 *------------------------------------*/
	
	/**
	 * Used to create  an Audioplayer_1583636191_c4afa57a73_PlaylistManager's Intent 
	 * (taking the service action prefix into account).
	 * @param context
	 *        The Context to use in creating the Intent.
	 * @param filename
	 *        The name of the file to load.
	 */
	 static Intent createLoadIntent(final Context context, 
			                        final String filename) {

		// Loads built here always pass a max age of 0, so the staleness check is skipped.
		final Intent loadIntent = new Intent(Audioplayer_1583636191_c4afa57a73_PlaylistManager.ACTION_LOAD,
				                      		 null,
				                            context,
				                            Audioplayer_1583636191_c4afa57a73_PlaylistManager.class);		
		
		loadIntent.putExtra(Audioplayer_1583636191_c4afa57a73_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Audioplayer_1583636191_c4afa57a73_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				            Audioplayer_1583636191_c4afa57a73_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS_FORCE_LOAD);
		
		return loadIntent;
	}

	/*--------------------------------------
	 * Private Methods:
	 *------------------------------------*/
	 
	/**
	 * Loads the named playlist but only if it is not
	 * older than the age specified.<br/>
	 * <b>NOTE:</b> Direct calls to this method are 
	 * not advised, instead construct an appropriate
	 * Intent and call the onHandleIntent method.
	 * @param filename
	 *        The name of the file containing the playlist data.
	 * @param maxAge
	 *        If the playlist file is older than the age specified,
	 *        this method will return null, otherwise the 
	 *        loaded playlist will be returned.
	 * @return Playlist
	 *         The playlist to be loaded.
	 */
	private Playlist load(final String filename, final long maxAge) {
		// Returns null on cancellation, failure, staleness or a missing file, and sets status in
		// every case except cancellation and silent failure.
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				// Get the time now.
				final long startTime = System.currentTimeMillis();
				
				// Load the named playlist.
				this.loader.load(this, filename);
				
				// Check loading was not cancelled.
				if (this.loader.isCancelled()
					|| this.loader.isFailed()) {
					// A failed read is an error. On cancel the status is left at LOADING here.
					// onHandleIntent detects cancellation from the loader itself.
					if (this.loader.isFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// Get the age of the playlist.
				final long playlistAge = startTime - this.loader.timestamp;
				
				// Validate that the playlist is fresh enough.
				if (maxAge > 0
					&& (playlistAge < 0 || playlistAge > maxAge)) {
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				else {
					playlist = this.loader.createPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// Notify the audio service.
					AudioService.onPlaylistLoaded(playlist);					
				}
			}
			catch(FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// or this clause will not compile.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the given playlist to the named file.<br/>
	 * <b>NOTE:</b> Direct calls to this method are 
	 * not advised, instead construct an appropriate
	 * Intent and call the onHandleIntent method.
	 * @param playlist
	 *        The playlist to save.
	 * @param filename
	 *        The name of the file to save the playlist to.
	 */
	private void save(final Playlist playlist, final String filename) {
		// Invalid input ends with ERROR_SAVING and an error broadcast that carries no playlist id.
		if (playlist == null
			|| filename == null
			|| "".equals(filename)) {
			// Indicate an error has occurred.
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		// Indicate saving has begun.
		this.setStatus(PlaylistStatus.SAVING);
		// Instantiate a playlist loader.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		// Save the playlist.
		try {
			this.loader.save(this, filename);
			// Indicate saving has finished.
			this.setStatus(PlaylistStatus.SAVED);
			// SAVED is broadcast only after save() returns without throwing.
			this.broadcastSaved(filename);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Sets the playlist status and saves the status
	 * in shared preferences.
	 * @param status
	 *        The status to set. 
	 */
	private void setStatus(final PlaylistStatus status) {
		
		// The field is set first because broadcastError reads this.status for EXTRA_STATUS.
		this.status = status;
	
		this.putStatus(STATUS_PREF, status);
	}
	
	/**
	 * Broadcast that the playlist has been saved.
	 * @param filename
	 *        The filename to which the playlist has been saved.
	 */
	private void broadcastSaved(final String filename) {
		// Send an Intent to broadcast an action 
		// indicating the result of saving the playlist.
		Intent broadcastIntent = new Intent();
		// Set the action associated with the Intent.  
		// This allows BroadcastReceivers to identify the Intent.
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		// Set the default category associated with the Intent.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add data to the Intent.
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// Broadcast the Intent.
		this.broadcaster.sendBroadcast(broadcastIntent);

	}
	
	/**
	 * Save the given status under the given key in 
	 * shared preferences.
	 * @param key
	 *        The key with which to reference the status.
	 * @param status
	 *        The status to save.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		// The same file getStatus reads.
		final SharedPreferences prefs = this.getSharedPreferences(Audioplayer_1583636191_c4afa57a73_PlaylistManager.STATUS_PREFS_FILE,
				                                                  Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so once setStatus returns,
				// getStatus elsewhere sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error (i.e. for saving or loading).
	 * @param filename  
	 *        The name of the file that could not be
	 *        saved or loaded.   
	 * @param playlistId
	 *        The playlist identifier.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Create an Intent to broadcast an action 
		// indicating an error has occurred.
		Intent broadcastIntent = new Intent(); 

		// Set the action associated with the Intent.  
		// This allows BroadcastReceivers to identify the Intent.
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		// Set the default category associated with the Intent.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add data to the Intent.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		// Null values are left out rather than stored, so receivers can test for them with
		// hasExtra.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcast the Intent.
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
	 
	/*------------------------------------
	 * static final Fields:
	 *------------------------------------*/

	/**
	 * The default status.
	 */
	private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
	
	/**
	 * The shared preferences file name.
	 */
	private static final String STATUS_PREFS_FILE = "com.example.audioplayer.Audioplayer_1583636191_c4afa57a73.PlaylistManager";

	/**
	 * The status shared preference key.
	 */
	private final static String STATUS_PREF = "STATUS";

	/**
	 * The default expire time for the playlist.
	 */
	private final static long PLAYLIST_MAX_AGE_MILLISECS = 86400000;

	/**
	 * A convenience constant for the Intent action to load a playlist.
	 */
	public static final String ACTION_LOAD = 
		Audioplayer_1583636191_c4afa57a73_PlaylistManager.ACTION_PLAYLIST_MANAGER_PREFIX + "action.LOAD";

	/**
	 * A convenience constant for the Intent action to expand a playlist.
	 */
	public static final String ACTION_EXPAND = 
			Audioplayer_1583636191_c4afa57a73_PlaylistManager.ACTION_PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	
	/**
	 * A convenience constant for the Intent action to save a playlist.
	 */
	public static final String ACTION_SAVE = 
			Audioplayer_1583636191_c4afa57a73_PlaylistManager.ACTION_PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	
	/**
	 * A convenience constant for the Intent action to cancel 
	 * loading, saving or expanding a playlist.
	 */
	public static final String ACTION_CANCEL = 
		Audioplayer_1583636191_c4afa57a73_PlaylistManager.ACTION_PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

	/**
	 * The max age in milliseconds used when a load is forced;
	 * it disables the staleness check.
	 */
	public static final long PLAYLIST_MAX_AGE_MILLISECS_FORCE_LOAD = 0;
	
	/**
	 * The local broadcaster action strings
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			Audioplayer_1583636191_c4afa57a73_PlaylistManager.ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * The local broadcaster action strings
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
		Audioplayer_1583636191_c4afa57a73_PlaylistManager.ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * The local broadcaster action strings
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
		Audioplayer_1583636191_c4afa57a73_PlaylistManager.ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * The local broadcaster action strings
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
		Audioplayer_1583636191_c4afa57a73_PlaylistManager.ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The local broadcaster action string
	 */
	public static final String ACTION_BROADCAST_ERROR =
		Audioplayer_1583636191_c4afa57a73_PlaylistManager.ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

	/**
	 * An extra string to use as the key for the playlist id data.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * An extra string to use as the key for the playlist filename data.
	 */
	public static final String EXTRA_FILENAME =
		"com.example.audioplayer.PlaylistManager.extra.FILENAME";

	/**
	 * An extra string to use as the key for the playlist max age 
	 * in milliseconds data.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * An extra string to use as the key for the playlist status data.
	 */
	public static final String EXTRA_STATUS =
		"com.example.audioplayer.PlaylistManager.extra.STATUS";

	/**
	 * An extra string to use as the key for the files resource id.
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * An extra string to use as the key for the titles resource id.
	 */
	public static final String EXTRA_TITLES_RES_ID =
		"com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * An extra string to use as the key for the descriptions resource id.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * An extra string to use as the key for the track types resource id.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * An extra string to use as the key for the save after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
