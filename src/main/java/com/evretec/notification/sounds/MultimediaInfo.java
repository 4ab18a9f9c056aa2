/*
 * A snapshot of three metadata fields, read once from a MediaMetadataRetriever in the constructor.
 * The retriever is not kept, so its caller stays in charge of it.
 */
package com.evretec.notification.sounds;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year of a media file; empty strings when unknown.
 */
public class MultimediaInfo {

	private final String artist;
	private final String album;
	private final String year;

	/**
	 * Reads the info from a retriever whose data source is set.
	 */
	MultimediaInfo(MediaMetadataRetriever retriever) {
		this.artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		this.album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		this.year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String extract(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// extractMetadata returns null for a key the file lacks; that becomes "", so the getters
		// never return null.
		return value != null ? value : "";
	}

	public String getArtist() {
		return this.artist;
	}

	public String getAlbum() {
		return this.album;
	}

	public String getYear() {
		return this.year;
	}
}
