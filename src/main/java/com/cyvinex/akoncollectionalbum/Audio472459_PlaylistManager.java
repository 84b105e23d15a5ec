/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time. Each step is recorded as a status persisted to SharedPreferences and announced
 * with a local broadcast. LOAD reads a file, rejects stale data and publishes the result as the
 * static current playlist. EXPAND rebuilds that playlist with tracks from string-array resources
 * and can save it afterwards, while SAVE writes it to a file, so both need a prior LOAD or
 * setCurrentPlaylist call. CANCEL is handled on the main thread in onStartCommand, flagging the
 * running loader or expander.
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

public class Audio472459_PlaylistManager extends IntentService {
	static final String LOAD = getPrefix() + "action.LOAD";
	static final String CANCEL = getPrefix() + "action.CANCEL";
	static final String EXPAND = getPrefix() + "action.EXPAND";
	static final String SAVE = getPrefix() + "action.SAVE";
	
	static final String FILENAME_EXTRA = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILENAME";
	static final String PLAYLIST_ID_EXTRA = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.PLAYLIST_ID";
	static final String MAX_AGE_MILLISECS_EXTRA = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String FILES_RES_ID_EXTRA = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String STATUS_EXTRA = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.STATUS";
	
	static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String ERROR = getPrefix() + "broadcast.ERROR";
	
	private static final String PREFS_NAME = "com.cyvinex.akoncollectionalbum.Audio472459.PlaylistManager";
	
	/**
	 * Replaced on every load and save; onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL intent and checked after loading and around expanding; no code in this class
	 * clears it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist outlives each service instance, which stops once its queue is empty;
	 * written by LOAD, EXPAND and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio472459_PlaylistManager() {
		super("Audio472459_PlaylistManager");
	}

	/**
	 * Without the max-age extra onHandleIntent falls back to one day, so this explicit 0 lets a
	 * saved playlist load whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(LOAD, null, ctx, Audio472459_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L /* milliseconds */); // disables the staleness check
		return intent;
	}
	
	/**
	 * Returns null when loading is cancelled or fails, the data is stale, or the file is missing
	 * or unreadable; every case except cancellation records its own status. The caller, not this
	 * method, sets currentPlaylist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		store = new Playlist.PlaylistLoader();
		
		if (store == null) {
			return null;
		}
		Playlist p = null;
		
		try {
			// Taken before load so the time spent reading does not add to the age.
			long now = System.currentTimeMillis();
					
			store.load(this, filename);
			if (store.isCancelled() || store.isFailed()) {
				if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// With the one-day default of 86,400,000 ms, a file stamped two days ago gives age
			// 172,800,000 and is STALE, as is a future timestamp (negative age); maxAgeMillis of 0
			// or less skips the check.
			long age = now - store.timestamp;
			if (maxAgeMillis > 0) {
				if (age < 0 || age > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			p = store.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(p);

			return p;
		
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	/**
	 * Lets any component with a context read the last persisted status without binding to the
	 * service; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.cyvinex.akoncollectionalbum.Audio472459.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio472459_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an ERROR broadcast; otherwise
	 * the playlist is written through a wrapping loader, ending in SAVED with PLAYLIST_SAVED, or
	 * ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist p, String toFileName) {
		if (p == null || toFileName == null || "".equals(toFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Stored in the shared field so CANCEL can reach this save; onDestroy leaves it alone
		// while status is SAVING.
		store = new Playlist.PlaylistLoader(p);
		
		if (store == null) {
			return;
		}
		
		try {
			store.save(this, toFileName);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(FILENAME_EXTRA, toFileName);
			broadcastManager.sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toFileName, null);
		}
	}
	
	/**
	 * Keeps the in-memory copy for broadcasts and persists with commit, which writes
	 * synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override 
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		
		// Marks an unfinished load cancelled unless a save is in progress, so destroying the
		// service does not abort a write; a running or pending expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the work in progress
	 * at once instead of waiting behind it; the CANCEL intent is still queued through super, where
	 * onHandleIntent matches no action for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null && CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (store != null) {
        		store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {

		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000 /* default of 1 day */); 
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null );
					
					return;
				}
				
				Playlist p = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation wins over the result: a playlist loaded just before CANCEL arrived
				// is dropped and reported as CANCELLED_LOADING.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				if (p == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Status tells receivers why loading failed: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(STATUS_EXTRA, status.name());
					broadcast.putExtra(FILENAME_EXTRA, filename);

					broadcastManager.sendBroadcast(broadcast);
				} else {
					if (p != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set only on success, so a failed load keeps the previous current
						// playlist.
						currentPlaylist = p;
						
						broadcast.putExtra(FILENAME_EXTRA, filename);
						broadcast.putExtra(PLAYLIST_ID_EXTRA, p.id);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist, p = currentPlaylist;
				
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				// Kept so the error broadcasts below still name the playlist being expanded.
				String playlistId = p.id;
				
				// Each id is passed unchecked to getStringArray, so each must name a string-array
				// resource.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// False for an empty filename or an absent flag; a null filename passes here and
				// is then rejected by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
				} else {
					
					if (p != null) {
						playlist = null;

						Resources res = getResources();
						if (res != null) {
							// The rebuilt playlist keeps the current one's id, title, description,
							// album, artist and artwork, and takes its tracks from the four
							// resource arrays.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);
								expander.description = p.description;
								expander.album = p.album;
								expander.artist = p.artist;
								expander.artwork = p.artwork;
								playlist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					} else {
						playlist = null;
					}
				}
				// A cancel landing while the playlist is built discards the result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
					return;
				}
				// Success runs in order: EXPANDED, AudioService notified, current playlist
				// replaced, PLAYLIST_EXPANDED sent, then the optional save moving status to SAVING
				// and SAVED or ERROR_SAVING.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;
						
						broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

						broadcastManager.sendBroadcast(broadcast);
					}
					
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or set, savePlaylist gets null and reports
				// ERROR_SAVING.
				Playlist p = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(p, filename);
			}
		}
		
	}

}
