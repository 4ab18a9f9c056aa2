/*
 * Launches Audio366374 under Robolectric, prints its title and each visible sound row, and renders
 * the decor view into a PNG.
 */
package com.evretec.notification.sounds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: Robolectric plays the Android host, launches the launcher activity, prints what it
 * shows and saves the window to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
	@Test
	public void start() throws Exception {
		// The host plays any bundled sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Host.bindServices();
		Audio366374 activity = Robolectric.buildActivity(Audio366374.class).setup().get();
		Host.run();

		System.out.println("Title: " + activity.getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only rows laid out as children are printed, not every adapter item, and each child is
		// cast to TextView.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Sound: " + ((TextView) list.getChildAt(i)).getText());
		}

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size from the w360dp-h640dp qualifier; with native
		// graphics mode, draw paints real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target must already exist or the
		// stream throws; quality 100 is ignored because PNG is lossless.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/screen.png");
	}
}
