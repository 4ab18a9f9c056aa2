/*
 * Tracks per-uri download records for cached audio in an access-ordered LinkedHashMap that drops
 * the least recently used entry, and deletes its file, once the size is exceeded. Public methods
 * lock the map; setters go through item(), which creates missing records, while getters fall back
 * to the shared empty item. write and read keep the records in recency order, and mergeFrom folds
 * in another map's downloads.
 */
package com.evretec.notification.sounds;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by uri, holding at most a fixed number of them: the least recently used item is
 * dropped, and its file deleted, when a new one goes past the size. Setters create the item when the
 * uri is new.
 */
public class AudioCacheMap {
	/** Told when an item past the size is dropped; deleted is false when its file could not be deleted. */
	public interface EvictionListener {
		void onEvicted(String uri, String path, boolean deleted);
	}

	/** Placeholder map with no listeners. */
	static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

	/**
	 * Both listeners are read once into a local before use, so clearing one from another thread
	 * between the null check and the call has no effect.
	 */
	volatile StatusListener statusListener;
	volatile EvictionListener evictionListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int size, EvictionListener evictionListener) {
		this.evictionListener = evictionListener;
		// The third argument true orders entries by access: get and put move an entry to the end,
		// so the head is the least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// E.g. size 2 holding a then b: getItem(a) reorders to b, a, and adding c drops b.
				if (size() <= size) return false;
				String path = eldest.getValue().path;
				File file = new File(path);
				// A file that is already gone counts as deleted; the entry is removed even when
				// deletion fails.
				boolean deleted = !file.exists() || file.delete();
				EvictionListener listener = AudioCacheMap.this.evictionListener;
				if (listener != null) listener.onEvicted(eldest.getKey(), path, deleted);
				return true;
			}
		};
	}

	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	/** The item kept for uri, or CacheItem.empty(). */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// Does not insert, though a hit still counts as a use for eviction order.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isStored(String uri) {
		return items.containsKey(uri);
	}

	/** True when the item is marked downloaded (its file may since have gone). */
	public synchronized boolean hasFile(String uri) {
		return getItem(uri).downloaded;
	}

	public synchronized String getFilePath(String uri) {
		return getItem(uri).path;
	}

	public synchronized String getFileName(String uri) {
		return new File(getItem(uri).path).getName();
	}

	public synchronized CacheItem.CacheState getState(String uri) {
		return getItem(uri).state;
	}

	public synchronized void setState(String uri, CacheItem.CacheState state) {
		item(uri).state = state;
		StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(uri, state);
	}

	public synchronized void setFlag(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	public synchronized void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	public synchronized void setProgressState(String uri, int progress, CacheItem.CacheState state) {
		item(uri).progress = progress;
		setState(uri, state);
	}

	public synchronized void setPath(String uri, String path) {
		item(uri).path = path;
	}

	/** A path in getDirectory(), named after the uri, where no file exists yet. */
	public String createPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// Characters other than letters, digits, underscore, dot and hyphen become underscores; a
		// uri with no path segment is named audio.
		name = name == null ? "audio" : name.replaceAll("[^\\w.-]", "_");
		File file = new File(getDirectory(), name);
		// On a clash the name gets a counter prefix: bell.mp3, then 1_bell.mp3, 2_bell.mp3 and so
		// on.
		for (int i = 1; file.exists(); i++) file = new File(getDirectory(), i + "_" + name);
		return file.getAbsolutePath();
	}

	public String getDirectory() {
		return Environment.getExternalStorageDirectory() + "/Android/data/com.evretec.notification.sounds/files/audio";
	}

	/** Takes the other map's downloaded items that this one lacks or has not downloaded. */
	public void mergeFrom(AudioCacheMap other) {
		ArrayList<CacheItem> others;
		// The other map's items are copied under its own lock first, so the two locks are never
		// held together.
		synchronized (other) {
			others = new ArrayList<>(other.items.values());
		}
		synchronized (this) {
			for (CacheItem from : others) {
				// Records already downloaded here win; otherwise the other map's path, progress
				// and state are copied over.
				if (!from.downloaded || hasFile(from.filename)) continue;
				CacheItem item = item(from.filename);
				item.downloaded = true;
				item.path = from.path;
				item.progress = from.progress;
				item.state = from.state;
			}
		}
	}

	/** Writes the items, least recently used first; the caller closes the stream. */
	synchronized void write(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
		out.writeInt(items.size());
		// Iteration does not change access order, and read re-adds the items in the same sequence,
		// restoring recency.
		for (CacheItem item : items.values()) {
			out.writeUTF(item.filename);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.path);
			out.writeInt(item.progress);
			out.writeUTF(item.state.name());
		}
		out.flush();
	}

	/** Adds the items written by write; the caller closes the stream. */
	synchronized void read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = item(in.readUTF());
			item.downloaded = in.readBoolean();
			item.path = in.readUTF();
			item.progress = in.readInt();
			try {
				// An unknown state name is reported as an IOException, so callers handle only
				// IOException; items read before it stay in the map.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
		}
	}
}
