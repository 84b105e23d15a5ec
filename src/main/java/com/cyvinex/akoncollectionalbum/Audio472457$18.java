/*
 * Runnable that shows dialog 2 for one AudioItem without track details: it removes dialog 3, keeps
 * only the item's title and key, and blanks artist, album, description and comment.
 */
package com.cyvinex.akoncollectionalbum;

	final class Audio472457$18 implements Runnable {
		final Audio472457 audio;
		final AudioItem item;

		Audio472457$18(Audio472457 audio, AudioItem audioItem) {
			this.audio = audio;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			this.audio.removeDialog(3);
			Audio472457.access$5300(this.audio);
			Audio472457.access$5500(this.audio);
			this.audio.trackTitle = this.item.title;
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackDescription = "";
			this.audio.trackComment = "";
			this.audio.trackUrl = this.item.key;
			Audio472457.access$5100(this.audio);
			this.audio.trackInfoShown = true;
			this.audio.showDialog(2);
		}
	}
