package com.cyvinex.akoncollectionalbum;

import android.widget.Toast;

/**
 * Removes the dialog and shows an error when the track info could not be
 * retrieved.
 *
 */
final class TrackInfoErrorRunnable implements Runnable {
	/**
	 * The activity that owns this listener
	 */
	final Audio471013 audio;

	/**
	 * @param audio471013
	 * 		The audio activity that owns this listener
	 */
	TrackInfoErrorRunnable(final Audio471013 audio471013) {
		super();
		this.audio = audio471013;
	}

	@Override
	public final void run() {
    	// This only closes the progress dialog and shows a toast. The activity's track fields are
    	// left untouched.
    	this.audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
