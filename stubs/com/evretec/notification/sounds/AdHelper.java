// Stand-in for the ad service, which is not part of this project: it shows no ad.
package com.evretec.notification.sounds;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

	/**
	 * Would show an ad in the layout; leaves it empty.
	 */
	public static void attach(Activity activity, LinearLayout layout) {
	}

	/**
	 * Would reload the ads; there are none.
	 */
	public static void reload() {
	}
}
