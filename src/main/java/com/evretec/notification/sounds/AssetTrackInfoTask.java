/*
 * Reads the metadata of a bundled asset with MediaMetadataRetriever in doInBackground and passes
 * the result to the listener in onPostExecute.
 */
package com.evretec.notification.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the info of a bundled asset, given its file descriptor, which the
 * task closes.
 */
public class AssetTrackInfoTask extends
		TrackInfoTask<AssetFileDescriptor, MultimediaInfo> {

	private final Listener listener;

	public AssetTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected MultimediaInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only the first descriptor is read; try-with-resources closes it on every path.
		try (AssetFileDescriptor file = files[0]) {
			retriever.setDataSource(file.getFileDescriptor(),
					file.getStartOffset(), file.getLength());
			return new MultimediaInfo(retriever);
		} catch (IOException | RuntimeException e) {
			// Any read failure yields null, which the listener receives as is.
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
