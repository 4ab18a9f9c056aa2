/*
 * Gives the app's screens a shared start: onCreate sets the subclass's content view, then turns on
 * the action bar's Up arrow when the subclass reports a reachable parent. The remaining abstract
 * methods are hooks each screen fills in, and ParentChecker offers a manifest-based answer a
 * subclass can use for isParentReachable.
 */
package com.evretec.notification.sounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base activity: sets the content view through {@link #setContentView()} so
 * that views can be found right after {@code super.onCreate}, and shows an Up
 * arrow only when a parent activity can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity has a parent activity to go up to.
	 */
	public static class ParentChecker {

		/**
		 * @param activity
		 *            the activity.
		 * @param style
		 *            the app's visual style; it does not change the answer.
		 * @return true if the manifest gives the activity a parent.
		 */
		public boolean isReachable(Activity activity, String style) {
			// NavUtils reads the parent declared for the activity in the manifest; any declared
			// parent counts, whatever style is passed.
			return NavUtils.getParentActivityName(activity) != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view is set before the action bar is touched; getSupportActionBar is used
		// without a null check, so the theme or layout has to supply an action bar whenever a
		// parent is reachable.
		setContentView();
		if (isParentReachable()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Sets the activity's content view; called from onCreate.
	 */
	protected abstract void setContentView();

	/**
	 * Sets the title shown in the action bar.
	 */
	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Finishes the options menu.
	 *
	 * @param addMore
	 *            whether the base should add more items; it has none to add.
	 * @return the result of {@link Activity#onCreateOptionsMenu(Menu)}.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu,
			boolean addMore) {
		// The inflater and addMore are ignored; the menu gets only what the platform default adds.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called when ads may be loaded late; the base has no ads to load.
	 */
	public void onDelayedAdLoad() {
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called with the toolbar color picked from a swatch (-1 for none) and its
	 * index.
	 */
	protected abstract void onToolbarSwatchReady(int color, int index);
}
