/*
 * Robolectric checks of three manifest-declared pieces: the Glide module, a RecyclerView that
 * releases its adapter on detach, and the broadcast receiver. The receiver test reads its result
 * through the shared got slot.
 */
package com.evretec.notification.sounds;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {
	/**
	 * Lets the anonymous recorder receiver pass its result out, since captured locals would have
	 * to be effectively final.
	 */
	private final Object[] got = new Object[1];

	/** Job 11: the manifest's Glide module makes Glide decode ARGB_8888. */
	@Test
	public void glideModuleDecodesArgb8888() throws Exception {
		GlideConfiguration module = null;
		// The last matching module wins; if none matches, module stays null and the next assertion
		// fails.
		for (GlideModule m : new ManifestParser(Host.app()).parse()) {
			if (m instanceof GlideConfiguration) module = (GlideConfiguration) m;
		}
		assertNotNull(module);
		GlideBuilder builder = new GlideBuilder(Host.app());
		module.applyOptions(Host.app(), builder);
		// GlideBuilder has no getter for the format, so its private field is read by reflection.
		Field f = GlideBuilder.class.getDeclaredField("decodeFormat");
		f.setAccessible(true);
		assertSame(DecodeFormat.PREFER_ARGB_8888, f.get(builder));
	}

	/** Job 12a: a DetachingRecyclerView drops its adapter when it leaves the window. */
	@Test
	public void recyclerDropsAdapterOnDetach() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DetachingRecyclerView view = new DetachingRecyclerView(activity);
		activity.setContentView(view);
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) { return null; }
			public void onBindViewHolder(RecyclerView.ViewHolder h, int i) { }
			public int getItemCount() { return 0; }
		};
		view.setAdapter(adapter);
		// setAdapter makes the view an observer; removing the view must undo that as well as clear
		// the adapter.
		assertTrue(adapter.hasObservers());
		((ViewGroup) view.getParent()).removeView(view);
		assertNull(view.getAdapter());
		assertFalse(adapter.hasObservers());
	}

	/** Job 13: the manifest's receiver takes a broadcast without aborting it or changing its result. */
	@Test
	public void receiverIsDeclaredAndAcceptsBroadcasts() throws Exception {
		Context app = Host.app();
		String name = null;
		for (ActivityInfo r : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_RECEIVERS).receivers) {
			if (r.name.equals(SoundboardIntentReceiver.class.getName())) name = r.name;
		}
		assertNotNull(name);
		IntentFilter filter = new IntentFilter("t6.ACTION");
		// Priority 1 runs the app's receiver before the unprioritised recorder in the ordered
		// broadcast.
		filter.setPriority(1);
		// Created by name with its no-argument constructor, the same way the system creates
		// manifest receivers.
		app.registerReceiver((BroadcastReceiver) Class.forName(name).newInstance(), filter);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { got[0] = getResultCode() + getResultData(); }
		}, new IntentFilter("t6.ACTION"));
		// The broadcast starts with result code 7 and data d; the recorder joins what it receives,
		// so 7d means both reached it unchanged.
		app.sendOrderedBroadcast(new Intent("t6.ACTION"), null, null, null, 7, "d", null);
		Host.idle();
		assertEquals("7d", got[0]);
	}
}
