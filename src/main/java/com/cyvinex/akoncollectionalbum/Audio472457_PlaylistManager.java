package com.cyvinex.akoncollectionalbum;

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
 * A class for managing playlists, e.g. loading and saving them in a background thread.
 * 
 */

public class Audio472457_PlaylistManager extends IntentService {

	/*********************************/
	/*** Member variables          ***/
	/*********************************/ 

	/**
    * The instance of {@link Playlist.PlaylistLoader} used for loading/saving playlists from/to files 
	*/
	private volatile Playlist.PlaylistLoader loader;
	
	/*
	 * The instance of {@link Playlist.PlaylistExpander} used for expanding playlists
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The current status of the playlist manager, which we store as a member variable so it is visible 
	 * from any thread. We also store the status in {@link SharedPreferences } 
	 * whenever it's changed so it can be queried elsewhere. 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The local broadcast manager used for broadcasting to activities in the same process
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Whether the current load/expand request has been cancelled
	 */
	private volatile boolean cancelled;
	
	/**
	 * The current playlist, shared as a single global instance
	 */
	private static Playlist currentPlaylist;

	
	/*********************************/
	/*** Constructors				***/
	/*********************************/

	/** 
	 * Creates the service, naming its worker thread after the class
	 */
	public Audio472457_PlaylistManager() {
		// IntentService runs every queued intent one at a time on a single worker thread with this
		// name, so load, expand and save never overlap each other.
		super("Audio472457_PlaylistManager");
	}
	
	
	/************************************************/
	/*** Static methods that clients can invoke	  ***/
	/************************************************/

	/**
	 * Creates an intent to load the given playlist file. The maximum age (i.e. time since last 
	 * modified) is always set to zero.    
	 * 
	 * @param context				the context the intent is created for
	 * @param filename				the name of the playlist file to load  
	 * @return the resulting intent
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// Create the intent to load the playlist
	    Intent intent = new Intent(
	    		Audio472457_PlaylistManager.ACTION_LOAD,
	    		null,
	    		context,
	    		Audio472457_PlaylistManager.class
	    	);
		// Set the filename that we want to load the playlist from and a max age of zero
		intent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of zero turns the staleness check off, because loadPlaylist only rejects on
		// age when maxAgeMillis is greater than zero.
		intent.putExtra(Audio472457_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Loads the given playlist file 
	 * 
	 * @param filename			the given playlist file
	 * @param maxAgeMillis		the maximum age of the playlist (in milliseconds)
	 * @return the loaded playlist, or <code>null</code> if it couldn't be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Create a new instance of PlaylistLoader
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return null;
		}
		try {
			// Get the current system time
			long now = System.currentTimeMillis();
			// Load the playlist file and give up if loading was cancelled or failed
			this.loader.load(this, filename);
			// The loader can be flagged CANCELLED from onStartCommand on another thread while
			// load() runs.
			if (this.loader.isCancelled() || this.loader.isFailed()) {
				if (this.loader.isFailed()) {
					this.writeStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Only load the playlist if it's not stale
			long age = now - this.loader.timestamp;
			// A negative age means the file is dated in the future, and it is treated as stale
			// too. For example, with a max age of 86,400,000 (one day) and a file modified two
			// days ago, age is 172,800,000 and the result is STALE.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				this.writeStatus(PlaylistStatus.STALE);
				return null;
			}
			// The playlist isn't stale so we can load it now
			Playlist playlist = this.loader.createPlaylist(this);
			this.writeStatus(PlaylistStatus.FRESH);
			// AudioService is told about the new playlist here, before the broadcast in
			// onHandleIntent.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch(FileNotFoundException ex) {
			this.writeStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException ex) {
			ex.printStackTrace();
			this.writeStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * Read the current playlist manager status from the given {@link Context}. 
	 *  
	 * @param context 		a Context associated with a package
	 * @return the current status of the playlist manager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name must match the one in writeStatus, or the status is always read
		// as UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.cyvinex.akoncollectionalbum.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) { 
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/************************************************/
	/*** Private and protected methods 	    		***/
	/************************************************/

