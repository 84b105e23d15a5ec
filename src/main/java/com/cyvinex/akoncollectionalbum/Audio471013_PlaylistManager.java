/*
 * Runs playlist work off the main thread as an IntentService: each LOAD, SAVE or EXPAND intent is
 * handled in turn by onHandleIntent, which drives a Playlist.PlaylistLoader or
 * Playlist.PlaylistExpander and reports the outcome through local broadcasts. Each setStatus call
 * records a PlaylistStatus both in the volatile status field and in private shared preferences, so
 * the static readStatus helpers can check progress from other components without binding to the
 * service. The playlist last loaded or expanded is held in the static currentPlaylist, which SAVE
 * and EXPAND read and which AudioService is told about. A CANCEL intent is caught in
 * onStartCommand on the calling thread, setting flags that the worker checks.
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

/**
 * Manages loading, expanding and saving of playlists.
 *
 */
public class Audio471013_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL intent in onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class resets it for the life of the instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last passed to setStatus; broadcasts copy its name into the STATUS extra,
     * and onDestroy reads it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load or save, and marked cancelled from onStartCommand or onDestroy on
     * another thread, so it is volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared with callers of the package-level accessors and outlives a single
     * service instance.
     */
    private static Playlist currentPlaylist;

    public static String getPrefsName() {
    	return "com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Lets other components hand in the playlist that later SAVE or EXPAND intents will work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
	/**
	 * @return Last saved status
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            contextWrapper.getSharedPreferences(
            	"com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains("STATUS")) {
                // setStatus stores PlaylistStatus.name(), which valueOf maps back to the constant.
                status = 
                    PlaylistStatus.valueOf(
                                prefs.getString("STATUS",
                                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
	}
	
	/**
	 * @param contextWrapper
	 * 		An Android context
	 * @return true if the status is EXPANDING, false otherwise
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == 
			Audio471013_PlaylistManager.readStatus(contextWrapper);
	}

	/**
	 * @param contextWrapper
	 * 		An Android context
	 * @return true if the status is LOADING or EXPANDING, 
	 * 		   false otherwise
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		// Preferences are read once so both comparisons test the same value.
		PlaylistStatus status = 
			Audio471013_PlaylistManager.readStatus(contextWrapper);
		return PlaylistStatus.LOADING == status || 
		       PlaylistStatus.EXPANDING == status;
	}

	/**
	 * @param contextWrapper
	 * 		An Android context
	 * @return true if the status is SAVING or EXPANDING, 
	 * 		   false otherwise
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = 
			Audio471013_PlaylistManager.readStatus(contextWrapper);
		return PlaylistStatus.SAVING == status || 
			   PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Constructs a Intent to load the playlist from the given filename
	 * 
	 * @param context
	 * 		The app's context
	 * @param filename
	 * 		Name of the file from where we will load the playlist.
	 * @return The Intent
	 */
	static Intent createLoadIntent(final Context context, 
			 						  	    final String filename) {
	   	// The explicit component plus the LOAD action routes this intent to the load branch of
	   	// onHandleIntent.
	   	Intent intent = new Intent(
	   		"com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager.action.LOAD", 
			  	       null,
			  	       context,
			  	       Audio471013_PlaylistManager.class);	    		  	    		  	    	
	   	intent.putExtra(
    		"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILENAME", 
    		filename);
	   	// A max age of 0 turns off the staleness check in loadPlaylist; an intent lacking this
	   	// extra falls back to one day there instead.
	   	intent.putExtra(
	   		"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 
    		0L);
	   	
		return intent;
	}
	
	/**
	 *  Constructor
	 */
	public Audio471013_PlaylistManager() {
		
		// The name labels the IntentService worker thread.
		super("Audio471013_PlaylistManager");
	}
	
	@Override 
	public void onCreate() {
		super.onCreate();
		
		// Must be set before any onHandleIntent call, since every outcome is reported through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only an unfinished load is marked cancelled, while
		// any unfinished expansion is cancelled below.
		if( status != PlaylistStatus.SAVING ) {
			if( null != this.playlistLoader && 
					(this.playlistLoader.isPending() || 
					 this.playlistLoader.isRunning()) ) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if( null != this.playlistExpander &&
			(this.playlistExpander.isRunning() || this.playlistExpander.isPending() )) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so CANCEL takes effect while the worker may
		// still be busy with an earlier intent; handled in onHandleIntent it would wait behind
		// that work.
		if( null != intent ) {
			if("com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager.action.CANCEL"
					.equals(intent.getAction()) ) {
				this.cancelled = true;
				if( null != this.playlistLoader ) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if( null != this.playlistExpander ) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// Queues the intent, CANCEL included, for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if( null != intent ) {
			String action = intent.getAction();
			if("com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager.action.LOAD".equals(action)) {
				// Load a playlist from a file
				this.setStatus(PlaylistStatus.LOADING);
        	    String filename = 
        	    	intent.getStringExtra(
        	    		"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILENAME");
        	    // The fallback is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; createLoadIntent
        	    // supplies 0 instead.
        	    long maxAgeMillis = 
    				intent.getLongExtra(
    					"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 
    					24 * 60 * 60 * 1000);
        	    // A missing or empty name is reported as ERROR_LOADING before any file is touched.
        	    if( null == filename || "".equals(filename) ) {
        	    	this.setStatus(PlaylistStatus.ERROR_LOADING);
        	    	this.broadcastError(filename, null);
        	    	return;
        	    }
        	    // Returns null on cancellation, failure, a missing file or a stale copy;
        	    // loadPlaylist has already set the status for each case except cancellation.
        	    Playlist playlist = loadPlaylist(filename, maxAgeMillis); 
				// Three outcomes: a playlist with no cancellation is published; no playlist and no
				// cancellation gives PLAYLIST_NOT_LOADED with the status loadPlaylist left, such
				// as NOT_FOUND or STALE; any cancellation gives CANCELLED_LOADING even if a
				// playlist was built.
				if( playlist != null &&
					!(this.cancelled || 
					  (null != this.playlistLoader && 
					   this.playlistLoader.isCancelled()) ||
					  (null != this.playlistExpander &&
					   this.playlistExpander.isCancelled()) )) {
					// Notify the UI thread of already having loaded the
					// playlist
            		if( null != playlist ) {
            			Intent broadcast = new Intent();
            			broadcast.setAction(
            				"com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			// Stored before the broadcast is sent, so a receiver given the id can
            			// already fetch the playlist through getCurrentPlaylist.
            			Audio471013_PlaylistManager.currentPlaylist = playlist;
            			broadcast.putExtra(
            				"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILENAME", filename);
            			broadcast.putExtra(
            					"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.PLAYLIST_ID", 
            					playlist.id);
            			this.broadcastManager.sendBroadcast(broadcast);
            		}
				} else if (!(this.cancelled || 
						       (null != this.playlistLoader && 
						        this.playlistLoader.isCancelled()) ||
						       (null != this.playlistExpander &&
						    	this.playlistExpander.isCancelled()) )) {
					// Report how we were unable to load the playlist
    				Intent broadcast = new Intent();
    				broadcast.setAction(
    					"com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcast.putExtra(
    					"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.STATUS",
    					this.status.name());
        			broadcast.putExtra(
        				"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILENAME", filename);
        			this.broadcastManager.sendBroadcast(broadcast);
				} else {
					// Report we were cancelled
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				    // Carries only the filename; the STATUS extra reads CANCELLED_LOADING.
				    this.broadcastError(filename, null);
				}
			} else if("com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager.action.SAVE".equals(action)) {
				// Save the current playlist
				this.setStatus(PlaylistStatus.SAVING);
        	    String filename = 
        	    	intent.getStringExtra(
        	    		"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILENAME");
        	    // Saves whatever playlist is current; a null playlist or filename ends in
        	    // ERROR_SAVING inside savePlaylist.
        	    savePlaylist(currentPlaylist, filename);
			} else if("com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the current playlist
				this.setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the whole expansion works on one snapshot even if the
				// static field is replaced meanwhile.
				Playlist currentPlaylist = Audio471013_PlaylistManager.currentPlaylist;
				if( null != currentPlaylist ) {
					String playlistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;
                	// Retrieve file to expand
                	String[] filesToExpand = null;
                	// The four ids name string-array resources that are fetched below and handed
                	// together to addTracks.
                	int filesResId = 
                		intent.getIntExtra(
                			"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                	int titlesResId = 
                		intent.getIntExtra(
                			"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descriptionsResId = 
                		intent.getIntExtra(
                			"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int trackTypesResId = intent.getIntExtra(
        				"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	String expandedPlaylistFilename = 
                		intent.getStringExtra(
                			"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILENAME");
                	// Saving is skipped for an empty filename; a null filename passes this test
                	// and is turned away later by savePlaylist as ERROR_SAVING.
                	boolean savePlaylist = 
                		("".equals(expandedPlaylistFilename)) ? false :
                			intent.getBooleanExtra(
                				"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                				false);

                	// A CANCEL that arrived earlier skips building an expander altogether.
                	if( this.cancelled ) {
						// Report we were cancelled
    					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    this.broadcastError(null, currentPlaylist.id);
                	} else if( null != currentPlaylist ) {
    					Resources resources = this.getResources();
                		if( null != resources ) {
                			// A new expander per request, seeded with id and title and then given
                			// the current playlist's description, category, source and image
                			// before tracks are added.
                			this.playlistExpander = 
                				new Playlist.PlaylistExpander(currentPlaylist.id, 
                										 currentPlaylist.title);
                			if( null != this.playlistExpander ) {
		        				filesToExpand = 
		        					resources.getStringArray(filesResId);
		        				String[] titlesToExpand =
		        					resources.getStringArray(titlesResId);
		        				String[] descriptionsToExpand =
		        					resources.getStringArray(descriptionsResId);
		        				String[] trackTypesToExpand =
		        					resources.getStringArray(trackTypesResId);
			        			this.playlistExpander.description = 
			        				currentPlaylist.description;
			        			this.playlistExpander.category = 
			        				currentPlaylist.category;
			        			this.playlistExpander.source = 
			        				currentPlaylist.source;
			        			this.playlistExpander.imageUri =
			        				currentPlaylist.imageUri;
		        				expandedPlaylist = 
		        					this.playlistExpander.addTracks(
		        						filesToExpand,
		        						titlesToExpand,
		        						descriptionsToExpand,
		        						trackTypesToExpand)
		        					 .build(); 
		        				
                			}
                		}
                	}
                	// Cancellation is checked first, so an expander cancelled from onStartCommand
                	// or onDestroy reports CANCELLED_EXPANDING even if build returned a playlist.
                	if( null != this.playlistExpander && 
                			this.playlistExpander.isCancelled()) {
						// Report we were cancelled
    					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    this.broadcastError(null, playlistId);
    				} else if( null != expandedPlaylist ) {
						// The playlist has been expanded	
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the result before the UI broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Send the result back to the UI
	            		if( null != expandedPlaylist ) {
	            			Intent broadcast = new Intent();
	            			broadcast.setAction(
	            				"com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            			// Replaces the current playlist so later SAVE or EXPAND intents act on
	            			// the expanded one.
	            			Audio471013_PlaylistManager.currentPlaylist = expandedPlaylist;
	            			broadcast.putExtra(
	            				"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.PLAYLIST_ID", 
	            				expandedPlaylist.id);
	            			this.broadcastManager.sendBroadcast(broadcast);
	            		}
                    	// Runs after the broadcast; the save sets its own SAVING and then SAVED or
                    	// ERROR_SAVING, overwriting EXPANDED in preferences.
                    	if( savePlaylist ) {
                    		savePlaylist(expandedPlaylist, 
                    					 expandedPlaylistFilename);	                    		
                    	}
                    } else {
    					// Report how we were unable to expand the playlist
    					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					    this.broadcastError(null, playlistId);
    				}
				} else {
					// It was not possible to expand the playlist.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				    // With no current playlist there is neither a filename nor an id to report.
				    this.broadcastError(null, null);
				}
			} else if("com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * @param savePlaylist
	 * 		Playlist to save
	 * @param filename
	 * 		Name of the file into which the playlist should be saved
	 */
	private void savePlaylist(final Playlist savePlaylist, 
							  final String filename) {
		// Starts as failed so every path that misses the success broadcast reports ERROR_SAVING.
		boolean failed = true;
		if(null != savePlaylist && null != filename && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);

	    	// Kept in the field so onDestroy, seeing SAVING, leaves this loader running.
	    	this.playlistLoader = new Playlist.PlaylistLoader(savePlaylist);
	    	if( null != this.playlistLoader ) {
				try {
					this.playlistLoader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(
						"com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
						"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(broadcast);
					failed = false;
				} catch (IOException ioex) {
					// The error is only printed; failed stays true, so it is reported below.
					ioex.printStackTrace();
				}
	    	}
		}
		if(failed) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Loads a playlist from the given filename
	 * 
	 * @param filename
	 * 		Filename of the file that contains the playlist
	 * @param softExpiration
	 * 		Max age in milliseconds; not checked when 0 or less
	 * @return The Playlist
	 */
	private Playlist loadPlaylist(final String filename,
   		 		   					final long softExpiration) {
      	// Stays null on every path except a fresh load.
      	Playlist playlist = null;
		// Stored in the field before loading so onStartCommand or onDestroy can cancel it from
		// another thread.
		this.playlistLoader = 
			new Playlist.PlaylistLoader();
    	if( null != this.playlistLoader ) {
    		// FileNotFoundException is caught before its superclass IOException, so a missing file
    		// is told apart as NOT_FOUND.
    		try {
    			// Taken before load, so the age measures from the loader's timestamp to the moment
    			// loading began.
    			long startTimeMillis = System.currentTimeMillis();

    			this.playlistLoader
    				.load(this, filename);
    			// A loader cancelled while opening returns null without changing the status from
    			// LOADING; one that failed leaves ERROR_LOADING.
    			if( this.playlistLoader.isCancelled() || this.playlistLoader.isFailed() ) {
    				if( this.playlistLoader.isFailed() ) {
    					this.setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				// Nothing left to do.
    				return playlist;
    			}
    			// Example with the one-day default: start 100,000,000 and timestamp 10,000,000
    			// give an age of 90,000,000 ms, above 86,400,000, so STALE; a negative age, a
    			// timestamp later than the start, also counts as stale.
    			long ageMillis =  startTimeMillis - this.playlistLoader.timestamp;
    			if( softExpiration > 0 && 
    				(ageMillis < 0 || ageMillis > softExpiration) ) {
    				this.setStatus(PlaylistStatus.STALE);
    				playlist = null;
    			} else {
    				playlist = this.playlistLoader.
    							createPlaylist(this);
    				this.setStatus(PlaylistStatus.FRESH);
    				// AudioService receives the playlist here, before onHandleIntent decides
    				// whether a cancellation suppresses the LOADED broadcast.
    				AudioService.onPlaylistLoaded(playlist);
    			}
    		} catch (FileNotFoundException fnfex) {
    			// Report that we couldn't find a local version of the file
    			this.setStatus(PlaylistStatus.NOT_FOUND);    	    	
       		} catch (IOException ioex) {
       			// Report we couldn't read the local version of the file
       			ioex.printStackTrace();
    			this.setStatus(PlaylistStatus.ERROR_LOADING);    	    	
       		}
    	} 
       return playlist;
	}
	
	/**
	 * Sets the current status and stores it in the preferences.
	 * 
	 * @param status
	 * 		New status code
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds this service's broadcasts; the preference lets readStatus see the same
		// value from other components.
		this.status = status;
		SharedPreferences prefs = 
            this.getSharedPreferences(
            	"com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously; setStatus is called only from onHandleIntent and
				// the load and save helpers it runs, all on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Reports an error by broadcasting an appropriate intent.
	 * 
	 * @param filename
	 * 		Filename of the file that contains the playlist
	 * @param playlistID
	 * 		ID of the playlist concerned
	 */
	private void broadcastError(final String filename, final String playlistID) {
		// Errors and cancellations share this one action; receivers tell them apart by the STATUS
		// extra, with filename and id added only when not null.
		Intent broadcast = new Intent();
		broadcast.setAction(
			"com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
			"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.STATUS", this.status.name());
		if( null != filename ) {
			broadcast.putExtra(
				"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILENAME", filename);
		}
		if( null != playlistID ) {
			broadcast.putExtra(
				"com.cyvinex.akoncollectionalbum.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}
}
