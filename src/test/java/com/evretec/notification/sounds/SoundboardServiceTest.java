/*
 * Robolectric tests that drive SoundboardService through onStartCommand the way the activity
 * would, and watch its local STATE_CHANGED, TRACK_CHANGED and ERROR broadcasts. setUp creates the
 * service without starting it. It builds the Audio366374 playlist from resource arrays and hands
 * it over with setPlaylist before any command. Each send delivers one command and idles. idleFor
 * moves the main looper clock so the shadow player's track ends and scheduled errors fire. Titles
 * such as Chime at 0, Beep at 1 and Ding at 2 come from those arrays.
 */
package com.evretec.notification.sounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	/**
	 * Common prefix of the command actions, broadcast actions and extra keys, as built in send,
	 * last and state.
	 */
	private static final String P = "com.evretec.notification.sounds.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every matching broadcast in arrival order; last and count search it, and a test may clear it
	 * to look only at later ones.
	 */
	private final List<Intent> got = new ArrayList<>();
	private SoundboardService s;
	private Playlist p;

	@Before
	public void setUp() {
		// Every source lasts 1000 ms with no preparation delay, so idling 1100 ms runs a track
		// past its end.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Only create runs here, so onCreate has run but no start command; commands arrive through
		// send.
		s = Robolectric.buildService(SoundboardService.class).create().get();
		Resources r = app.getResources();
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
		b.id = "Audio366374/playlist_0";
		b.owner = Audio366374.class.getName();
		b.setTracks(r.getStringArray(R.array.Audio366374_track_files), r.getStringArray(R.array.Audio366374_track_titles),
				r.getStringArray(R.array.Audio366374_track_descriptions), r.getStringArray(R.array.Audio366374_track_types));
		p = b.build();
		s.setPlaylist(p);
		IntentFilter f = new IntentFilter();
		for (String a : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "ERROR" }) f.addAction(P + "broadcast." + a);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				got.add(i);
			}
		}, f);
	}

	private void send(String action, int track, Uri data) {
		Intent i = new Intent(P + "soundboard.action." + action, data, app, SoundboardService.class);
		// The track extra is left out when track is negative, so SKIP, STOP and similar commands
		// carry only their action.
		if (track >= 0) i.putExtra(P + "extra.TRACK_INDEX", track);
		// Calls onStartCommand directly with flags and startId 0 rather than going through
		// startService, then idles so posted work and broadcasts run.
		s.onStartCommand(i, 0, 0);
		Host.idle();
	}

	private void send(String action) {
		send(action, -1, null);
	}

	private void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Returns the latest broadcast with that action, or null if none arrived since the list was
	 * last cleared; state() therefore throws if no STATE_CHANGED was seen.
	 */
	private Intent last(String b) {
		Intent r = null;
		for (Intent i : got) if (i.getAction().equals(P + "broadcast." + b)) r = i;
		return r;
	}

	private String state() {
		return last("STATE_CHANGED").getStringExtra(P + "extra.STATE");
	}

	private int count(String b) {
		int n = 0;
		for (Intent i : got) if (i.getAction().equals(P + "broadcast." + b)) n++;
		return n;
	}

	/** Each start command does what the activity asks: play, pause, resume, skip, rewind, stop, url. */
	@Test
	public void commandsDrivePlayback() {
		send("PLAY", 1, null);
		assertTrue(s.isPlaying());
		assertEquals("Playing", state());
		assertEquals(1, s.getCurrentTrackIndex());
		Notification n = shadowOf(s).getLastForegroundNotification();
		assertEquals("Beep (Playing)", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		send("PAUSE");
		assertEquals("Paused", state());
		// Three seconds pass while paused, and the service is still paused on the same track.
		idleFor(3000);
		assertTrue(s.isPaused());
		assertEquals(1, s.getCurrentTrackIndex());
		send("PLAY_IF_PAUSED");
		assertEquals("Playing", state());
		send("PAUSE_IF_PLAYING");
		assertTrue(s.isPaused());
		// A second PAUSE_IF_PLAYING while already paused changes nothing.
		send("PAUSE_IF_PLAYING");
		assertTrue(s.isPaused());
		// PLAY from paused restarts track 1, so SKIP and REWIND below start from a known track: 1
		// to 2, then back to 1.
		send("PLAY", 1, null);
		assertTrue(s.isPlaying());
		send("SKIP");
		assertTrue(s.isPlaying());
		assertEquals("Ding", s.getTrackTitle());
		assertEquals(2, s.getCurrentTrackIndex());
		send("REWIND");
		assertTrue(s.isPlaying());
		assertEquals(1, s.getCurrentTrackIndex());
		assertEquals("Beep (Playing)", s.getNowPlayingText());
		send("STOP");
		assertEquals("Stopped", state());
		assertTrue(shadowOf(s).isForegroundStopped());
		assertNull(s.player);
		assertFalse(s.hasNowPlaying());
		// After STOP there is no paused track, so PLAY_IF_PAUSED leaves the service stopped.
		send("PLAY_IF_PAUSED");
		assertTrue(s.isStopped());
		// A URL command carries the stream in the Intent data, and the url itself is shown as the
		// title.
		send("URL", -1, Uri.parse("http://127.0.0.1/live.mp3"));
		assertTrue(s.isPlaying());
		assertTrue(s.isStreaming());
		assertEquals("http://127.0.0.1/live.mp3 (Playing)", s.getNowPlayingText());
	}

	/** Headphones unplugged: the system's AUDIO_BECOMING_NOISY broadcast pauses playback. */
	@Test
	public void becomingNoisyPauses() {
		send("PLAY", 0, null);
		assertTrue(s.isPlaying());
		// Sent as a global broadcast on the application, not through LocalBroadcastManager, as the
		// system sends it.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Host.idle();
		assertTrue(s.isPaused());
		assertEquals("Paused", state());
		assertEquals(AudioService.FocusState.UNFOCUSED, s.focusState);
	}

	/** A track that ends is followed by the next one as the repeat mode says. */
	@Test
	public void trackEndFollowsRepeatMode() {
		// With the repeat mode the playlist was built with, track 2 ends and 3 follows; when 3,
		// the last of the four tracks, ends, playback stops.
		send("PLAY", 2, null);
		idleFor(1100);
		assertTrue(s.isPlaying());
		assertEquals(3, s.getCurrentTrackIndex());
		idleFor(1100);
		assertTrue(s.isStopped());
		assertFalse(s.hasNowPlaying());

		// ONE_TRACK replays track 1 and still sends one TRACK_CHANGED, while SKIP still moves on
		// to 2.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		send("PLAY", 1, null);
		int changes = count("TRACK_CHANGED");
		idleFor(1100);
		assertTrue(s.isPlaying());
		assertEquals(1, s.getCurrentTrackIndex());
		assertEquals(changes + 1, count("TRACK_CHANGED"));
		send("SKIP");
		assertEquals(2, s.getCurrentTrackIndex());

		// ALL_TRACKS wraps both ways: the end of 3 leads to 0, and REWIND from 0 goes back to 3.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		send("PLAY", 3, null);
		idleFor(1100);
		assertTrue(s.isPlaying());
		assertEquals(0, s.getCurrentTrackIndex());
		assertEquals("Chime", s.getTrackTitle());
		send("REWIND");
		assertEquals(3, s.getCurrentTrackIndex());
	}

	/** A sound that cannot be opened, or a stream that fails while playing, sends ERROR and stops. */
	@Test
	public void unplayableSoundReportsErrorAndStops() {
		// The added item becomes index 4 after the four resource tracks, and the test expects it
		// cannot be opened.
		p.items.add(new AudioItem("missing.wav", "Missing", "", TrackType.FILE));
		// Track 0 plays first, so the failure happens while a player already exists.
		send("PLAY", 0, null);
		send("PLAY", 4, null);
		Intent e = last("ERROR");
		assertNotNull(e);
		assertTrue(e.getStringExtra(P + "extra.ERROR_MESSAGE").contains("Missing"));
		assertTrue(s.isStopped());
		assertEquals("Stopped", state());
		assertNull(s.player);
		assertTrue(shadowOf(s).isForegroundStopped());
		String bad = "http://127.0.0.1/bad.mp3";
		// From here every source reports an error 500 ms into its 1000 ms length.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo m = new ShadowMediaPlayer.MediaInfo(1000, 0);
			m.scheduleErrorAtOffset(500, 1, 0);
			return m;
		});
		// Cleared so that last("ERROR") below can only be the stream's error.
		got.clear();
		send("URL", -1, Uri.parse(bad));
		assertTrue(s.isPlaying());
		// 600 ms passes the 500 ms error offset.
		idleFor(600);
		assertEquals("Unable to play " + bad, last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertTrue(s.isStopped());
		assertNull(s.player);
	}

	/** Playing takes audio focus and stopping gives it back; a transient loss pauses until regained. */
	@Test
	public void audioFocusFollowsPlayback() {
		ShadowAudioManager am = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
		send("PLAY", 0, null);
		assertEquals(AudioService.FocusState.FOCUSED, s.focusState);
		assertNotNull(am.getLastAudioFocusRequest());
		// The listener is called directly, as the audio manager would call it.
		s.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(s.isPaused());
		// A duck request leaves playback paused; only AUDIOFOCUS_GAIN resumes it.
		s.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		s.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(s.isPlaying());
		// A permanent loss pauses and marks focus as lost, so PLAY_IF_PAUSED must request focus
		// again.
		s.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(s.isPaused());
		assertEquals(AudioService.FocusState.UNFOCUSED, s.focusState);
		send("PLAY_IF_PAUSED");
		assertEquals(AudioService.FocusState.FOCUSED, s.focusState);
		send("STOP");
		assertEquals(AudioService.FocusState.UNFOCUSED, s.focusState);
		// STOP must abandon the very same request object the service took.
		assertSame(s.getAudioFocusRequest(), am.getLastAbandonedAudioFocusRequest());
	}
}
