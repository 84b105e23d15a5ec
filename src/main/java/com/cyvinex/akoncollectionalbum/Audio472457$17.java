/*
 * Track-info callback for one AudioItem: it removes dialog 3, fills the track fields from the item
 * and the returned TrackInfo, sets trackInfoShown and shows dialog 2.
 */
package com.cyvinex.akoncollectionalbum;

	final class Audio472457$17 implements TrackInfoCallback {
		final Audio472457 audio;
		final AudioItem item;

		Audio472457$17(Audio472457 audio, AudioItem audioItem) {
			this.audio = audio;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this.audio.removeDialog(3);
			Audio472457.access$5300(this.audio);
			this.audio.trackTitle = this.item.title;
			// A null TrackInfo still shows the dialog, with empty artist, album and description
			// instead of the tag values.
			if (trackInfo != null) {
				this.audio.trackArtist = trackInfo.artist;
				this.audio.trackAlbum = trackInfo.album;
				this.audio.trackDescription = trackInfo.comment;
			} else {
				this.audio.trackArtist = "";
				this.audio.trackAlbum = "";
				this.audio.trackDescription = "";
			}
			this.audio.trackComment = "";
			this.audio.trackUrl = this.item.key;
			Audio472457.access$5100(this.audio);
			this.audio.trackInfoShown = true;
			Audio472457.access$5500(this.audio);
			this.audio.showDialog(2);
		}
	}
