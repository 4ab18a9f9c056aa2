/*
 * Looks up an activity's label by its position in a resource array of class names. An out-of-range
 * index or an unknown class gives an empty string.
 */
package com.evretec.notification.sounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the activities listed in R.array.activity_000_classes.
 */
public class ClassNames {

	/**
	 * @return the label of the activity at the index, or "" when there is
	 *         none.
	 */
	public static String getNameAt(Context context, int index) {
		String[] classes = context.getResources().getStringArray(
				R.array.activity_000_classes);
		if (index < 0 || index >= classes.length) {
			return "";
		}
		PackageManager packageManager = context.getPackageManager();
		try {
			// Array entries are names relative to the app package: an entry "Main" resolves to the
			// package name plus ".Main".
			return packageManager.getActivityInfo(new ComponentName(context,
					context.getPackageName() + "." + classes[index]), 0)
					.loadLabel(packageManager).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
