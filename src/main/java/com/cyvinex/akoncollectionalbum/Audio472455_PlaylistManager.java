/*
 * A background IntentService that loads, expands and saves one playlist, handling one request at a
 * time and reporting each outcome through local broadcasts. The intent's action picks the work:
 * onHandleIntent runs load, expand and save on the worker thread. A cancel is caught earlier in
 * onStartCommand on the main thread, which flags the running loader and expander. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so the static
 * readStatus and is* helpers can report progress to other components. The loaded or expanded
 * playlist is kept in a static field that callers reach through getCurrentPlaylist and
 * setCurrentPlaylist.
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

public class Audio472455_PlaylistManager extends IntentService {

    /**
     * Actions that onHandleIntent and onStartCommand compare against the incoming intent; only
     * ACTION_LOAD has a factory method here, so the other requests must be built with these exact
     * strings.
     */
    private static final String ACTION_LOAD = "com.cyvinex.akoncollectionalbum.Audio472455.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.cyvinex.akoncollectionalbum.Audio472455.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.cyvinex.akoncollectionalbum.Audio472455.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.cyvinex.akoncollectionalbum.Audio472455.PlaylistManager.action.CANCEL";

    /**
     * Yields "com.cyvinex.akoncollectionalbum.Audio472455.PlaylistManager.", the prefix of every
     * BR_ACTION_ string below, so receivers must register for the full prefixed names.
     */
    public static String getActionPrefix() {
    	return "com.cyvinex.akoncollectionalbum.Audio472455" + ".PlaylistManager" + ".";
    }
    
    private static final String ACTION_INTENT_PREFIX = getActionPrefix();

    /**
     * Extra keys use a different prefix from the actions (no Audio472455 segment); senders and
     * receivers must use these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.cyvinex.akoncollectionalbum.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
    /**
     * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, EXPANDED
     * carries the playlist id, SAVED carries the filename, and ERROR carries the status plus
     * whichever of filename and playlist id is non-null.
     */
    private static final String BR_ACTION_PLAYLIST_LOADED = ACTION_INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BR_ACTION_PLAYLIST_NOT_LOADED = ACTION_INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BR_ACTION_PLAYLIST_EXPANDED = ACTION_INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BR_ACTION_PLAYLIST_SAVED = ACTION_INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BR_ACTION_ERROR = ACTION_INTENT_PREFIX + "broadcast.ERROR";
    
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread; status is mirrored to shared preferences by
	 * setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue
	 * drains; it is replaced after each successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by a cancel intent in onStartCommand and never cleared on this instance, so later
	 * requests on the same instance are also treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;

    public Audio472455_PlaylistManager() {
        super(Audio472455_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit intent for this service that takes the ACTION_LOAD branch of
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(
    			ACTION_LOAD,
                null,
                context,
                Audio472455_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// Max age is 24 hours by default; make it 0 for infinite
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}		
    
    /**
     * Returns null when cancelled, failed, stale, missing or unreadable; the status shows which,
     * except after a cancel in open, where it stays LOADING.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		// Stored in the field before loading starts, so a cancel in onStartCommand or onDestroy
		// can mark this loader CANCELLED mid-load.
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
	        return playlist;
	    }
		
		try {
			// Captured before the load, so the time spent reading the file does not count toward
			// the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Failure outranks cancellation here: a loader that is both cancelled and failed still
			// sets ERROR_LOADING, which onHandleIntent then overwrites with CANCELLED_LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			// Example: maxAgeMillis 86400000 and a timestamp 100000 ms before now gives age
			// 100000, so the playlist is fresh; a timestamp later than now gives a negative age
			// and is treated as STALE.
			long age = now - loader.timestamp;
			if (maxAgeMillis > 0
				&& (age < 0 || age > maxAgeMillis)) {
				
				setStatus(PlaylistStatus.STALE);
				return null;
			}
					
			// AudioService is told about the playlist before onHandleIntent stores it in
			// currentPlaylist and broadcasts it.
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
	        
	    	return playlist;
		} 
		catch (FileNotFoundException e) {
			// This catch must come before the IOException one, because FileNotFoundException is
			// its subclass; otherwise NOT_FOUND would never be reported.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}	
    
    /**
     * Reads the value that setStatus writes to the same preferences file and key, and returns
     * UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = cw.getSharedPreferences(
        		"com.cyvinex.akoncollectionalbum.Audio472455" + ".PlaylistManager",
        		Context.MODE_PRIVATE);

        if (null != prefs) {
        	String statusString;
        	if (prefs.contains("STATUS")){
        		statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        		status = PlaylistStatus.valueOf (statusString);
        	}
        }    	
    	
    	return status;
    }
    
    /**
     * EXPANDING counts as loading too, so callers wait through both phases.
     */
    static boolean isLoading(ContextWrapper cw) {
    	
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.LOADING)
    			|| (status == PlaylistStatus.EXPANDING);
    }    
    
    static boolean isExpanding(ContextWrapper cw) {
    	
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
   static boolean isSavingOrExpanding(ContextWrapper cw) {
    	
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.SAVING)
    			|| (status == PlaylistStatus.EXPANDING);
    }   
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; if either is missing, or the save throws
     * IOException, the method ends with ERROR_SAVING and an error broadcast. The loader is
     * replaced by one wrapping the playlist, and the SAVING status keeps onDestroy from cancelling
     * it.
     */
    private void savePlaylist(Playlist playlist, String filename) {

    	if (null != playlist
    		&& null != filename && !"".equals(filename)) {
    		
    		setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
    		if (null == loader) {
	            return;
	        }

    		try {
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    	    	
    	        Intent intent = new Intent();
    	        intent.setAction(BR_ACTION_PLAYLIST_SAVED);
    	        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	        intent.putExtra(EXTRA_FILENAME, filename);
    	        localBroadcastManager.sendBroadcast(intent);
    	        return;		
    			
    	    	} 
    		catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * The field is updated first, then the value is written with commit, which is synchronous, so
     * readStatus in another component sees the new status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	
		this.status = status;

		
        SharedPreferences prefs = this.getSharedPreferences(
        		"com.cyvinex.akoncollectionalbum.Audio472455" + ".PlaylistManager",
        		Context.MODE_PRIVATE);

        if (null != prefs) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
        	}
        }
    }
    
    /**
     * The status extra comes from the field, so callers set the error status before broadcasting.
     */
    private void broadcastError(String filename, String playlistId) {
    	
        Intent intent = new Intent();
        intent.setAction(BR_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);    	
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
		// Must exist before onHandleIntent runs, since every branch sends its result through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so a save in progress is not marked cancelled;
        // the expander is stopped through cancel(), the loader by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
		    	if (loader.isPending() || loader.isRunning()) {
		    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    	}
		    }
	    }
    	if (expander != null) {
	    	if (expander.isPending() || expander.isRunning()) {
	    		expander.cancel();
	    	}
	    }
        
        super.onDestroy();
    }    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            // LOADING is recorded before the filename is checked, so isLoading reports true for
            // the whole request.
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age defaults to 86400000 ms (24 hours);
                // createLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                		86400000L);

                if (null != filename && !"".equals(filename)) {
                	
                	Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                	
                	// Cancellation is checked before the result, so a playlist that finished
                	// loading just as a cancel arrived is dropped and reported as
                	// CANCELLED_LOADING.
                	if (cancelled
            			|| (loader != null && loader.isCancelled())
        				|| (expander != null && expander.isCancelled())) {
                	
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                } 
                	else if (newPlaylist != null) {

        				if (newPlaylist != null) {
		    	        		
		    	            Intent newIntent = new Intent();
		    	            newIntent.setAction(BR_ACTION_PLAYLIST_LOADED);
		    	            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	            // Set before the broadcast so receivers calling getCurrentPlaylist see
		    	            // the new playlist.
		    	            currentPlaylist = newPlaylist;
		    	            newIntent.putExtra(EXTRA_FILENAME, filename);
		    	            newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    	            localBroadcastManager.sendBroadcast(newIntent);  	        		
        				}
                	}
                	else {
                		// The status extra holds whatever loadPlaylist left, such as STALE or
                		// NOT_FOUND, so receivers can tell why nothing loaded.
                		Intent newIntent = new Intent();
	    	            newIntent.setAction(BR_ACTION_PLAYLIST_NOT_LOADED);
	    	            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            newIntent.putExtra(EXTRA_STATUS, status.name());
	    	            newIntent.putExtra(EXTRA_FILENAME, filename);
	    	            localBroadcastManager.sendBroadcast(newIntent);  	    	        	
                	}
                }
                else {
                	// A null or empty filename is reported as ERROR_LOADING without touching the
                	// loader.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
                
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	// Expansion works on the playlist already held in currentPlaylist; a fresh load or
            	// setCurrentPlaylist must come first.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = getCurrentPlaylist();
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = playlist.id;
                // A resource id missing from the intent defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename still follows the extra, and
                // savePlaylist then fails with ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename)
                		? false
                		: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            	
            	Playlist expandedPlaylist = null;
            	
            	if (cancelled) {
            		
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlist.id);
            	}   
            	else if (playlist != null){
	                Resources res = getResources();
	                
	                if (null != res) {

	                	// Stored in the field before the tracks are added, so a cancel in
	                	// onStartCommand can reach it during addTracks.
	                	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                	
	                	if (expander != null) {

	                        String[] files = res.getStringArray(filesResId);
	                        String[] titles = res.getStringArray(titlesResId);
	                        String[] descriptions = res.getStringArray(descriptionsResId);
	                        String[] trackTypes = res.getStringArray(trackTypesResId);
	                        
	                		// Carry the playlist's metadata over to the expanded playlist
	                		expander.creator = playlist.creator;
	                		expander.image = playlist.image;
	                		expander.annotation = playlist.annotation;
	                		expander.info = playlist.info;
	                        
	                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                	}
	                }
            	}
            	
            	// Checked after expansion, so a cancel that arrived while tracks were being added
            	// discards the result and reports CANCELLED_EXPANDING.
            	if ((expander != null && expander.isCancelled())){

        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError (null, playlistId);
            	}
            	else if (null != expandedPlaylist) {
            		
            		setStatus(PlaylistStatus.EXPANDED);
    				// AudioService is notified first, then currentPlaylist is replaced and
    				// EXPANDED is broadcast.
    				AudioService.onPlaylistExpanded(expandedPlaylist);
    				
    		    	if (expandedPlaylist != null) {
    	    	        Intent newIntent = new Intent();
    	    	        newIntent.setAction(BR_ACTION_PLAYLIST_EXPANDED);
    	    	        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    	        currentPlaylist = expandedPlaylist;
    	    	        newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    	    	        localBroadcastManager.sendBroadcast(newIntent);  				
    		    	}
    		    	// Saving runs after the EXPANDED broadcast, so listeners get EXPANDED first,
    		    	// then SAVED or ERROR.
    		    	if (saveAfterExpanding) {
    		    		savePlaylist(expandedPlaylist, filename);
    		    	}
            	}
            	else { 
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	} 
            } 
            else if (ACTION_SAVE.equals(action)) {
            	// SAVING is also set here, before savePlaylist validates its input, so
            	// isSavingOrExpanding reports true at once.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, filename);            
            } 
            else if (ACTION_CANCEL.equals(action)) {
            	
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a load or
     * expansion already running in onHandleIntent. The cancel intent is still passed to super, and
     * stopSelf leads to onDestroy cancelling any pending loader or expander.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	
            	cancelled = true;
            	if (loader != null) {
	            	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            }
            	if (expander != null) {
	            	expander.cancel();
	            }
            	stopSelf();
            }
        }
    	return super.onStartCommand (intent, flags, startId);
    }

}
