package com.cyvinex.akoncollectionalbum;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) as JSON to the app's file
 * of that name, and broadcasts SAVED, or ERROR when there is no such cache or the file can't be
 * written, each carrying the request's extras back.
 * It is started with startForegroundService, so every start puts it in the foreground with a
 * notification on the cache service's channel.
 */
public class AudioCacheSaver extends IntentService {
	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A service started with startForegroundService must call startForeground soon, or the
		// system stops it. Calling it on every start covers each request queued behind the running
		// one.
		startForegroundOnCacheChannel(this, R.string.status_saving_cache, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Puts a service started with startForegroundService in the foreground, with a notification
	 * on the cache service's channel.
	 */
	static void startForegroundOnCacheChannel(Service service, int titleId, int notificationId) {
		Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
				.setContentTitle(service.getString(titleId))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build();

		// The same id on every start replaces the notification rather than adding another.
		service.startForeground(notificationId, notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
		// ERROR stands unless the write succeeds, so a missing cache and a failed write report
		// alike.
		String action = "com.cyvinex.akoncollectionalbum.AudioCacheSaver.broadcast.ERROR";

		if (cacheMap != null) {
			try {
				// A failed write leaves action at ERROR.
				cacheMap.writeFile(this, filename);
				action = "com.cyvinex.akoncollectionalbum.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException | JSONException e) {
			}
		}
		// The request's extras go back, so the receiver can match the result to its FILENAME.
		broadcastManager.sendBroadcast(FileDownloader.createBroadcast(action, intent));
	}
}
