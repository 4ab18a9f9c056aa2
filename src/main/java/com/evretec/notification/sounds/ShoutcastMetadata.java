/*
 * Parses the comma-separated status line of a SHOUTcast v1 7.html page into listener counts,
 * status, bitrate and song title. parse scans one line and returns null when it finds no status.
 * empty() supplies a shared all-zero instance.
 */
package com.evretec.notification.sounds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SHOUTcast v1 server's status, as given by its 7.html page.
 */
public class ShoutcastMetadata {

	/**
	 * "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
	 * at a line start or after a tag; the title runs up to the next tag.
	 */
	private static final Pattern STATUS_LINE = Pattern
			.compile("(?:^|>)\\s*(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),([^<]*)");

	/**
	 * This literal matches the pattern with an empty title, so EMPTY is never null.
	 */
	private static final ShoutcastMetadata EMPTY = parse("0,0,0,0,0,0,");

	/** Nonzero when the stream's source is connected. */
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	/**
	 * Each number has at most nine digits, which keeps it below Integer.MAX_VALUE, so parseInt
	 * does not overflow here.
	 */
	private ShoutcastMetadata(Matcher matcher) {
		// Groups follow the page's field order, not the order of these fields: the second number
		// is the status.
		this.currentListeners = Integer.parseInt(matcher.group(1));
		this.status = Integer.parseInt(matcher.group(2));
		this.peakListeners = Integer.parseInt(matcher.group(3));
		this.maxListeners = Integer.parseInt(matcher.group(4));
		this.uniqueListeners = Integer.parseInt(matcher.group(5));
		this.bitrate = Integer.parseInt(matcher.group(6));
		// For "<body>5,1,9,50,7,128,Song</body>", currentListeners is 5, bitrate is 128 and the
		// title is "Song".
		this.songTitle = matcher.group(7).trim();
	}

	/**
	 * @return the status in a line of the page, or null when it has none.
	 */
	static ShoutcastMetadata parse(String line) {
		Matcher matcher = STATUS_LINE.matcher(line);
		// find, not matches, lets the status sit inside other markup; only the first match in the
		// line is used.
		return matcher.find() ? new ShoutcastMetadata(matcher) : null;
	}

	/**
	 * @return the shared instance that stands for no metadata.
	 */
	public static ShoutcastMetadata empty() {
		return EMPTY;
	}

	/**
	 * @return the song title, "" when none.
	 */
	public String getSongTitle() {
		return this.songTitle;
	}
}