	@Override
	protected void onHandleIntent(Intent intent) {

		// Get the action specified in the given Intent
		if (intent == null)
			return;

		// This runs on the worker thread. A CANCEL intent is acted on earlier, in onStartCommand
		// on the main thread.
		String action = intent.getAction();

		// Decide which action to perform
		if (ACTION_LOAD.equals(action)) {

			// Set the current status and get the name of the file to load the playlist from
			this.writeStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(Audio472457_PlaylistManager.EXTRA_FILENAME);
			// Without the extra, the max age defaults to 1 day, which is 86,400,000 ms. Intents
			// from createLoadIntent always carry 0.
			long maxAgeMillis = intent.getLongExtra(Audio472457_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio472457_PlaylistManager.DEFAULT_MAX_AGE_DAYS * 24 * 60 * 60 * 1000L);
			if (filename == null || "".equals(filename)) {
				this.writeStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			// Try to load the playlist
			Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
			
			// If we have been cancelled while loading the playlist then don't let the view know it's all finished, we've been cancelled
			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				// Cancellation is checked after loading, so a playlist that loaded successfully is
				// still reported as an error once cancel was requested.
				this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			
			// If we've been unable to get a playlist, then we have no choice but to give up 
			// and tell the caller that the playlist wasn't loaded.
			if (playlist == null) {
				
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(Audio472457_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);			
				// The status holds the reason loadPlaylist recorded (STALE, NOT_FOUND,
				// ERROR_LOADING).
				notLoadedIntent.putExtra(Audio472457_PlaylistManager.EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(notLoadedIntent);
				return;
			}

			// We have successfully loaded the playlist, and we can broadcast the fact to the view
			if (playlist != null) {
			
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(Audio472457_PlaylistManager.ACTION_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);			
				// The shared playlist is set before broadcasting, so receivers calling
				// getCurrentPlaylist see the new one.
				Audio472457_PlaylistManager.currentPlaylist = playlist;
				loadedIntent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
				loadedIntent.putExtra(Audio472457_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcaster.sendBroadcast(loadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			
			// Set the current status
			this.writeStatus(PlaylistStatus.EXPANDING);
			boolean expanded = true;
			String filename = "";
			boolean saveAfterExpanding = false;
			Playlist playlist = null;
			Resources resources = null;
			// The static field is copied once, so later assignments elsewhere do not change the
			// playlist used in this run.
			Playlist currPlaylist = Audio472457_PlaylistManager.currentPlaylist;
			String currPlaylistId = currPlaylist != null ? currPlaylist.id : null;

			// Without a current playlist there is nothing to expand
			if (currPlaylist == null) {
				this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}

			// Get the resource ids of the string arrays used to expand the playlist
			int fileNamesId = intent.getIntExtra(Audio472457_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int trackTitlesId = intent.getIntExtra(Audio472457_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int trackDescriptionsId = intent.getIntExtra(Audio472457_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(Audio472457_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			
			// Get the name of the file (if any) to save the expanded playlist to 
			filename = intent.getStringExtra(Audio472457_PlaylistManager.EXTRA_FILENAME);
			// A null filename passes this test. savePlaylist then rejects it and reports
			// ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(Audio472457_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			// If we have been cancelled before the process of expanding the playlist even started 
			// then report it and skip the expansion
			if (this.cancelled) {
				this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, currPlaylist.id);
				return;
			}
			
			// We need some data to work with
			if (currPlaylist == null) {
				expanded = false;
			}
			if (expanded) {
				resources = this.getResources();
				if (resources == null) {
					expanded = false;
				}
			}
			
			// Ask the PlaylistExpander to try to expand the playlist
			if (expanded) {
				
				// Create a PlaylistExpander instance and set the playlist fields that it 
				// needs in order to do the expansion
				this.expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
				if (this.expander != null) {

					// Get the string arrays from the resource ids supplied 
					String[] fileNames = resources.getStringArray(fileNamesId); 
					String[] titles = resources.getStringArray(trackTitlesId);
					String[] descriptions = resources.getStringArray(trackDescriptionsId);
					String[] trackTypes = resources.getStringArray(trackTypesId); 
					// The expander gets the same collection objects as the current playlist, not
					// copies made here.
					this.expander.history = currPlaylist.history;
					this.expander.dislikes = currPlaylist.dislikes;
					this.expander.likes = currPlaylist.likes;
					this.expander.exclusions = currPlaylist.exclusions;
					
					// Ask the PlaylistExpander to expand the playlist
					playlist = this.expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
				}
			}
			
			// If we have been cancelled while expanding the playlist then don't let the view know it's all finished, we've been cancelled
			if (this.expander != null && this.expander.isCancelled()) {
				
				// Checked after expand() returns, so a result produced after a cancel request is
				// thrown away.
				this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, currPlaylistId);
				return;
			}
			
			// If we've been unable to expand the playlist, then we have no choice but to give up 
			// and tell the caller that the playlist hasn't been expanded.
			if (playlist == null) {
				this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, currPlaylistId);
				return;
			}
			
			// We have successfully expanded the playlist
			this.writeStatus(PlaylistStatus.EXPANDED);
			
			// Notify the player service that the playlist has been expanded
			AudioService.onPlaylistExpanded(playlist);
			
			// Tell the broadcast receiver of the fact that the playlist has been expanded
			if (playlist != null) {
				
				Intent expandedIntent = new Intent();
				expandedIntent.setAction(Audio472457_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the shared one before receivers are told.
				Audio472457_PlaylistManager.currentPlaylist = playlist;
				expandedIntent.putExtra(Audio472457_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcaster.sendBroadcast(expandedIntent);
			}
			
			// If we have been asked to save the playlist afterwards then go and do it now
			if (saveAfterExpanding) {
				// The newly expanded playlist is saved, not the one held before expansion.
				this.savePlaylist(playlist, filename);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
	
			// Set the current status and now invoke the method to save the playlist
			this.writeStatus(PlaylistStatus.SAVING);
			// The file name may be null. savePlaylist then writes ERROR_SAVING and broadcasts an
			// error.
			this.savePlaylist(Audio472457_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio472457_PlaylistManager.EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			
			// Nothing to do here - cancelling is handled in onStartCommand
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches a load or
	 * expansion already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Get the action (if any) specified in the given Intent
		if (intent != null) {
			
			String action = intent.getAction();
			
			// If we need to cancel then tell the PlaylistLoader and PlaylistExpander to stop what they're doing
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, which also stops any loader or expander still busy.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Get hold of a reference to an instance of the local broadcast manager
		// so we can broadcast messages to activities in the same process
		this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		
		// Unless we are saving, tell the playlist loader to stop if it is still busy
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// If the playlist expander is still busy then we should tell it to stop
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Save the given playlist to the given file
	 * 
	 * @param playlist		the playlist to save
	 * @param filename		the name of the playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, null filename or empty filename falls through to the ERROR_SAVING path
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
		
			// Setup the PlaylistLoader and ask it to write out the playlist
			this.writeStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				// Save the playlist to the file
				this.loader.save(this, filename);

				// Tell the broadcast receiver of the fact that the playlist has been saved
				this.writeStatus(PlaylistStatus.SAVED);
				// SAVED is written before the broadcast so receivers that call readStatus see it.
				Intent savedIntent = new Intent();
				savedIntent.setAction(Audio472457_PlaylistManager.ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(savedIntent);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// The playlist couldn't be saved
		this.writeStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Write out the current status of the playlist manager to the {@link SharedPreferences} 
	 *  
	 * @param status 		the new status of the playlist manager
	 */
	private void writeStatus(PlaylistStatus status) {
				
		this.status = status;
		// commit writes synchronously, so readStatus from other components sees the new value at
		// once.
		SharedPreferences prefs = this.getSharedPreferences("com.cyvinex.akoncollectionalbum.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) { 
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error. This might be a real error or just because loading/saving or expanding was cancelled. 
	 *  
	 * @param filename		the name of the playlist file that needed to be loaded (can be null)
	 * @param playlistId	the id of the playlist that needed to be expanded (can be null)	 
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio472457_PlaylistManager.ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);			
		// The status is whatever writeStatus stored last, which tells receivers whether this was a
		// failure or a cancellation.
		errorIntent.putExtra(Audio472457_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Audio472457_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(errorIntent);
	}

	/************************************/
	/*** Getters and setters 	   	  ***/
	/************************************/
	
	static Playlist getCurrentPlaylist() {
		
		// This is a single static instance shared by every thread, with no synchronisation.
		return Audio472457_PlaylistManager.currentPlaylist;
	}

	/**
	 * Check whether we are currently in the expansion stage. 
	 *  
	 * @param context 		a Context capable of retrieving its associated package name
	 * @return <code>true<code> if we are currently in the expansion stage, <code>false<code> if not or it's unknown
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		// If the playlist manager is currently expanding the playlist then return true
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return whether we are currently loading or expanding the playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		// If the playlist manager is currently loading or expanding the playlist then return true
		PlaylistStatus status = readStatus(context);
		// Reads the persisted status, so it works without a reference to the service.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return whether we are currently saving or expanding the playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		// If the playlist manager is currently saving or expanding the playlist then return true
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		
		// Replaces the playlist that ACTION_SAVE and ACTION_EXPAND work on.
		Audio472457_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Return the prefix used for the intent actions and broadcasts of the playlist manager. 
	 *  
	 * @return the prefix as a string
	 */
	public static String getPrefix() {
		
		return "com.cyvinex.akoncollectionalbum.Audio472457.PlaylistManager.";
	}
	
	/**
	 * This key and the preference file name are shared by writeStatus and readStatus.
	 */
	private static final String PREF_STATUS						= "STATUS";
	/**
	 * The default maximum age of the playlist in days, used when the load intent doesn't specify one.
	 */
	private static final int DEFAULT_MAX_AGE_DAYS				= 1;

	
	/** Intent parameters */
	/** The action we want to invoke to make the playlist be loaded from the given file */
	public static final String ACTION_LOAD						= getPrefix() + "action.LOAD";
	/** The action we want to invoke to make the playlist be saved */
	public static final String ACTION_SAVE						= getPrefix() + "action.SAVE";
	/** The action we want to invoke to make the playlist be expanded, optionally saving it afterwards */
	public static final String ACTION_EXPAND					= getPrefix() + "action.EXPAND";
	/** The action we want to invoke to cancel any loading or expanding in progress */
	public static final String ACTION_CANCEL					= getPrefix() + "action.CANCEL";
	/** An extra specifying the file from which the playlist should be loaded, or to which it should be saved */
	public static final String EXTRA_FILENAME					= "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILENAME";
	/** An extra specifying the id of the playlist */
	public static final String EXTRA_PLAYLIST_ID				= "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.PLAYLIST_ID";
	/** An extra specifying the maximum age of the playlist file in milliseconds */
	public static final String EXTRA_MAX_AGE_MILLISECS			= "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** An extra specifying the status of the playlist manager (e.g. whether loading, expanding or saving failed or was cancelled) */
	public static final String EXTRA_STATUS						= "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.STATUS";
	/** An extra specifying the resource id of the string array of file names used for expanding the playlist */
	public static final String EXTRA_FILES_RES_ID				= "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILES_RES_ID";
	/** An extra specifying the resource id of the string array of track titles used for expanding the playlist */
	public static final String EXTRA_TITLES_RES_ID				= "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.TITLES_RES_ID";
	/** An extra specifying the resource id of the string array of track descriptions used for expanding the playlist */
	public static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** An extra specifying the resource id of the string array of track types used for expanding the playlist */
	public static final String EXTRA_TRACK_TYPES_RES_ID			= "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** An extra specifying whether the playlist should be saved afterwards */
	public static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
	/** Broadcasts */
	/** The broadcast message that we send once the playlist has been loaded */
	public static final String ACTION_PLAYLIST_LOADED			= getPrefix() + "broadcast.PLAYLIST_LOADED";
	/** The broadcast message that we send when the playlist couldn't be loaded */
	public static final String ACTION_PLAYLIST_NOT_LOADED		= getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** The broadcast message that we send once the playlist has been saved */
	public static final String ACTION_PLAYLIST_SAVED			= getPrefix() + "broadcast.PLAYLIST_SAVED";
	/** The broadcast message that we send once the playlist has been expanded */
	public static final String ACTION_PLAYLIST_EXPANDED			= getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** The broadcast message that we send when loading, expanding or saving failed or was cancelled */
	public static final String ACTION_ERROR						= getPrefix() + "broadcast.ERROR";
}
