/*
 * Reads metadata on a background thread and hands the result, or null on failure, to the listener
 * on the main thread.
 */
package com.evretec.notification.sounds;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads the info of a track given by a remote uri or a file path.
 */
public class UriTrackInfoTask extends TrackInfoTask<String, MultimediaInfo> {

	private final Listener listener;

	public UriTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected MultimediaInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Network urls use the overload that takes headers, here with no headers; anything
			// else is treated as a local path.
			if (URLUtil.isNetworkUrl(uris[0])) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return new MultimediaInfo(retriever);
		} catch (RuntimeException e) {
			// Any runtime failure becomes null, including an empty argument array, since uris[0]
			// is read inside the try.
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(MultimediaInfo info) {
		this.listener.onInfoReady(info);
	}
}
