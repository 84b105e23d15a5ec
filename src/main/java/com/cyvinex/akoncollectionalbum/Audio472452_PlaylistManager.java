/*
 * Runs playlist work on an IntentService worker thread: load intents read a playlist file through
 * a PlaylistLoader, expand intents build a larger playlist from the current one plus string-array
 * resources, and save intents write the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static isLoading,
 * isExpanding and isSaving checks can read progress from any Context without a service instance.
 * Outcomes go out as local broadcasts carrying filename, playlist id or status extras. Successful
 * loads and expansions replace the static current playlist, which later expand and save intents
 * then act on. Cancel intents are caught in onStartCommand on the main thread, so they can flag
 * the job that is already running.
 */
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

public class Audio472452_PlaylistManager extends IntentService 

{
	/**
	 * Actions select a branch of onHandleIntent; ACTION_CANCEL is acted on in onStartCommand, and
	 * its branch in onHandleIntent does nothing.
	 */
	static final String ACTION_LOAD = "com.cyvinex.akoncollectionalbum.Audio472452.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.cyvinex.akoncollectionalbum.Audio472452.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.cyvinex.akoncollectionalbum.Audio472452.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.cyvinex.akoncollectionalbum.Audio472452.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent through LocalBroadcastManager; ERROR covers an empty filename,
	 * cancellation, a missing current playlist and failed saves or expansions, with the status
	 * name as an extra.
	 */
	static final String PLAYLIST_LOADED = "com.cyvinex.akoncollectionalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = "com.cyvinex.akoncollectionalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = "com.cyvinex.akoncollectionalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = "com.cyvinex.akoncollectionalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ERROR = "com.cyvinex.akoncollectionalbum.Audio472452.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys for incoming intents and outgoing broadcasts; EXTRA_FILENAME is used in both
	 * directions.
	 */
	static final String EXTRA_FILENAME = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key holding the latest status name, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.cyvinex.akoncollectionalbum.Audio472452.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. The status field is also what broadcastError and
     * broadcastLoadFailure put in their EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static so it outlives a single service instance; an IntentService stops itself once its
     * queue is empty, and expand and save intents rely on an earlier load, expansion or
     * setCurrentPlaylist call having set it.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcaster; 
   
    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
    }

    
    /**
     * Returns the prefix shared by the action and broadcast strings, e.g. ACTION_LOAD is this
     * prefix followed by "action.LOAD".
     */
    public static String getActionPrefix() {
    	return "com.cyvinex.akoncollectionalbum.Audio472452.PlaylistManager.";
    }
    
    
    /**
     * Create an intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
		
		i.putExtra(EXTRA_FILENAME, filename);
		
		// A maximum age of 0 milliseconds turns off the staleness check when loading.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
    }
    
    /**
     * See if the playlist manager is already busy loading a playlist.
     */
    static boolean isLoading(ContextWrapper cw) {
    	// EXPANDING also counts as loading, so callers see the manager as busy for the whole
    	// load-then-expand sequence.
    	PlaylistStatus status = readStatus(cw);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * See if the playlist manager is already busy expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    
    
    /**
     * See if the playlist manager is already busy saving a playlist.
     */
    static boolean isSaving(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	// EXPANDING also counts as saving because an expansion can end with a save when
    	// EXTRA_SAVE_AFTER_EXPANDING is set.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// The broadcaster has to exist before any intent is handled; onCreate runs before
    	// onStartCommand and onHandleIntent.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread when the service stops, including after the stopSelf in
     * onStartCommand. The SAVING check stops it from marking cancelled the loader that
     * savePlaylist created to write the file, since saves and loads share the loader field.
     */
    @Override
    public void onDestroy() {
    	// If not saving, attempt to cancel any playlist load in progress.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	// Attempt to cancel any playlist expansion in progress.
    	if (expander != null && (expander.isPending() || expander.isRunning()))
        	expander.cancel();
    	
    	super.onDestroy();
    }
    
    /**
     * Handles one intent at a time on the worker thread. Each branch sets its status first, so
     * readers of the preferences see the work in progress before any result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // The 24-hour default, 86,400,000 ms, applies only when the extra is missing;
                // createLoadIntent always puts 0, which disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                
            	if (filename == null || "".equals(filename)) {
            		// Empty filename is treated as an error.
            	    setStatus(PlaylistStatus.ERROR_LOADING);
            	    // A null filename leaves EXTRA_FILENAME out of the error broadcast, while an
            	    // empty one is included.
            	    broadcastError(filename, null);
                    return;
            	}
            	
                // Get the playlist in the filename.  If this is not present, or is stale, 
                // a null is returned as the playlist.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // If loading was cancelled, report it as an error with the cancelled status.
                if (cancelled || 
                		(loader != null && loader.isCancelled()) ||
                		(expander != null && expander.isCancelled())) {
            	    setStatus(PlaylistStatus.CANCELLED_LOADING);
            	    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null) {
                	// The status stays FRESH as set in loadPlaylist, and broadcastLoadSuccess also
                	// makes this the current playlist.
                	broadcastLoadSuccess(filename, playlist);
                    
                } else {
                	// A null playlist past the cancel check means loadPlaylist set STALE,
                	// NOT_FOUND or ERROR_LOADING.
                	broadcastLoadFailure(filename);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// A local reference keeps this intent working on one playlist even if
            	// setCurrentPlaylist replaces the static field during the expansion.
            	final Playlist playlist = currentPlaylist;
            	
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
        		// Captured up front so every later error broadcast can still name the playlist
        		// being expanded.
        		String playlistId = playlist.id;

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);

            	// A missing filename still passes this test; savePlaylist then rejects it with
            	// ERROR_SAVING after the expansion succeeds.
            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	// Expand the specified playlist.
            	Playlist newPlaylist = null;

                // If expanding was cancelled, report it as an error with the cancelled status.
                if (cancelled) {
            	    // The cancelled flag set by onStartCommand is checked before any resource
            	    // arrays are read or an expander is built.
            	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	    broadcastError(null, playlist.id);
            	} else if (playlist != null) {
            		Resources resources = getResources();
            		
            		if (resources != null) {
            			// A new expander is created for each expand intent and stored in the field
            			// so onStartCommand and onDestroy can cancel it mid-build.
            			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            		
            			if (expander != null) {
	                		// The tracks, titles, descriptions and track types come from
	                		// string array resources whose ids are passed in the intent.
	        				String tracks[] = resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
	        				String titles[] = resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
	        				String descriptions[] = resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
	        				String trackTypes[] = resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
	        				
	        				// The expanded playlist keeps the original's description, source,
	        				// category and version; only the id and title go through the
	        				// constructor.
	        				expander.description = playlist.description; 
	        				expander.source = playlist.source;
	        				expander.category = playlist.category;
	        				expander.version = playlist.version;
	        				newPlaylist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
		                }
            		}
            	}
                
                // Cancellation during addTracks or build wins over a non-null result, and a null
                // result without cancellation ends as ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
            	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
		            // Status becomes EXPANDED before the broadcast, and broadcastExpandSuccess
		            // makes newPlaylist the current playlist, so a later save intent writes the
		            // expanded version.
		            setStatus(PlaylistStatus.EXPANDED);
		            
		            AudioService.onPlaylistExpanded(newPlaylist);
		        	broadcastExpandSuccess(newPlaylist);
		        	
		        	if (saveAfterExpanding) {
		        		// When saving follows, the status moves on from EXPANDED to SAVING and
		        		// then to SAVED or ERROR_SAVING.
		        		savePlaylist(newPlaylist, filename);
		        	}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }
    
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new PlaylistLoader kept in the shared loader field. The outcome is SAVED
     * plus a PLAYLIST_SAVED broadcast carrying the filename, or ERROR_SAVING plus an ERROR
     * broadcast when save throws IOException.
     */
    private void savePlaylist(Playlist newPlaylist, String filename) {
        if (newPlaylist == null || filename == null || "".equals(filename)) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
	        return;
        }
        
	    setStatus(PlaylistStatus.SAVING);
	    
	    // Create a new loader with the playlist to be saved.
	    loader = new Playlist.PlaylistLoader(newPlaylist);
	    
	    if (loader == null) {
	    	return;
	    }
	    
        try {
            // Ask the loader to save the playlist to a file with the given name.
            loader.save(this, filename);
            
            setStatus(PlaylistStatus.SAVED);
	        Intent intent = new Intent();
	        
	        intent.setAction(PLAYLIST_SAVED);
	        
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        intent.putExtra(EXTRA_FILENAME, filename);
	        broadcaster.sendBroadcast(intent);
            
        } catch (IOException e) {
        	e.printStackTrace();
        	
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
        }

        
    }
    
    
    
    /**
     * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader reports cancellation without failure, it returns null and
     * leaves the status at LOADING, and onHandleIntent's cancel check then reports
     * CANCELLED_LOADING. Example: with a maximum age of 86,400,000 ms and a timestamp 90,000,000
     * ms before now, the age exceeds the limit and the result is STALE; with a maximum of 0, any
     * timestamp passes.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	    loader = new Playlist.PlaylistLoader();
	    
	    Playlist playlist = null;

	    if (loader != null) {
	        try {    
	        	// The clock is read before loading, so time spent reading the file is not counted
	        	// in the playlist's age.
	        	long now = System.currentTimeMillis();
	        	
	            // Ask the loader to load the playlist from file with the given name.
		        loader.load(this, filename);

		        // Don't go any further if loading was cancelled or failed.
		        if (loader.isCancelled() || loader.isFailed()) {
		        	if (loader.isFailed())
		        		setStatus(PlaylistStatus.ERROR_LOADING);
		        	return playlist;
		        }
		        
		        // A timestamp in the future gives a negative age, treated as stale below.
		        long ageMillisecs = now - loader.timestamp;
		        
		        // Don't process the playlist if it is too old.
		        if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				    setStatus(PlaylistStatus.STALE);
			        return null;
		        }

		        // Ask the loader to create a new playlist.
	            playlist = loader.createPlaylist(this);
	            
	            // FRESH is set and AudioService is notified before onHandleIntent sends the
	            // PLAYLIST_LOADED broadcast.
	            setStatus(PlaylistStatus.FRESH);
            
	            AudioService.onPlaylistLoaded(playlist);
	            
	            return playlist;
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
     * Writes the status to the field and to preferences. commit writes synchronously, so the
     * stored status is updated before the worker thread takes its next step and before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
	    // Save the status so that other components can later read it.
    	status = newStatus;
	    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    
	    if (prefs != null) {
		    SharedPreferences.Editor prefsEditor = prefs.edit();
		    if (prefsEditor != null) {
			    prefsEditor.putString(STATUS_KEY, newStatus.name());
				prefsEditor.commit();
		    }
	    }
    }
    
    
	/**
	 * The current playlist is replaced before the broadcast is sent, so receivers that call
	 * getCurrentPlaylist see the newly loaded one.
	 */
	private void broadcastLoadSuccess(final String filename, final Playlist playlist) {

        if (playlist != null) {
		    // Broadcast the loaded playlist's filename and id.
		    Intent intent = new Intent();
		    intent.setAction(PLAYLIST_LOADED);
	        
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	 
	        setCurrentPlaylist(playlist);
	        
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	        broadcaster.sendBroadcast(intent);
        }
	}
	
	
	private void broadcastLoadFailure(final String filename) {
        // Broadcast that the playlist was not loaded, with the current status.
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        
        intent.addCategory(Intent.CATEGORY_DEFAULT);
  
        // Carries the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING).
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
	}


	/**
	 * EXTRA_STATUS is always present, while the filename and playlist id are added only when
	 * non-null, so receivers must check that they are there.
	 */
	private void broadcastError(final String filename, String playlistId) {
		Intent intent = new Intent();
		
	    intent.setAction(ERROR);
	    
        intent.addCategory(Intent.CATEGORY_DEFAULT);

	    intent.putExtra(EXTRA_STATUS, status.name());
	    
	    if (filename != null)
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    
	    if (playlistId != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		// Send the error.
	    broadcaster.sendBroadcast(intent);
	}
	

	private void broadcastExpandSuccess(final Playlist playlist) {
		
        if (playlist != null) {
		    // Broadcast that the playlist has been expanded.
		    Intent intent = new Intent();
		    intent.setAction(PLAYLIST_EXPANDED);
            
	        intent.addCategory(Intent.CATEGORY_DEFAULT);

	        // Replaces the current playlist before broadcasting, so receivers and later save
	        // intents use the expanded version.
	        setCurrentPlaylist(playlist);
	        
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcaster.sendBroadcast(intent);
        }
	}



	/**
	 * Static, so other components can set the playlist that the next expand or save intent will
	 * use without a running service.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) 

	{
		Audio472452_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Runs on the main thread for each start before the intent is queued, so a cancel can reach a
	 * job that onHandleIntent is still running. The cancel intent is still passed to super and
	 * queued, where onHandleIntent ignores it.
	 */
	@Override

	public int onStartCommand(Intent intent, int flags, int startId) {
		
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		
            	if (loader != null)
                	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	if (expander != null)
                	expander.cancel();
            	
            	stopSelf();
            }
        }

		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it turns the stored name back
	 * into the enum, e.g. "SAVING" becomes PlaylistStatus.SAVING.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusString;
		
	    // Read the last status saved to preferences.
	    SharedPreferences prefs = cw.getSharedPreferences(
	    		PREFS_NAME, 
	    		Context.MODE_PRIVATE);
	    
	    if (prefs != null && prefs.contains(STATUS_KEY)) {
	    	statusString = prefs.getString(
	    		STATUS_KEY, 
	    		PlaylistStatus.UNKNOWN.name());
	    	status = PlaylistStatus.valueOf(statusString);
	    }
	    
	    return status;
	}

}
