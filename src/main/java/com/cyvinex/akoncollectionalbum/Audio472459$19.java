/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.cyvinex.akoncollectionalbum;

import android.widget.Toast;

final class Audio472459$19 implements Runnable
{
	final Audio472459 this$0;
	
	Audio472459$19(Audio472459 audio472459)
	{
		this$0 = audio472459;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
