package com.soldetro.myheartwillgoon;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, save and expand requests one at a time on the IntentService worker thread. Cancel
 * requests are acted on in onStartCommand on the main thread, so fields read by both threads are
 * volatile.
 */
public class Audio246661_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD_PLAYLIST = "com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = "com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = "com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.action.CANCEL";

	public static final String PLAYLIST_LOADED_NOTIFICATION = "com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED_NOTIFICATION = "com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_NOTIFICATION = "com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_ERROR_NOTIFICATION = "com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_NOT_LOADED_NOTIFICATION = "com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.soldetro.myheartwillgoon.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.soldetro.myheartwillgoon.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.soldetro.myheartwillgoon.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.soldetro.myheartwillgoon.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soldetro.myheartwillgoon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soldetro.myheartwillgoon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soldetro.myheartwillgoon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.soldetro.myheartwillgoon.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.soldetro.myheartwillgoon.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.soldetro.myheartwillgoon.Audio246661.PlaylistManager";
	private static final String STATUS = "STATUS";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.Store playlistStore;
	private volatile Playlist.Expander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance, which is destroyed between batches
	 * of intents. Unlike the fields above, it is not volatile.
	 */
	private static Playlist currentPlaylist;

	public Audio246661_PlaylistManager() {
		super("Audio246661_PlaylistManager");
	}
	
	/**
	 * Reads the persisted playlist status from the shared preference file for the playlist manager...
	 * Need this to figure out if a playlist is loading status elsewhere...
	 * 
	 * @param context The service's context (e.g., the parent activity)
	 * @return The current playlist's status, as read from its state file. This does not answer the question if the state file is current!
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences plManPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (plManPrefs != null)
		{
			if (plManPrefs.contains(STATUS))
			{
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlaylistStatus constant.
				result = PlaylistStatus.valueOf(plManPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * 
	 * @return The current playlist
	 */
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Sets the new current playlist.
	 * 
	 * @param playlist
	 *            The new current playlist
	 */
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Loads the playlist from a file. In the shared preferences holding the data
	 * for the playlist manager, adds a status string for the operation. It can be
	 * PlaylistStatus.FRESH if a object is returned, PlaylistStatus.STALE if the
	 * file was old enough, PlaylistStatus.NOT_FOUND if it was not found,
	 * PlaylistStatus.ERROR_LOADING if it could not be read.
	 * 
	 * @param filename
	 *            The name of the file to read
	 * @param maxAgeMillis
	 *            The maximum age of the stored playlist; not checked if not positive
	 * @return The Playlist object read, or {@code null} if none could be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Kept in a field so onStartCommand and onDestroy can mark the read cancelled while it
		// runs.
		playlistStore = new Playlist.Store();
		try {
			// open the file to read the playlist
			long now = System.currentTimeMillis();
			playlistStore.read(this, filename);
			// On cancellation no status is set here and null is returned; the caller checks
			// for cancellation. A failed read is ERROR_LOADING.
			if ( !( (playlistStore.isCancelled()) || (playlistStore.state == Playlist.Store.State.FAILED) ) )
			{
				// no errors or cancellations...
				
				boolean tooOld = false;
				if (maxAgeMillis > 0)
				{
					long age = now - playlistStore.timestamp;
					// A negative age, meaning a timestamp in the future, also counts as stale.
					// With the default 86,400,000 ms limit, a file written 25 hours ago has
					// age 90,000,000 and is STALE.
					if ( (age < 0) || (age > maxAgeMillis))
						tooOld = true;
				}
				if (!tooOld)
				{
					result = new Playlist(playlistStore, this);
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (playlistStore.state == Playlist.Store.State.FAILED)
				setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Saves the playlist into a file in the internal storage.
	 * 
	 * @param playlist
	 *            The Playlist object to save
	 * @param filename
	 *            the name of the file in the internal storage
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( (playlist == null) || (filename == null) || ("".equals(filename)) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.Store(playlist);
		try {
			playlistStore.state = Playlist.Store.State.RUNNING;
			DataOutputStream dos = null;
			try {
				// MODE_PRIVATE replaces any existing file of that name.
				dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				playlistStore.write(dos);
				playlistStore.state = Playlist.Store.State.FINISHED;
			} catch (IOException e) {
				playlistStore.state = Playlist.Store.State.FAILED;
				throw e;
			}
			finally
			{
				// An IOException from flush or close reaches the outer catch, so the save
				// reports ERROR_SAVING even after write finished.
				if (dos != null)
				{
					try {
						dos.flush();
					} finally {
						dos.close();
					}
				}
			}
			
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED_NOTIFICATION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Writing the file failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences plManPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (plManPrefs != null)
		{
			SharedPreferences.Editor plManPrefsEditor = plManPrefs.edit();
			if (plManPrefsEditor != null)
			{
				plManPrefsEditor.putString(STATUS, status.name());
				// commit writes synchronously, so readStatus called from elsewhere sees the new
				// status as soon as this returns.
				plManPrefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_NOTIFICATION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status the caller set just before, so callers must call setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, so it is left to finish.
		if ( (status != PlaylistStatus.SAVING) &&
			 (playlistStore != null) &&
			 ((playlistStore.state == Playlist.Store.State.PENDING) ||
			  (playlistStore.state == Playlist.Store.State.RUNNING))	)
		{
			playlistStore.state = Playlist.Store.State.CANCELLED;
		}
		
		if ( (playlistExpander != null) &&
				((playlistExpander.state == Playlist.Expander.State.PENDING) ||
				 (playlistExpander.state == Playlist.Expander.State.RUNNING) ) )
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Get the requested action from the intent
			String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// This was a load action
				
				// Set the current status
				setStatus(PlaylistStatus.LOADING);

				// Get the parameters
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 hours, 24 × 3600 × 1000 = 86,400,000 ms. A value of 0 or less
				// skips the age check.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				
				// Error?
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Load the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// If cancelled or the status indicates that another operation was initiated, come out
					if ( (cancelled) ||
						 ( (playlistStore != null) &&
						   (playlistStore.isCancelled()) ) ||
						 ( (playlistExpander != null) &&
								 (playlistExpander.isCancelled()) ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// No cancellation
						
						if (playlist == null) {
							// No playlist has been loaded. Inform dependents...
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_NOTIFICATION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());						
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
						else {
							// A playlist has been loaded. Inform dependents
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_NOTIFICATION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers calling getPlaylist get
							// the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// This was an expand action
				setStatus(PlaylistStatus.EXPANDING);

				// Do we have a playlist to expand?
				String playlistId = null;
				String filename = null;
				// A snapshot, so a setPlaylist call during expansion does not change what is
				// expanded.
				Playlist initialPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (initialPlaylist != null) {
					playlistId = initialPlaylist.playlistPath;
					
					// Get the parameters ready
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not "", so this can be true. savePlaylist then
					// rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding = ( ("".equals(filename) == false) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
					
					// If the operation was cancelled, then jump straight to the error without trying to expand
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.playlistPath);
					} else {
						
						// Where are we going to find the resources?
						Resources res = getResources();
						if (res != null) {
							// Expand the playlist
							playlistExpander = new Playlist.Expander(initialPlaylist.playlistPath, initialPlaylist.items);
							// Get the additional data from the resources
							String[] fileNames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypeStrings = res.getStringArray(trackTypesResId);
							
							// The expanded playlist keeps the original's metadata; only
							// tracks are added.
							playlistExpander.rootName = initialPlaylist.rootName;
							playlistExpander.iconId = initialPlaylist.iconId;
							playlistExpander.title = initialPlaylist.title;
							playlistExpander.description = initialPlaylist.description;
							expandedPlaylist = playlistExpander
									.addTracks(fileNames, titles, descriptions, trackTypeStrings)
									.build();
						}
					}
					
					// Checked before the null result, so a cancelled expansion reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if ( (playlistExpander != null) &&
						 (playlistExpander.isCancelled()) ) {
						// The expansion was cancelled. Jump to the error without saving
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						// No cancellation requested
						
						if (expandedPlaylist == null) {
							// There was an error expanding the playlist
							
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else {
							// No errors loading or expanding the playlist
							setStatus(PlaylistStatus.EXPANDED);
							// The expansion was successful
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_NOTIFICATION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistPath);
							sendBroadcast(broadcastIntent);
							
							// Does the playlist need to be saved?
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// This was a save action
				
				setStatus(PlaylistStatus.SAVING);

				// Get the parameters ready
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null playlist or empty filename is reported as ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// This was a cancel action
				// Nothing to do here, the cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request takes effect at once, without waiting in the queue
		if ( (intent != null) &&
			 (ACTION_CANCEL.equals(intent.getAction())) ) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.Store.State.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// stopSelf with no start id stops the service even if other intents are queued.
			// onDestroy then cancels any running store or expander.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
