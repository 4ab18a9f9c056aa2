/*
 * Robolectric tests of the FileDownloader intent service against a local HTTP server running on a
 * thread pool. Each request goes through a built IntentService controller, and every broadcast
 * intent is kept for its action suffix and extras. The slow endpoint pauses midway using two
 * semaphores, so a cancel can be sent while a download is known to be in progress.
 */
package com.evretec.notification.sounds;

import static com.evretec.notification.sounds.FileDownloader.*;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Seeded random bytes, so every run serves the same 5000-byte content.
	 */
	private final byte[] wav = new byte[5000];
	private final List<Intent> got = new ArrayList<>();
	/**
	 * arrived is released once the slow handler has sent its first 1000 bytes; go lets it send the
	 * rest.
	 */
	private final Semaphore arrived = new Semaphore(0), go = new Semaphore(0);
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};
	private HttpServer server;
	private File to;

	@Before
	public void setUp() throws Exception {
		new Random(1).nextBytes(wav);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.wav", x -> send(x, "audio/wav", false));
		server.createContext("/slow.wav", x -> send(x, "audio/wav", true));
		server.createContext("/page", x -> send(x, "text/html", false));
		// Handlers run on a pool, so a parked slow request does not block other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String a : asList(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED, BROADCAST_ERROR,
				BROADCAST_CANCELLED)) filter.addAction(a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(recorder, filter);
		to = new File(Host.app().getFilesDir(), "a.wav");
	}

	@After
	public void tearDown() {
		// Frees any slow handler still waiting before the server stops.
		go.release(9);
		server.stop(0);
		LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(recorder);
	}

	private void send(HttpExchange x, String type, boolean slow) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, wav.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(wav, 0, 1000);
			// Flushing puts the first 1000 bytes on the wire before the handler parks, so the
			// client is mid-transfer.
			out.flush();
			if (slow) {
				arrived.release();
				try {
					// Waits at most five seconds for go, then finishes regardless.
					go.tryAcquire(5, SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			out.write(wav, 1000, wav.length - 1000);
		}
	}

	private Intent intent(String uri, boolean withPath) {
		Intent intent = new Intent(Host.app(), FileDownloader.class).putExtra(EXTRA_FROM_URI, uri);
		return withPath ? intent.putExtra(EXTRA_TO_PATH, to.getPath()) : intent;
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void handle(Intent intent) {
		// Runs one intent synchronously through create, handleIntent and destroy, then idles to
		// deliver the broadcasts.
		Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent().destroy();
		Host.idle();
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent i : got) actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
		return actions;
	}

	/** Job 10: a download broadcasts DOWNLOADING, PROGRESS and DOWNLOADED and writes the served bytes; into a folder, under the url's name. */
	@Test
	public void downloadWritesFileAndReports() throws Exception {
		handle(intent(url("/a.wav"), true));
		assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
		// The single PROGRESS broadcast reports all 5000 bytes.
		assertEquals(wav.length, got.get(1).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
		assertEquals(to.getAbsolutePath(), got.get(2).getStringExtra(EXTRA_TO_PATH));
		assertArrayEquals(wav, Files.readAllBytes(to.toPath()));
		File dir = new File(Host.app().getFilesDir(), "dir");
		assertTrue(dir.mkdir());
		// Given a directory, the file takes the url's last path segment as its name.
		handle(intent(url("/a.wav"), false).putExtra(EXTRA_TO_PATH, dir.getPath()));
		assertArrayEquals(wav, Files.readAllBytes(new File(dir, "a.wav").toPath()));
	}

	/** Job 10: refused downloads (unacceptable type, nobody listening, no destination) broadcast ERROR. */
	@Test
	public void refusedDownloadsSendError() throws Exception {
		// Served as text/html, which the intent lists as unacceptable.
		handle(intent(url("/page"), true).putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
				new ArrayList<>(asList("text/html"))));
		int port;
		// Binds and closes a socket to get a port with nothing listening.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		handle(intent("http://127.0.0.1:" + port + "/a.wav", true));
		assertFalse(to.exists());
		// With no destination at all, only ERROR is sent, without DOWNLOADING, and it carries the
		// invalid-parameters message.
		handle(intent(url("/a.wav"), false));
		assertEquals(asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), actions());
		assertEquals(Host.app().getString(R.string.error_invalid_parameters),
				got.get(4).getStringExtra(EXTRA_ERROR_MESSAGE));
	}

	/** Job 10: CANCEL for the running uri or null cancels it; a cancel older than the download is ignored. */
	@Test
	public void cancelStopsRunningDownloadUnlessStale() throws Exception {
		String uri = url("/slow.wav");
		// Case 0 cancels with stamp 900, older than the download's 1000, and must be ignored; case
		// 1 matches both uri and stamp; case 2 sends no uri and cancels whatever is running.
		String[] cancelUris = { uri, uri, null };
		long[] stamps = { 900, 1000, 0 };
		for (int i = 0; i < 3; i++) {
			got.clear();
			IntentServiceController<FileDownloader> c = Robolectric.buildIntentService(FileDownloader.class).create();
			// Queued through onStartCommand, so the download runs on the service's worker thread
			// while this thread goes on.
			c.get().onStartCommand(intent(uri, true).putExtra(EXTRA_TIMESTAMP, 1000L), 0, 1);
			// Blocks until the download is mid-transfer.
			assertTrue(arrived.tryAcquire(5, SECONDS));
			c.get().onStartCommand(new Intent(ACTION_CANCEL).putExtra(EXTRA_FROM_URI, cancelUris[i])
					.putExtra(EXTRA_TIMESTAMP, stamps[i]), 0, 2);
			Host.idle();
			assertEquals(i > 0, actions().contains("CANCELLED"));
			// Lets the server finish, then waits for DOWNLOADED in case 0 or for a second
			// CANCELLED in the cancelled cases.
			go.release();
			Host.await(() -> actions().contains("DOWNLOADED") || Collections.frequency(actions(), "CANCELLED") == 2);
			assertEquals(i == 0, actions().contains("DOWNLOADED"));
			// Gives a late ERROR time to arrive before checking that none was sent.
			Thread.sleep(300);
			Host.idle();
			assertFalse(actions().contains("ERROR"));
			c.destroy();
		}
	}
}
