package com.cyvinex.akoncollectionalbum;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The fields of a track's ID3v1 tag: the last 128 bytes of its file, starting
 * with "TAG".
 */
final class TrackInfo {
	String title;
	String artist;
	String album;
	String year;
	String comment;
	/**
	 * The genre's number
	 */
	String genre;

	/**
	 * @param path
	 * 		The track's file
	 * @return The tag's fields, or null when the file has no tag
	 * @throws IOException
	 * 		When the file can't be read
	 */
	static TrackInfo read(final String path) throws IOException {
		final byte[] tag = new byte[128];
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			// A file shorter than 128 bytes can't hold a tag.
			if (file.length() < tag.length) {
				return null;
			}
			// For example, the tag of a 5000-byte file starts at offset 4872.
			file.seek(file.length() - tag.length);
			file.readFully(tag);
		}
		if ('T' != tag[0] || 'A' != tag[1] || 'G' != tag[2]) {
			return null;
		}
		final TrackInfo trackInfo = new TrackInfo();
		// Layout: 3 bytes "TAG", 30 title, 30 artist, 30 album, 4 year, 30 comment and 1 genre,
		// which adds up to 128.
		trackInfo.title = text(tag, 3, 30);
		trackInfo.artist = text(tag, 33, 30);
		trackInfo.album = text(tag, 63, 30);
		trackInfo.year = text(tag, 93, 4);
		// An ID3v1.1 track number follows a zero byte, where the text ends.
		trackInfo.comment = text(tag, 97, 30);
		// Masking with 0xff makes the byte unsigned, so 0xFF reads as "255", not "-1".
		trackInfo.genre = String.valueOf(tag[127] & 0xff);
		return trackInfo;
	}

	/**
	 * @return The field's text up to its first zero byte, without padding spaces
	 */
	private static String text(final byte[] tag, final int offset, final int length) {
		int end = offset;
		// Stops at the first zero byte or at the field's end, since a full field has no
		// terminator.
		while (end < offset + length && 0 != tag[end]) {
			end++;
		}
		// ISO-8859-1 maps each byte to one char, so any byte decodes.
		return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
	}
}
