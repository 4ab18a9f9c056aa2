/*
 * A playlist of AudioItems with a private current index that previous and next move according to
 * RepeatMode. PlaylistBuilder and Expander fill it from parallel track arrays through track(). The
 * constructor fills it from a Storage that has loaded it as JSON, and Storage.save writes it back
 * in the same form. Index lookups go through isValidIndex, so an empty list or a stale index gives
 * null or -1 instead of an exception.
 */
package com.evretec.notification.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * An ordered list of tracks with a current index that moves by the repeat mode.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistType { MANUAL }

	/** MANUAL: the user skipped; AUTOMATIC: a track ended by itself. */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	public String id, name, folder, owner, category, artist, album, genre;
	public PlaylistType type = PlaylistType.MANUAL;
	public int version;
	/** Creation time, or for a loaded playlist the time it was saved. */
	public long timestamp = System.currentTimeMillis();
	public ArrayList<AudioItem> items = new ArrayList<>();
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The audio service's track index as last read by the activity; -1 for none. */
	public int activeIndex = -1;
	/**
	 * Not kept in range: setCurrentIndex and loading store any value, and the getters check it.
	 */
	private int index;

	/**
	 * Used only by the builders in this class, which fill the fields themselves.
	 */
	private Playlist() {
	}

	/**
	 * Builds the playlist that storage has loaded.
	 */
	public Playlist(Storage storage, Context context) {
		// storage.load must have succeeded first; json is null before that.
		JSONObject o = storage.json;
		timestamp = storage.timestamp;
		id = o.optString("id", null);
		name = o.optString("name", null);
		// valueOf throws IllegalArgumentException for a stored name that matches no enum value.
		type = PlaylistType.valueOf(o.optString("type", "MANUAL"));
		folder = o.optString("folder", null);
		owner = o.optString("owner", null);
		version = o.optInt("version");
		repeatMode = RepeatMode.valueOf(o.optString("repeatMode", "OFF"));
		shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", "SEQUENTIAL"));
		// May be out of range for the loaded items; getCurrentIndex then gives -1.
		index = o.optInt("index");
		category = o.optString("category", null);
		artist = o.optString("artist", null);
		album = o.optString("album", null);
		genre = o.optString("genre", null);
		JSONArray array = o.optJSONArray("items");
		// A missing items array leaves the playlist empty.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject j = array.optJSONObject(i);
			AudioItem item = new AudioItem(j.optString("uri", null), j.optString("title", null),
					j.optString("description", null), TrackType.valueOf(j.optString("trackType", "FILE")));
			item.album = j.optString("album", null);
			item.artist = j.optString("artist", null);
			item.year = j.optString("year", null);
			items.add(item);
		}
	}

	/**
	 * @return true when the track files array holds a remote (http or https) entry. Bundled
	 *         sounds alone are built into a playlist at once, without the manager.
	 */
	public static boolean isExpandable(Context context) {
		for (String file : context.getResources().getStringArray(R.array.Audio366374_track_files)) {
			if (new AudioItem(file, null, null, TrackType.URL).isUrl()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prepares the field-by-field comparison of two playlists. Every field compares by value
	 * (items through AudioItem.equals), so there is nothing to prepare: this does nothing.
	 */
	public static void initComparison() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	/**
	 * @return the item, or null for an invalid index.
	 */
	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public String getItemUri(int i) {
		AudioItem item = getItem(i);
		return item == null ? null : item.uri;
	}

	public AudioItem getCurrentItem() {
		return getItem(index);
	}

	/**
	 * @return the current index, or -1 when it is not valid (e.g. an empty playlist).
	 */
	public int getCurrentIndex() {
		return isValidIndex(index) ? index : -1;
	}

	/**
	 * Any value is stored unchecked. While it is invalid, getCurrentItem returns null and next
	 * starts at item 0.
	 */
	public void setCurrentIndex(int i) {
		index = i;
	}

	public boolean isCurrentIndex(int i) {
		// An out-of-range index never equals a valid position, so no row counts as current.
		return isValidIndex(i) && i == index;
	}

	/**
	 * @return true for a playlist with the same id and owner.
	 */
	public boolean isSamePlaylist(Playlist other) {
		// Compares id and owner only; names and items may differ.
		return other != null && EqualityUtils.areEqual(id, other.id)
				&& EqualityUtils.areEqual(owner, other.owner);
	}

	/**
	 * Moves to the previous track, wrapping only with ALL_TRACKS.
	 *
	 * @return the new index, or -1 (index unchanged) when there is none.
	 */
	public int previous() {
		return move(-1);
	}

	/**
	 * Moves to the next track: ONE_TRACK repeats the track when it ended by itself, ALL_TRACKS
	 * wraps to the first, OFF stops after the last.
	 *
	 * @return the new index, or -1 (index unchanged) when there is none.
	 */
	public int next(AdvanceType advanceType) {
		// Only an automatic advance repeats; a manual skip with ONE_TRACK moves on as it does with
		// OFF.
		if (repeatMode == RepeatMode.ONE_TRACK && advanceType == AdvanceType.AUTOMATIC) {
			return getCurrentIndex();
		}
		return move(1);
	}

	private int move(int step) {
		// From an invalid index this starts at -1, so a step of 1 lands on item 0.
		int i = getCurrentIndex() + step;
		if (!isValidIndex(i)) {
			// With OFF or ONE_TRACK at either end, or with an empty list in any mode, the index is
			// kept and -1 is returned.
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
				return -1;
			}
			// Adding the size first keeps the result non-negative: with 3 items, 3 becomes 0 and
			// -1 becomes 2.
			i = (i + items.size()) % items.size();
		}
		index = i;
		return i;
	}

	/**
	 * Makes the item for entry i of the track arrays. A missing title is the file name, a missing
	 * description is empty, a missing type is FILE, and a remote FILE becomes URL.
	 */
	static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
		String file = files[i];
		// The fallback title is the text after the last '/', so "sounds/bell.ogg" gives
		// "bell.ogg"; with no '/' it is the whole file. The type is trimmed and passed to valueOf,
		// which throws for an unknown name.
		AudioItem item = new AudioItem(file, entry(titles, i, file.substring(file.lastIndexOf('/') + 1)),
				entry(descriptions, i, ""), TrackType.valueOf(entry(types, i, "FILE").trim()));
		// A type given as FILE, or left blank, becomes URL for a uri that isUrl accepts.
		if (item.trackType == TrackType.FILE && item.isUrl()) {
			item.trackType = TrackType.URL;
		}
		return item;
	}

	private static String entry(String[] array, int i, String fallback) {
		// A null array, an array shorter than files, or "" at position i yields the fallback, so
		// the optional arrays may be shorter than files.
		return array != null && i < array.length && !array[i].isEmpty() ? array[i] : fallback;
	}

	/**
	 * Builds a playlist from the track arrays.
	 */
	public static class PlaylistBuilder {

		/** Where the tracks come from. */
		public enum SourceType { RESOURCES }

		public String id, owner;
		public PlaylistType playlistType = PlaylistType.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public SourceType sourceType = SourceType.RESOURCES;
		private final ArrayList<AudioItem> items = new ArrayList<>();

		/**
		 * @param context unused; the tracks are passed to setTracks.
		 */
		public PlaylistBuilder(Context context) {
		}

		/**
		 * Replaces rather than appends, so a second call keeps only the second set.
		 */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			items.clear();
			for (int i = 0; i < files.length; i++) {
				items.add(track(files, titles, descriptions, types, i));
			}
		}

		/**
		 * The built playlist starts at index 0 and shares the same AudioItem objects with this
		 * builder's list.
		 */
		public Playlist build() {
			Playlist p = new Playlist();
			p.id = id;
			p.owner = owner;
			p.type = playlistType;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.items.addAll(items);
			return p;
		}
	}

	/**
	 * Reads (load) or writes (save) a playlist as JSON in the app's private files.
	 */
	public static class Storage {

		public enum State { IDLE, RUNNING, DONE, CANCELLED, FAILED }

		/**
		 * volatile, so a state written on one thread is seen by another thread reading
		 * isCancelled.
		 */
		public volatile State state = State.IDLE;
		/** Time of the save. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		/** For loading. */
		public Storage() {
		}

		/** For saving the playlist. */
		public Storage(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Reads the whole file into memory before parsing.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				json = new JSONObject(out.toString("UTF-8"));
				// A file without a timestamp key fails here with a JSONException and ends as
				// FAILED.
				timestamp = json.getLong("timestamp");
				done();
			} catch (IOException | JSONException e) {
				// Both kinds of failure leave the state FAILED and reach the caller as an
				// IOException.
				throw failed(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// The time is taken before writing, and a later load gives it as the playlist's
				// timestamp.
				timestamp = System.currentTimeMillis();
				// save needs the constructor that takes a playlist; the loading constructor leaves
				// it null.
				Playlist p = playlist;
				JSONArray array = new JSONArray();
				for (AudioItem item : p.items) {
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("album", item.album)
							.put("artist", item.artist).put("year", item.year).put("trackType", item.trackType));
				}
				// Enums are written by name, and null fields are left out.
				JSONObject o = new JSONObject().put("timestamp", timestamp).put("id", p.id)
						.put("name", p.name).put("type", p.type).put("folder", p.folder)
						.put("owner", p.owner).put("version", p.version).put("repeatMode", p.repeatMode)
						.put("shuffleMode", p.shuffleMode).put("index", p.index)
						.put("category", p.category).put("artist", p.artist).put("album", p.album)
						.put("genre", p.genre).put("items", array);
				// index is the playlist's private current index, so loading restores the position.
				out.write(o.toString().getBytes("UTF-8"));
				done();
			} catch (IOException | JSONException e) {
				throw failed(e);
			}
		}

		private void done() {
			// A CANCELLED state set while the task was running is kept instead of being
			// overwritten.
			if (!isCancelled()) {
				state = State.DONE;
			}
		}

		private IOException failed(Exception e) {
			state = State.FAILED;
			// A non-IO exception, here a JSONException, is wrapped so callers handle a single
			// type.
			return e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}

	/**
	 * Builds the full list of items of a playlist from the track arrays; remote entries stay URL
	 * (or STREAM) items, nothing is fetched.
	 */
	public static class Expander {

		public enum State { IDLE, RUNNING, DONE, CANCELLED, FAILED }

		public String category, artist, album, genre;
		public volatile State state = State.IDLE;
		/**
		 * Created empty with index 0. expand adds to it, so expanding twice appends both sets.
		 */
		private final Playlist playlist = new Playlist();

		public Expander(String id, String name) {
			playlist.id = id;
			playlist.name = name;
		}

		/**
		 * Adds the items, stopping when cancelled.
		 *
		 * @return this, whose build() gives the playlist.
		 */
		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.RUNNING;
			// The cancel check runs before each item, so cancel() from another thread stops
			// between items and keeps the ones already added.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.items.add(track(files, titles, descriptions, types, i));
			}
			// A cancelled run stays CANCELLED; any other run ends DONE.
			if (!isCancelled()) {
				state = State.DONE;
			}
			return this;
		}

		/**
		 * Returns the same instance on every call, with the four descriptive fields copied at that
		 * moment.
		 */
		public Playlist build() {
			playlist.category = category;
			playlist.artist = artist;
			playlist.album = album;
			playlist.genre = genre;
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
