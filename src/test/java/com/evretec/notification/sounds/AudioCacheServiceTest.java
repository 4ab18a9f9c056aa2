/*
 * Robolectric tests of AudioCacheService against a local HTTP server, plus one direct test of
 * AudioCacheMap eviction. The service is the one Host binds; commands go straight to
 * onStartCommand, and Host.run delivers any follow-up intents. A LocalBroadcastManager receiver
 * records the last segment of every cache broadcast, so tests compare short names such as
 * DOWNLOADED.
 */
package com.evretec.notification.sounds;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evretec.notification.sounds.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix for action, extra and broadcast names.
	 */
	private static final String P = "com.evretec.notification.sounds.";
	private static final String MERGED = "Audio366374_cache.dat";
	private final List<String> got = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
	};
	private HttpServer server;
	private AudioCacheService service;
	private String uri;

	@Before
	public void setUp() throws Exception {
		// Calls registerCache with null for every cache file name the tests use, before the
		// service is built.
		for (String f : asList("c.dat", "audio_cache.dat", MERGED)) AudioCacheService.registerCache(f, null);
		// Port 0 lets the system pick a free port, and uri is built from it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.wav", x -> {
			x.getResponseHeaders().set("Content-Type", "audio/wav");
			// Sends exactly 4000 zero bytes labelled audio/wav, the length checked after download.
			x.sendResponseHeaders(200, 4000);
			x.getResponseBody().write(new byte[4000]);
			x.close();
		});
		server.start();
		uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav";
		IntentFilter filter = new IntentFilter();
		for (String a : asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"))
			filter.addAction(P + "AudioCache.broadcast." + a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Host.bindServices();
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(recorder, filter);
		service = Host.cache;
	}

	@After
	public void tearDown() {
		server.stop(0);
		LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(recorder);
		// The service came from buildService, so it is destroyed by hand.
		service.onDestroy();
	}

	private void start(String action, String extra, String value) throws Exception {
		// Action names are the prefix plus AudioCache.action., and extra names are the prefix plus
		// extra.
		service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 0);
		Host.run();
	}

	/** Job 9: DOWNLOAD caches the served file; a second DOWNLOAD answers ALREADY_IN_CACHE, out of the foreground. */
	@Test
	public void downloadCachesFileOnce() throws Exception {
		start("DOWNLOAD", "FROM_URI", uri);
		assertEquals(CacheState.DOWNLOADED, service.cache.getState(uri));
		assertTrue(service.hasFile(uri));
		assertEquals(4000, new File(service.getFilePath(uri)).length());
		assertTrue(got.contains("DOWNLOADED") && !got.contains("ALREADY_IN_CACHE"));
		start("DOWNLOAD", "FROM_URI", uri);
		assertTrue(got.contains("ALREADY_IN_CACHE"));
		// After a command finishes, the service must no longer be in the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/** Job 9: DELETE removes the cached file and broadcasts DELETED. */
	@Test
	public void deleteRemovesCachedFile() throws Exception {
		start("DOWNLOAD", "FROM_URI", uri);
		File file = new File(service.getFilePath(uri));
		start("DELETE", "FROM_URI", uri);
		// DELETED can arrive after Host.run returns, so the test polls.
		Host.await(() -> got.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(service.hasFile(uri));
	}

	/** Job 9: SAVE_CACHE then LOAD_CACHE restores the saved cache; START changes nothing. */
	@Test
	public void saveThenLoadRestoresCache() throws Exception {
		service.switchCache("c.dat", true);
		start("DOWNLOAD", "FROM_URI", uri);
		got.clear();
		// START for an already cached uri must broadcast nothing.
		start("START", "FROM_URI", uri);
		assertTrue(got.isEmpty());
		start("SAVE_CACHE", "FILENAME", null);
		// Changes the in-memory item after saving, so only a real reload brings the stored state
		// back.
		service.setItemFlag(uri, false);
		AudioCacheMap saved = service.cache;
		start("LOAD_CACHE", "FILENAME", null);
		assertEquals(asList("SAVED", "LOADED"), got);
		// LOAD_CACHE replaces the map object instead of editing it.
		assertNotSame(saved, service.cache);
		assertTrue(service.hasFile(uri));
		assertEquals(CacheState.DOWNLOADED, service.cache.getState(uri));
	}

	/** Job 9: the activity's binding switches to audio_cache.dat and merges in Audio366374_cache.dat. */
	@Test
	public void activityBindingMergesActivityCache() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		start("DOWNLOAD", "FROM_URI", uri);
		start("SAVE_CACHE", "FILENAME", MERGED);
		File stored = Host.app().getFileStreamPath(MERGED);
		assertTrue(stored.exists());
		Robolectric.buildActivity(Audio366374.class).setup();
		Host.run();
		// The merged file is removed once its items are taken in, which finishes off the main
		// thread.
		Host.await(() -> !stored.exists());
		assertEquals("audio_cache.dat", service.currentFile);
		assertTrue(service.hasFile(uri));
		assertTrue(AudioCacheService.wasNotFound(Host.app(), MERGED));
	}

	/** Rule of job 9: the cache keeps its size, dropping the least recently used item and its file. */
	@Test
	public void cacheMapEvictsLeastRecentlyUsed() throws Exception {
		List<String> evicted = new ArrayList<>();
		// Capacity is 2, and the callback records each evicted uri with its deletion flag.
		AudioCacheMap map = new AudioCacheMap(2, (u, path, deleted) -> evicted.add(u + deleted));
		File a = new File(Host.app().getFilesDir(), "a"), b = new File(Host.app().getFilesDir(), "b");
		assertTrue(a.createNewFile() && b.createNewFile());
		map.setPath("a", a.getPath());
		map.setPath("b", b.getPath());
		// Reading a makes it the most recent, leaving b as the oldest.
		map.getState("a");
		// A third entry overflows the capacity: b is evicted and its file deleted, giving btrue,
		// while a survives.
		map.setPath("c", "");
		assertEquals(asList("btrue"), evicted);
		assertTrue(a.exists() && !b.exists());
		assertTrue(map.isStored("a") && !map.isStored("b") && map.isStored("c"));
	}
}
