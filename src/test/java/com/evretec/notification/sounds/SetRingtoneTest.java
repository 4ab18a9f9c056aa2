/*
 * Robolectric tests for making a playlist sound the default ringtone, notification or alarm from a
 * row's long-press menu. Each test drives the real activity. menu and choose open the menu as a
 * dialog and click an item by group id. press and answerPermission answer the dialogs, screens and
 * permission requests that follow. assertSet then runs the pending work and checks the broadcast,
 * the default Uri, the copied file and its folder. Menu group ids 1 to 3 index DIRS and TYPES
 * through g - 1, so the arrays must keep the menu's group order. Write-settings mode, storage
 * permission and storage state are set in each test before choosing.
 */
package com.evretec.notification.sounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	/**
	 * Action of the local broadcast that a successful set must send exactly once; the receiver
	 * registered in setUp records every one in actions.
	 */
	private static final String SET = "com.evretec.notification.sounds.SetRingtoneService.RINGTONE_SET";
	private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Indexed by group minus one together with TYPES: for example, group 2 is expected in the
	 * Notifications folder under external storage, set as TYPE_NOTIFICATION.
	 */
	private static final String[] DIRS = { Environment.DIRECTORY_RINGTONES,
			Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
	private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE,
			RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> actions = new ArrayList<>();
	private Audio366374 activity;
	private RecyclerView list;

	@Before
	public void setUp() throws Exception {
		// Every data source gets a 500 ms length and no preparation delay, so the shadow player
		// can prepare the sounds the activity loads.
		ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Host.bindServices();
		activity = Robolectric.buildActivity(Audio366374.class).setup().get();
		Host.run();
		list = activity.findViewById(R.id.recycler);
		// Registered after the activity is set up, so actions starts empty in each test and only
		// holds SET broadcasts sent during it.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				actions.add(i.getAction());
			}
		}, new IntentFilter(SET));
	}

	/** Long-presses a row; returns the items of the context menu the window shows. */
	private List<MenuItem> menu(int row) {
		// performLongClick returns true only when the long press was handled, so a row without a
		// menu fails here rather than later.
		assertTrue(list.getChildAt(row).performLongClick());
		Host.idle();
		// The items come from the adapter of the most recently shown alert dialog; an item's
		// position there is the position choose clicks.
		Adapter a = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
		List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) items.add((MenuItem) a.getItem(i));
		return items;
	}

	/**
	 * Opens the row's menu and clicks the first item whose group id equals group; the dialog
	 * position i must match the adapter position from menu. If no item has that group, such as
	 * group 1 without telephony, the test fails naming it.
	 */
	private void choose(int row, int group) {
		List<MenuItem> items = menu(row);
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getGroupId() == group) {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
				Host.idle();
				return;
			}
		}
		fail("group " + group + " not offered");
	}

	/** Runs the started service and checks the row's sound is the default of group g's type. */
	private void assertSet(int row, int g) throws Exception {
		// The expected bytes are the asset named by the row's uri, so this overload only fits
		// bundled sounds; setsRemoteSound passes the served bytes instead.
		assertSet(row, g, app.getAssets().open(((PlaylistAdapter) list.getAdapter()).getItem(row).uri).readAllBytes());
	}

	private void assertSet(int row, int g, byte[] bytes) throws Exception {
		// Every check below looks at results of the work this run carries out, so it has to come
		// first.
		Host.run();
		// Exactly one SET broadcast must have arrived. Clearing it lets the loops in setsEachType
		// and asksForAccessThenSets check each group on its own.
		assertEquals(Collections.singletonList(SET), actions);
		actions.clear();
		// g is 1-based: g = 3 reads TYPES[2], the alarm default.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[g - 1]);
		assertNotNull(uri);
		AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(row);
		File file;
		// The default Uri must resolve in the media provider to a row whose DATA is the copied
		// file's path and whose TITLE is the item's title.
		try (Cursor c = app.getContentResolver().query(uri, new String[] {
				MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE }, null, null, null)) {
			assertTrue(c.moveToFirst());
			file = new File(c.getString(0));
			assertEquals(item.title, c.getString(1));
		}
		// The copy must sit directly in the type's public folder, such as Alarms under external
		// storage for g = 3, and hold exactly the expected bytes.
		assertEquals(new File(Environment.getExternalStorageDirectory(), DIRS[g - 1]), file.getParentFile());
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
	}

	/**
	 * Clicks a button of the latest dialog, such as DialogInterface.BUTTON_POSITIVE, then idles so
	 * the click's work runs.
	 */
	private void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Host.idle();
	}

	/** The host's reply to the pending permission request. */
	private void answerPermission(int result) {
		ShadowActivity sa = shadowOf(activity);
		// Takes the pending activity-for-result intent off the queue and returns RESULT_OK, with
		// the permission names and results in the extras of a permission result. If nothing is
		// pending, this throws on the null.
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { WRITE })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
	}

	private void writeSettings(int mode) {
		// Sets this app's WRITE_SETTINGS app-op mode; the tests switch between MODE_ALLOWED and
		// MODE_ERRORED to give or withhold write-settings access.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/** Job 5: with access granted, each choice makes the row's sound the default of its type. */
	@Test
	public void setsEachType() throws Exception {
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(WRITE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row g is chosen with group g: row 1 as ringtone, row 2 as notification, row 3 as alarm.
		for (int g = 1; g <= 3; g++) {
			choose(g, g);
			assertSet(g, g);
		}
	}

	/** Job 5, remote sound: it is read from its url, not from the assets. */
	@Test
	public void setsRemoteSound() throws Exception {
		byte[] served = "RIFF remote sound".getBytes(StandardCharsets.US_ASCII);
		// Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
		// means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sounds/foghorn.wav", x -> {
			// The length header equals the body size, so exactly served.length bytes are sent.
			x.sendResponseHeaders(200, served.length);
			x.getResponseBody().write(served);
			x.close();
		});
		server.start();
		try {
			writeSettings(AppOpsManager.MODE_ALLOWED);
			shadowOf(app).grantPermissions(WRITE);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
			// Only row 0 changes, to the local server's url with type URL, so its sound must come
			// over http and match served rather than an asset.
			item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/foghorn.wav";
			item.trackType = TrackType.URL;
			choose(0, 2);
			assertSet(0, 2, served);
		} finally {
			// Stops the server without delay, even when an assertion fails.
			server.stop(0);
		}
	}

	/** Job 5 without access: explain, open write-settings, ask for storage, then set. */
	@Test
	public void asksForAccessThenSets() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowActivity sa = shadowOf(activity);
		// Rows 3, 2 and 1 pair with groups 1, 2 and 3, and access is withheld again at the start
		// of each pass.
		for (int g = 1; g <= 3; g++) {
			writeSettings(AppOpsManager.MODE_ERRORED);
			shadowOf(app).denyPermissions(WRITE);
			choose(4 - g, g);
			// The explanation dialog comes first; no activity starts before it is answered.
			assertNull(sa.peekNextStartedActivityForResult());
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.write_settings_permission_request),
					((TextView) d.findViewById(android.R.id.message)).getText().toString());
			press(DialogInterface.BUTTON_POSITIVE);
			ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
			// The write-settings screen opens with request code 50 and this app's package: Uri.
			assertEquals(50, r.requestCode);
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, r.intent.getAction());
			assertEquals("package:" + app.getPackageName(), r.intent.getDataString());
			// Access is allowed before the screen's result arrives, and the next step seen is the
			// storage permission request.
			writeSettings(AppOpsManager.MODE_ALLOWED);
			sa.receiveResult(r.intent, Activity.RESULT_OK, null);
			assertArrayEquals(new String[] { WRITE }, sa.getLastRequestedPermission().requestedPermissions);
			// Nothing is started while the storage permission is still unanswered.
			assertNull(shadowOf(app).peekNextStartedService());
			// Granting on the app too keeps the real permission state in line with the granted
			// reply.
			shadowOf(app).grantPermissions(WRITE);
			answerPermission(PackageManager.PERMISSION_GRANTED);
			assertSet(4 - g, g);
		}
	}

	/** Job 5 refused: cancelling, or the host refusing either access, sets nothing. */
	@Test
	public void refusalsSetNothing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowActivity sa = shadowOf(activity);
		writeSettings(AppOpsManager.MODE_ERRORED);
		// First refusal: cancelling the explanation dialog starts nothing.
		choose(0, 2);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(sa.peekNextStartedActivityForResult());
		// Second refusal: the settings screen returns RESULT_CANCELED with access still errored,
		// and no permission request follows.
		choose(0, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(sa.peekNextStartedActivityForResult());
		// Third refusal: write-settings is allowed, but storage permission was never granted in
		// this test, so a request is pending and is answered with PERMISSION_DENIED.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		choose(0, 2);
		answerPermission(PackageManager.PERMISSION_DENIED);
		// Pending work runs first so anything a refusal had started would show below: no SET, no
		// toast and no notification default.
		Host.run();
		assertTrue(actions.isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	/** A live stream is refused with a toast naming the type; nothing starts. */
	@Test
	public void liveStreamRefused() {
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(WRITE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((PlaylistAdapter) list.getAdapter()).getItem(0).trackType = TrackType.STREAM;
		choose(0, 2);
		// Group 2 was chosen, so the toast names notification_sound.
		assertEquals(activity.getString(R.string.unable_to_set_live_stream,
				activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	/** Without telephony, the ringtone choice is not offered; notification and alarm are. */
	@Test
	public void noRingtoneWithoutPhone() {
		// Phone type NONE on the activity's telephony manager marks a device without telephony.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		List<Integer> groups = new ArrayList<>();
		for (MenuItem i : menu(0)) groups.add(i.getGroupId());
		assertEquals(Arrays.asList(2, 3), groups);
	}

	/** Without fully mounted storage, each choice shows a toast naming the type; nothing starts. */
	@Test
	public void noStorageToast() throws Exception {
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(WRITE);
		int[] names = { R.string.ringtone, R.string.notification_sound, R.string.alarm_sound };
		for (int g = 1; g <= 3; g++) {
			// Removed storage for groups 1 and 2 and read-only storage for group 3 must both be
			// refused, since read-only is mounted but not writable.
			ShadowEnvironment.setExternalStorageState(
					g == 3 ? Environment.MEDIA_MOUNTED_READ_ONLY : Environment.MEDIA_REMOVED);
			choose(0, g);
			assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
					activity.getString(names[g - 1])), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(app).peekNextStartedService());
		}
	}
}
