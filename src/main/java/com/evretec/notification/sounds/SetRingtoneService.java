/*
 * An IntentService that handles one request at a time on its worker thread; the intent names an
 * AudioItem, an optional asset folder and a RingtoneManager type. onHandleIntent picks the public
 * folder and the MIME type, then copies the sound there from assets or from its url. On Android 10
 * and later the copy goes through the MediaStore, and before that through a plain file. It then
 * sets the new entry as the default. Any IOException, SecurityException or
 * IllegalArgumentException turns the result into an ERROR broadcast.
 */
package com.evretec.notification.sounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a bundled or remote sound to the public ringtone, notification or alarm folder,
 * enters it in the MediaStore and makes it the default sound of that type.
 * Broadcasts RINGTONE_SET, or ERROR with a MESSAGE extra.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Prefix shared by the intent extras and the broadcast actions.
	 */
	private static final String PREFIX = "com.evretec.notification.sounds.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Any type other than notification or alarm goes to the ringtones folder below.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: Environment.DIRECTORY_RINGTONES;
			// Only the last path segment of the uri becomes the file name, for assets and urls
			// alike.
			String name = new File(item.uri).getName();
			// Lowercased so that "BELL.WAV" matches "wav"; a name without a '.' uses the whole
			// name as its extension.
			String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
			String mimeType = "wav".equals(extension) ? "audio/x-wav"
					: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// A non-empty folder prefixes the asset path: folder "sounds" and uri "bell.ogg" open
			// "sounds/bell.ogg".
			String asset = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
			Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			ContentResolver resolver = getContentResolver();
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: shared folders are written through a media store entry, which
				// names the file itself (_data may not be set).
				String relativePath = folderName + "/";
				// Runs before the insert so that an entry with the same folder and name is
				// replaced, not kept beside the new one.
				removeEarlier(MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
						+ MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, name);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
				uri = resolver.insert(collection, values);
				if (uri == null) {
					throw new IOException("The sound could not be added to the media store");
				}
				// The entry exists before its bytes do, so a failed copy deletes it instead of
				// leaving an empty sound.
				try (InputStream in = open(item, asset); OutputStream out = resolver.openOutputStream(uri)) {
					copy(in, out);
				} catch (IOException e) {
					resolver.delete(uri, null, null);
					throw e;
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(folderName);
				// The mkdirs result is ignored; a folder that could not be made surfaces as an
				// IOException when FileOutputStream opens the file.
				dir.mkdirs();
				File file = new File(dir, name);
				try (InputStream in = open(item, asset); OutputStream out = new FileOutputStream(file)) {
					copy(in, out);
				}
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// Runs after the copy, which has already overwritten the file itself, so only the
				// stale database row is dropped before the new insert.
				removeEarlier(MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
				uri = resolver.insert(collection, values);
				if (uri == null) {
					throw new IOException("The sound could not be added to the media store");
				}
			}
			// Needs permission to write system settings; without it, the SecurityException becomes
			// the ERROR broadcast.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | SecurityException | IllegalArgumentException e) {
			// The message may be null for an exception that has none.
			result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "MESSAGE", e.getMessage());
		}
		// LocalBroadcastManager delivers only to receivers registered in this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** A remote sound is read from its url, a bundled one from the assets. */
	private InputStream open(AudioItem item, String asset) throws IOException {
		return item.isUrl() ? new URL(item.uri).openStream() : getAssets().open(asset);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) > 0;) {
			out.write(buffer, 0, count);
		}
	}

	/**
	 * An earlier entry for the same file is replaced rather than repeated. Entries are removed one
	 * by one; one the app may not remove (owned by another app) is left in place.
	 */
	private void removeEarlier(String selection, String... args) {
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		try (Cursor cursor = getContentResolver().query(collection,
				new String[] { MediaStore.MediaColumns._ID }, selection, args, null)) {
			// A null cursor, returned when the query cannot run, leaves nothing to remove.
			while (cursor != null && cursor.moveToNext()) {
				try {
					getContentResolver().delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
				} catch (SecurityException e) {
					// Not ours to remove.
				}
			}
		}
	}
}
