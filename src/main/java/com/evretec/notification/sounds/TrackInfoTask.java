/*
 * Common base for background tasks that read a track's metadata. It declares the callback that
 * receives the result and a shared helper that frees a MediaMetadataRetriever. Subclasses choose
 * the source type and call release once they are done with a retriever.
 */
package com.evretec.notification.sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that get a track's info in the background.
 *
 * @param <Params>
 *            the source the task is executed with.
 * @param <Result>
 *            the info it gets.
 */
public abstract class TrackInfoTask<Params, Result> extends
		AsyncTask<Params, Void, Result> {

	/**
	 * Receives the info read from a media file.
	 */
	public interface Listener {
		/**
		 * @param info
		 *            the info, or null when the file could not be read.
		 */
		void onInfoReady(MultimediaInfo info);
	}

	/**
	 * Releases a retriever's native resources.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to release.
		}
	}
}
