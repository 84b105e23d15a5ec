package com.cyvinex.akoncollectionalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache other than the current one. SET_DOWNLOADED
 * (AUDIO_CACHE_FILENAME, KEY, PATH) marks KEY downloaded at PATH in that cache, the registered map
 * when there is one, else the one read from its file (a missing file starts an empty one), and
 * writes the cache file. It broadcasts SAVED, or ERROR, each carrying the request's extras back.
 * It is started with startForegroundService, so every start puts it in the foreground with a
 * notification on the cache service's channel.
 */
public class AudioCacheUpdater extends IntentService {
	private LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on every start, before the intent is queued, because a service started with
		// startForegroundService must enter the foreground promptly each time.
		AudioCacheSaver.startForegroundOnCacheChannel(this, R.string.status_updating_cache, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ((intent == null) || !"com.cyvinex.akoncollectionalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.KEY");
		String path = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.PATH");
		// Stays ERROR unless every step below succeeds; it becomes SAVED only after the file is
		// written.
		String action = "com.cyvinex.akoncollectionalbum.AudioCacheUpdater.broadcast.ERROR";

		// A missing or empty filename, key or path skips the update, and ERROR is still broadcast.
		if ((filename != null) && !filename.isEmpty() && (key != null) && !key.isEmpty()
				&& (path != null) && !path.isEmpty()) {
			try {
				// A map the cache service holds is changed in place, so the service sees the entry
				// without rereading the file.
				AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
				if (cacheMap == null) {
					cacheMap = new AudioCacheMap(null);
					try {
						cacheMap.readFile(this, filename);
					} catch (FileNotFoundException e) {
						// The file is written below with this one entry.
					}
				}
				// All three fields are set before the single write, so the file never holds the
				// entry half updated.
				cacheMap.setPath(key, path);
				cacheMap.setDownloaded(key, true);
				cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				cacheMap.writeFile(this, filename);
				action = "com.cyvinex.akoncollectionalbum.AudioCacheUpdater.broadcast.SAVED";
			} catch (IOException | JSONException e) {
			}
		}
		// Sent once for every SET_DOWNLOADED handled, whether it succeeded or not.
		broadcastManager.sendBroadcast(FileDownloader.createBroadcast(action, intent));
	}
}
