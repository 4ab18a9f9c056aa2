/*
 * Derives the status-page url from a stream uri, reads the page line by line and returns the first
 * line that ShoutcastMetadata can parse. onPostExecute sends that result to onMetadataReady. When
 * nothing was found or reading failed, it sends the original uri to onInfoReady instead.
 */
package com.evretec.notification.sounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a stream server's SHOUTcast v1 status page (the server root +
 * "/7.html"), executed with the stream's uri.
 */
public class NetworkTrackInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {

	/**
	 * Receives the result.
	 */
	public interface Listener {
		/**
		 * Called when the page holds no status or cannot be read.
		 *
		 * @param html
		 *            the source uri the task was given.
		 */
		void onInfoReady(String html);

		void onMetadataReady(ShoutcastMetadata metadata);
	}

	private final Listener listener;

	/**
	 * Set in doInBackground and read in onPostExecute, which must run after it.
	 */
	private String source;

	public NetworkTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... uris) {
		this.source = uris[0];
		try {
			// The absolute path replaces the stream's path: a uri with path /stream keeps its host
			// and port and gets the path /7.html.
			URLConnection connection = new URL(new URL(this.source), "/7.html")
					.openConnection();
			// The server sends the page, not the stream, only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Either timeout throws an IOException, which ends in onInfoReady rather than a task
			// that never finishes.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"))) {
				for (String line; (line = reader.readLine()) != null;) {
					ShoutcastMetadata metadata = ShoutcastMetadata.parse(line);
					if (metadata != null) {
						return metadata;
					}
				}
			}
		} catch (IOException e) {
			// Reported as a page without status.
		}
		return null;
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		if (metadata != null) {
			this.listener.onMetadataReady(metadata);
		} else {
			this.listener.onInfoReady(this.source);
		}
	}
}
