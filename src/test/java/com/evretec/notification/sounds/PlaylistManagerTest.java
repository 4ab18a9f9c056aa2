/*
 * Robolectric tests of Audio366374_PlaylistManager, run one intent at a time as a synchronous
 * IntentService, plus tests of Playlist navigation. The current playlist and the last status are
 * static state shared with the service, so setUp clears the playlist and every check reads
 * readStatus after a run. Broadcasts are flattened into a compact string, so each test compares
 * the whole sequence at once.
 */
package com.evretec.notification.sounds;

import static com.evretec.notification.sounds.Audio366374_PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The playlist file name and the id that the test playlists carry.
	 */
	private static final String FILE = "Audio366374_playlist.json", ID = "Audio366374/playlist_0";
	private Application app;
	private final List<Intent> got = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			got.add(i);
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Clears the static current playlist that an earlier test may have left.
		setCurrentPlaylist(null);
		// A fresh LocalBroadcastManager, so receivers left by activities of earlier tests hear nothing.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter f = new IntentFilter();
		for (String a : new String[] { BCAST_PLAYLIST_LOADED, BCAST_PLAYLIST_NOT_LOADED, BCAST_PLAYLIST_EXPANDED,
				BCAST_PLAYLIST_SAVED, BCAST_ERROR }) {
			f.addAction(a);
		}
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private Intent intent(String action, String filename) {
		Intent i = new Intent(action, null, app, Audio366374_PlaylistManager.class);
		return filename == null ? i : i.putExtra(KEY_FILENAME, filename);
	}

	private Intent load(long maxAge) {
		return intent(ACTION_LOAD, FILE).putExtra(KEY_MAX_AGE_MILLISECS, maxAge);
	}

	/**
	 * Points EXPAND at the Audio366374 track arrays and asks for a save afterwards.
	 */
	private Intent expand() {
		return intent(ACTION_EXPAND, FILE).putExtra(KEY_FILES_RES_ID, R.array.Audio366374_track_files)
				.putExtra(KEY_TITLES_RES_ID, R.array.Audio366374_track_titles)
				.putExtra(KEY_DESCRIPTIONS_RES_ID, R.array.Audio366374_track_descriptions)
				.putExtra(KEY_TRACK_TYPES_RES_ID, R.array.Audio366374_track_types)
				.putExtra(KEY_SAVE_AFTER_EXPANDING, true);
	}

	/** Broadcasts since the last call as "ACTION [STATUS] [ID];", then clears them. */
	private String bcasts() {
		Host.idle();
		StringBuilder s = new StringBuilder();
		for (Intent i : got) {
			s.append(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
			// Appends the status and the playlist id only when the broadcast carries them.
			for (String k : new String[] { KEY_STATUS, KEY_PLAYLIST_ID }) {
				s.append(i.hasExtra(k) ? " " + i.getStringExtra(k) : "");
			}
			s.append(';');
		}
		got.clear();
		return s.toString();
	}

	/**
	 * Sends one intent through create, handleIntent and destroy, and returns what it broadcast.
	 */
	private String run(Intent i) {
		Robolectric.buildIntentService(Audio366374_PlaylistManager.class, i).create().handleIntent().destroy();
		return bcasts();
	}

	private PlaylistStatus status() {
		return readStatus(app);
	}

	/**
	 * Only the file array is passed to setTracks; the other three arguments are null.
	 */
	private static Playlist playlist(String... files) {
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(null);
		b.id = ID;
		b.setTracks(files, null, null, null);
		return b.build();
	}

	/** SAVE then LOAD: fresh, with every field kept; stale past the max age; and their error paths. */
	@Test
	public void saveAndLoad() throws Exception {
		// Two items; the second gets every optional field set, so the round trip covers them.
		Playlist p = playlist("a.wav", "http://h/b.mp3");
		AudioItem item = p.items.get(1);
		item.album = "Al";
		item.artist = "Ar";
		item.year = "1999";
		item.trackType = TrackType.STREAM;
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.folder = "dir";
		p.setCurrentIndex(1);
		setCurrentPlaylist(p);
		assertEquals("PLAYLIST_SAVED;", run(intent(ACTION_SAVE, FILE)));
		assertEquals(PlaylistStatus.SAVED, status());

		setCurrentPlaylist(null);
		// LOADED carries the saved id, and the status becomes FRESH.
		assertEquals("PLAYLIST_LOADED " + ID + ";", run(load(DEFAULT_MAX_AGE_MILLISECS)));
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist q = getCurrentPlaylist();
		// Compared with equals, so the fields set above must survive the round trip.
		assertEquals(p.items, q.items);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
		assertEquals(1, q.getCurrentIndex());
		assertEquals("dir", q.folder);

		Path file = app.getFileStreamPath(FILE).toPath();
		JSONObject o = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
		// Pushes the stored timestamp 5000 ms back; with a 4000 ms max age the file is then too
		// old.
		Files.write(file, o.put("timestamp", o.getLong("timestamp") - 5000).toString().getBytes("UTF-8"));
		assertEquals("PLAYLIST_NOT_LOADED STALE;", run(load(4000)));
		assertEquals(PlaylistStatus.STALE, status());

		// Without a filename extra, save and load each end in ERROR with their own status.
		assertEquals("ERROR ERROR_SAVING;", run(intent(ACTION_SAVE, null)));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertEquals("ERROR ERROR_LOADING;", run(intent(ACTION_LOAD, null)));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		// A missing file gives NOT_LOADED with NOT_FOUND rather than an error.
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", run(intent(ACTION_LOAD, "none.json")));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
	}

	/** EXPAND from the track arrays, saved after expanding; without a current playlist an error. */
	@Test
	public void expandAndSave() {
		// There is no current playlist yet, so expanding fails.
		assertEquals("ERROR ERROR_EXPANDING;", run(expand()));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

		setCurrentPlaylist(playlist());
		// The expansion is broadcast first, then the requested save.
		assertEquals("PLAYLIST_EXPANDED " + ID + ";PLAYLIST_SAVED;", run(expand()));
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(app.getFileStreamPath(FILE).exists());
		setCurrentPlaylist(null);
		// A max age of 0 still loads the just-saved file here.
		assertEquals("PLAYLIST_LOADED " + ID + ";", run(load(0)));
		List<String> titles = new ArrayList<>();
		for (AudioItem i : getCurrentPlaylist().items) {
			titles.add(i.title);
		}
		// Titles come from the track titles array, in its order.
		assertEquals(Arrays.asList("Chime", "Beep", "Ding", "Buzz"), titles);
	}

	/** CANCEL reaching the running instance makes its later LOAD and EXPAND end cancelled. */
	@Test
	public void cancel() {
		Playlist p = playlist("a.wav");
		setCurrentPlaylist(p);
		run(intent(ACTION_SAVE, FILE));
		IntentServiceController<Audio366374_PlaylistManager> c = Robolectric
				.buildIntentService(Audio366374_PlaylistManager.class, load(0)).create();
		// CANCEL reaches the same instance before the queued LOAD is handled.
		c.get().onStartCommand(intent(ACTION_CANCEL, null), 0, 1);
		c.handleIntent();
		assertEquals("ERROR CANCELLED_LOADING;", bcasts());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		// Called directly on the same instance: the earlier cancel still applies, and the playlist
		// id is reported.
		c.get().onHandleIntent(expand());
		String b = bcasts();
		assertEquals("ERROR CANCELLED_EXPANDING " + ID + ";", b);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		// A cancelled expansion leaves the very same playlist object in place.
		assertSame(p, getCurrentPlaylist());
		c.destroy();
	}

	/** next/previous by repeat mode: OFF stops at the ends, ONE_TRACK repeats only when a track ends, ALL_TRACKS wraps. */
	@Test
	public void repeatModes() {
		// Walkthrough with three tracks: at index 2 with OFF, an automatic next returns -1 and the
		// index stays 2, and previous gives 1, 0, then -1 at the start. ONE_TRACK repeats index 0
		// on an automatic advance, but a manual next moves to 1. ALL_TRACKS goes manually to 2,
		// wraps automatically to 0, and previous wraps back to 2.
		Playlist p = playlist("a", "b", "c");
		p.setCurrentIndex(2);
		assertEquals(-1, p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		assertEquals(1, p.previous());
		assertEquals(0, p.previous());
		assertEquals(-1, p.previous());
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(0, p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(1, p.next(Playlist.AdvanceType.MANUAL));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(2, p.next(Playlist.AdvanceType.MANUAL));
		assertEquals(0, p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, p.previous());
	}
}
