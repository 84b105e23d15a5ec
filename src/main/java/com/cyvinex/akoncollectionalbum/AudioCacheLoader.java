package com.cyvinex.akoncollectionalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into the map registered under that name, or into a new map
 * that is then registered (AudioCacheService.putCache). It broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR (the file does not hold a cache), each carrying the request's extras (FILENAME,
 * MERGE_AND_DELETE) back.
 */
public class AudioCacheLoader extends IntentService {
	private LocalBroadcastManager broadcastManager;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService may pass null when the service is restarted. There is no request to answer
		// then.
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME");
		AudioCacheMap registered = AudioCacheService.getCache(filename);
		// A registered map is filled in place, so whoever holds it sees the loaded entries.
		// Entries it already has in memory are kept.
		AudioCacheMap cacheMap = (registered != null) ? registered : new AudioCacheMap(null);
		String action;

		try {
			cacheMap.readFile(this, filename);
			// A new map is registered only once it is filled.
			if (registered == null) {
				AudioCacheService.putCache(filename, cacheMap);
			}
			action = "com.cyvinex.akoncollectionalbum.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.cyvinex.akoncollectionalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			action = "com.cyvinex.akoncollectionalbum.AudioCacheLoader.broadcast.ERROR";
		}
		// The request's extras go back, so the receiver can tell which FILENAME the result is for.
		broadcastManager.sendBroadcast(FileDownloader.createBroadcast(action, intent));
	}
}
