/*
 * Robolectric tests of the Audio366374 sound-board screen driving the SoundboardService that Host
 * binds. Each UI action is followed by Host.run, so intents that start services are delivered
 * before the assertions, and playback state is read straight from the service. Rows are found by
 * laying out the RecyclerView by hand, and a bold typeface marks the selected row.
 */
package com.evretec.notification.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.evretec.notification.sounds.Playlist.RepeatMode;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio366374Test {
	private ActivityController<Audio366374> controller;
	private Audio366374 activity;
	private SoundboardService service;

	@Before
	public void setUp() throws Exception {
		// Every fake media source reports 5000 ms, long enough for the 1500 ms playback checks.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// bindServices registers the binders the activity's setup asks for, so it must come before
		// the activity is built.
		Host.bindServices();
		service = Host.soundboard;
		controller = Robolectric.buildActivity(Audio366374.class).setup();
		activity = controller.get();
		// Delivers the service starts that the activity issued during setup.
		Host.run();
	}

	/**
	 * Measures and lays out the list at a fixed 720 by 1200, so its child rows exist to inspect.
	 */
	private RecyclerView list() {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1200);
		return list;
	}

	/**
	 * Index i is the i-th child view; the cast assumes every row is a TextView.
	 */
	private TextView row(int i) {
		return (TextView) list().getChildAt(i);
	}

	private boolean bold(int i) {
		Typeface t = row(i).getTypeface();
		return t != null && t.getStyle() == Typeface.BOLD;
	}

	/**
	 * Clicks, then runs Host so that intents sent by the click reach the services.
	 */
	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		Host.run();
	}

	private void tap(int i) throws Exception {
		row(i).performClick();
		Host.run();
	}

	private String current() {
		return service.getCurrentItem().title;
	}

	/**
	 * Rebuilds the options menu and idles, so the shadow holds the current checked states.
	 */
	private Menu menu() {
		activity.invalidateOptionsMenu();
		Host.idle();
		return shadowOf(activity).getOptionsMenu();
	}

	/** Start: the title, the four sounds from the track arrays and the control bar. */
	@Test
	public void startShowsSoundsAndControls() {
		assertEquals("Notification Sounds", activity.getTitle().toString());
		RecyclerView list = list();
		assertEquals(4, list.getAdapter().getItemCount());
		String[] titles = { "Chime", "Beep", "Ding", "Buzz" };
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], row(i).getText().toString());
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.player_controls).getVisibility());
		for (int id : new int[] { R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		// The service received all four tracks as its playlist at startup.
		assertEquals(4, service.getPlaylist().size());
	}

	/** Tapping a sound plays it with a "(Playing)" notification; tapping it again restarts it. */
	@Test
	public void tapPlaysSoundAndRetapRestartsIt() throws Exception {
		tap(2);
		assertTrue(service.isPlaying());
		assertEquals("Ding", current());
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals("Ding (Playing)", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Advances the main looper clock, so the fake player's position moves forward by 1500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(service.getCurrentPosition() >= 1000);
		tap(2);
		assertTrue(service.isPlaying());
		assertEquals("Ding", current());
		// A restart puts the position back near zero, so anything under 500 ms counts.
		assertTrue("restarted at " + service.getCurrentPosition(), service.getCurrentPosition() < 500);
	}

	/** Control bar: play, pause, stop, prev and next reach the service holding the playlist. */
	@Test
	public void controlBarDrivesService() throws Exception {
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Chime", current());
		click(R.id.pause);
		assertTrue(service.isPaused());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("Beep", current());
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("Ding", current());
		click(R.id.prev);
		assertEquals("Beep", current());
		assertTrue(service.isPlaying());
		click(R.id.stop);
		assertTrue(service.isStopped());
	}

	/** Without the service on this playlist, prev and next move the bold selection only. */
	@Test
	public void prevNextMoveSelectionWhenServiceHasOtherPlaylist() throws Exception {
		// With the service's playlist cleared, the controls must only move the highlight.
		service.setPlaylist(null);
		assertTrue(bold(0));
		click(R.id.next);
		click(R.id.next);
		assertFalse(bold(0));
		assertTrue(bold(2));
		click(R.id.prev);
		assertTrue(bold(1));
		assertFalse(bold(2));
		assertTrue(service.isStopped());
		assertNull(service.getPlaylist());
		// No service start was queued either.
		assertNull(shadowOf(Host.app()).peekNextStartedService());
	}

	/** The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF with a toast, saving each mode. */
	@Test
	public void repeatIndicatorCyclesAndSaves() throws Exception {
		// Expected toast and saved mode for each click, in cycle order from the starting OFF.
		int[] texts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
		RepeatMode[] modes = { RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF };
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(activity.getString(texts[i]), ShadowToast.getTextOfLatestToast());
			// The mode is stored under the preferences name of SoundBoardActivity, not under this
			// activity's class.
			assertEquals(modes[i].name(), activity.getSharedPreferences(
					"com.evretec.notification.sounds.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
			assertEquals(modes[i], service.getRepeatMode());
		}
	}

	/** Options menu: stop, the checked repeat mode, go to current track; no refresh or share. */
	@Test
	public void optionsMenu() throws Exception {
		Menu menu = menu();
		assertNull(menu.findItem(R.id.refresh));
		assertNull(menu.findItem(R.id.share));
		// OFF is checked before any change.
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
		menu = menu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		// Nothing has played yet, so going to the current track only shows a toast.
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		tap(1);
		assertTrue(service.isPlaying());
		// The menu's stop item sends an intent, hence the explicit Host.run.
		shadowOf(activity).clickMenuItem(R.id.stop);
		Host.run();
		assertTrue(service.isStopped());
	}

	/** Leaving stops playback; a pause with a rotated display keeps it playing. */
	@Test
	public void pauseStopsUnlessRotated() throws Exception {
		tap(0);
		// An ordinary pause, with the display unrotated, stops playback.
		controller.pause();
		Host.run();
		assertTrue(service.isStopped());

		controller.resume();
		tap(0);
		assertTrue(service.isPlaying());
		// With the display rotated, the same pause must leave playback running.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		controller.pause();
		Host.run();
		assertTrue(service.isPlaying());
	}

	/** The control bar keeps its visibility across a restore. */
	@Test
	public void controlBarVisibilitySurvivesRestore() throws Exception {
		// The control bar is hidden by hand, saved into a bundle and handed to a fresh activity's
		// setup.
		activity.findViewById(R.id.player_controls).setVisibility(View.GONE);
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		Audio366374 restored = Robolectric.buildActivity(Audio366374.class).setup(state).get();
		Host.run();
		assertEquals(View.GONE, restored.findViewById(R.id.player_controls).getVisibility());
	}
}
