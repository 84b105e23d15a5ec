/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.cyvinex.akoncollectionalbum;

import android.widget.Toast;

final class Audio472455$19 implements Runnable {
	final Audio472455 owner;

	Audio472455$19(Audio472455 audio472455) 

	{
		owner = audio472455;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
