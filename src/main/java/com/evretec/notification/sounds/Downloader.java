/*
 * Opens an HTTP connection and rejects non-2xx codes and listed media types. It then streams the
 * body to a file in chunk-sized steps, calling the listener between steps so it can track or stop
 * the transfer. The finally block disconnects on every return and exception, and
 * try-with-resources closes both streams.
 */
package com.evretec.notification.sounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a uri to a file over HTTP.
 */
public final class Downloader {
	public interface DownloadListener {
		/** Returns true to stop the download. */
		boolean onProgress(long progress);

		void setTotalBytes(long totalBytes);

		int getChunkSize();
	}

	private Downloader() {
	}

	/**
	 * Reports progress after every chunk and at the end, and returns early, keeping what was
	 * written, when the listener asks to stop. A failed response or an unacceptable content type
	 * throws an IOException.
	 */
	public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
			DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null) {
				// Parameters after ";" are dropped, so "audio/mpeg; charset=x" compares as
				// "audio/mpeg".
				String mediaType = type.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (mediaType.equalsIgnoreCase(unacceptable)) throw new IOException("Unacceptable content type: " + type);
				}
			}
			// getContentLength gives -1 when the server sends no length, so the listener can
			// receive -1 as the total.
			listener.setTotalBytes(connection.getContentLength());
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long total = 0;
				long reported = -1;
				long next = listener.getChunkSize();
				int count;
				// Reads are capped at next - total, so total lands exactly on each chunk boundary:
				// with a chunk of 10000, reads of 8192 and then 1808 reach 10000.
				while ((count = in.read(buffer, 0, (int) Math.min(buffer.length, next - total))) != -1) {
					out.write(buffer, 0, count);
					total += count;
					if (total == next) {
						reported = total;
						if (listener.onProgress(total)) return;
						next += listener.getChunkSize();
					}
				}
				// Reports the remainder once, unless the last read ended on a boundary that was
				// already reported.
				if (total != reported) listener.onProgress(total);
			}
		} finally {
			connection.disconnect();
		}
	}
}
