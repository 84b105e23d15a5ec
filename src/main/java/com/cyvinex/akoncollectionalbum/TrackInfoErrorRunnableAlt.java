/*
 * Closes the activity's dialog 3 and shows a long toast from the unable_to_get_track_info string
 * resource.
 */
package com.cyvinex.akoncollectionalbum;

import android.widget.Toast;

final class TrackInfoErrorRunnableAlt implements Runnable {
	final Audio472452 audio;

	TrackInfoErrorRunnableAlt(final Audio472452 audio472452) {
		super();
		this.audio = audio472452;
	}

	@Override
	public final void run() {
    	this.audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
