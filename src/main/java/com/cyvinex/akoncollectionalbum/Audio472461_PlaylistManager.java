/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the intent action. A load or expansion result
 * is stored in the static currentPlaylist, and expand and save then read it, so they need an
 * earlier load or a setCurrentPlaylist call. Every status change goes through setStatus, which
 * keeps it in a field and in shared preferences, so readStatus and its helpers can query it from
 * other components. A cancel request is handled in onStartCommand on the main thread by flagging
 * the volatile fields that the worker checks.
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
 * Provides a service for asynchronously loading, expanding and saving playlists.
 */
public class Audio472461_PlaylistManager extends IntentService {
    /**
     * Passed to the IntentService constructor, which uses it as the name of the worker thread.
     */
    public static final String NAME = "Audio472461_PlaylistManager";
    public static final String ACTION_LOAD = "com.cyvinex.akoncollectionalbum.Audio472461.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.cyvinex.akoncollectionalbum.Audio472461.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.cyvinex.akoncollectionalbum.Audio472461.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.cyvinex.akoncollectionalbum.Audio472461.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_ERROR = "com.cyvinex.akoncollectionalbum.Audio472461.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.cyvinex.akoncollectionalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyvinex.akoncollectionalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyvinex.akoncollectionalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.cyvinex.akoncollectionalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Returned unchanged by getPrefix; no other code in this class reads it.
     */
    private static final String PREFIX = "com.cyvinex.akoncollectionalbum.Audio472461.PlaylistManager.";
    /**
     * Key under which setStatus stores the status name and from which readStatus reads it, in the
     * same named preferences file.
     */
    public static final String STATUS = "STATUS";

    public static final String EXTRA_FILENAME = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives any single service instance between intents. It is set after a
     * successful load or expansion and by setCurrentPlaylist, and read by the expand and save
     * actions.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last persisted status; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it and mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    public Audio472461_PlaylistManager() {
        super(NAME);
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, whereas an intent without this extra
     * gets the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finishes without cancel or failure and the file
     * passes the age check. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves LOADING unchanged when the loader was cancelled. AudioService is
     * notified before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        if ((loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // Taken before load so the age is measured against the time the request began, not
                // the time reading ended.
                long currentTimeInMillis = System.currentTimeMillis();

                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long age_millisecs = currentTimeInMillis - loader.timestamp;
                    // A zero or negative limit disables the age check. A negative age, meaning a
                    // timestamp later than now, is treated as stale. For example, with a
                    // limit of 3600000 and an age of 7200000, the result is STALE.
                    if (max_age_millisecs <= 0 || ((age_millisecs >= 0) && (age_millisecs <= max_age_millisecs))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the fresh playlist here, before onHandleIntent
                        // stores it in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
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
     * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.cyvinex.akoncollectionalbum.Audio472461.PlaylistManager", MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains(STATUS))) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both helpers report true
     * while an expansion runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
     * error broadcast. A new loader wraps the playlist and replaces the loader field, so a later
     * cancel or onDestroy sees this save loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // For example, if save throws an IOException, saved stays false and receivers get
        // BROADCAST_ERROR with status ERROR_SAVING and the filename.
        if (saved) {
            setStatus(PlaylistStatus.SAVED);

            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistSavedIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in any component of the app
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences("com.cyvinex.akoncollectionalbum.Audio472461.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(STATUS, status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so each caller sets the error status first.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent reaches onHandleIntent, because every broadcasting path
        // uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its loader is left untouched. Otherwise a pending or running
        // load is marked cancelled as the service goes down.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // An expansion still pending or running is cancelled regardless of status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status becomes LOADING before the filename is validated, so a missing filename still
            // passes through LOADING to ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist older than 86400000 ms (24 hours) is treated
                // as stale; createLoadIntent passes 0 to accept any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns. A flag from
                    // onStartCommand, a cancelled loader or a cancelled expander each turn the
                    // result into CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist see the newly loaded playlist.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else { // if (playlist == null)
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers learn the reason from the status, e.g. STALE, NOT_FOUND or
                            // ERROR_LOADING as set in loadPlaylist.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the shared currentPlaylist; with none loaded it ends in
                // ERROR_EXPANDING with an error broadcast that carries no filename or id.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // Callers must pass all four array resource ids. With the default 0,
                    // getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before the tracks are built so that a cancel
                                // arriving on the main thread can reach it during the build.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.description = playlist.description;
                                    expander.category = playlist.category;
                                    // The four arrays are passed in the order files, titles,
                                    // descriptions, track types; the builder copies the playlist's
                                    // author, image URL, description and category.
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancelled expander takes precedence and reports CANCELLED_EXPANDING even
                    // if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (!cancelled) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }

                        // A successful expansion calls AudioService first, then replaces
                        // currentPlaylist and broadcasts the new id.
                        if (expandedPlaylist != null) {
                            Intent expandedPlaylistIntent = new Intent();
                            expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later ACTION_SAVE writes the
                            // expanded version.
                            currentPlaylist = expandedPlaylist;
                            expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedPlaylistIntent);

                            // The save runs on the same worker thread right after the broadcast,
                            // so BROADCAST_PLAYLIST_SAVED follows BROADCAST_PLAYLIST_EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                } else { // if (playlist == null)
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even when savePlaylist then finds no playlist or filename and
                // switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Stop any load or expansion in progress
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
