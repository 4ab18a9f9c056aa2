/*
 * Holds one playable source plus display text, and travels between components as a Parcelable. The
 * uri decides the kind of source: no scheme means an asset name, http or https a downloadable url.
 * areSame compares only normalized uris, while equals compares every field.
 */
package com.evretec.notification.sounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

	/**
	 * Shared and mutable through its public fields, so changing it would change every caller's
	 * empty item.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

	public String uri, title, description, album, artist, year;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * @return the shared item without uri, which matches no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Trims the uri and lower-cases its scheme and host, e.g. " HTTP://Host.com/A.mp3" gives
	 * "http://host.com/A.mp3". A uri without scheme is only trimmed.
	 */
	public static String normalizeUri(String uri) {
		String s = uri.trim();
		int scheme = s.indexOf("://");
		if (scheme < 0) {
			return s;
		}
		int end = s.indexOf('/', scheme + 3);
		if (end < 0) {
			end = s.length();
		}
		// Only the part before the first slash after :// is lower-cased; the path keeps its case.
		return s.substring(0, end).toLowerCase(Locale.ROOT) + s.substring(end);
	}

	/**
	 * @return true when both are null or both point at the same source (normalized uris equal
	 *         ignoring case).
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a.uri == null || b.uri == null) {
			// Two items without uri count as the same.
			return a.uri == b.uri;
		}
		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	/**
	 * @return true for an http or https uri.
	 */
	public boolean isUrl() {
		return uri != null && normalizeUri(uri).matches("(?s)https?://.*");
	}

	/**
	 * @return true for a file name of the app's assets (a uri without scheme).
	 */
	public boolean isAsset() {
		// E.g. sounds/bell.mp3 is an asset name, while anything with :// such as a content or file
		// uri is not.
		return uri != null && !uri.contains("://");
	}

	/**
	 * @return true for a remote file, not a live stream, that can be downloaded.
	 */
	public boolean isCacheable() {
		return isUrl() && !trackType.isLive();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem a = (AudioItem) o;
		// Unlike areSame, every field counts and uris compare exactly; hashCode uses the same
		// fields.
		return Objects.equals(uri, a.uri) && Objects.equals(title, a.title)
				&& Objects.equals(description, a.description) && Objects.equals(album, a.album)
				&& Objects.equals(artist, a.artist) && Objects.equals(year, a.year)
				&& trackType == a.trackType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, title, description, album, artist, year, trackType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		// Fields are written in this order and createFromParcel reads them back in the same order;
		// the enum is stored by name.
		dest.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
