/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast over one
 * Audio472461.
 */
package com.cyvinex.akoncollectionalbum;

import android.widget.Toast;

final class Audio472461$19 implements Runnable {
	final Audio472461 audio;
	Audio472461$19(Audio472461 audio) { this.audio = audio;}
    @Override
    public final void run() {
    	audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
