/*
 * A LinearLayout that reads a duration attribute from its layout, loads a fade animation, and
 * keeps its visibility when instance state is saved and restored. onSaveInstanceState packs the
 * current visibility into a SavedState parcel after the parent's state, and onRestoreInstanceState
 * unpacks it and applies it again. The constructor builds an animation listener that sets the
 * panel to GONE when an animation it is attached to ends.
 */
package com.evretec.notification.sounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel
extends LinearLayout
{
	/**
	 * Carries the visibility int after the parent's state, so writeToParcel and the Parcel
	 * constructor must handle the fields in the same order.
	 */
	static class SavedState
	extends BaseSavedState
	{
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public final SavedState createFromParcel(Parcel parcel)
			{
				return new SavedState(parcel);
			}

			@Override
			public final SavedState[] newArray(int i)
			{
				return new SavedState[i];
			}

		};
		int visibility;

		SavedState(Parcelable superState)
		{
			super(superState);
		}

		private SavedState(Parcel parcel)
		{
			super(parcel);
			visibility = parcel.readInt();
		}

		@Override
		public void writeToParcel(Parcel parcel, int i)
		{
			super.writeToParcel(parcel, i);
			parcel.writeInt(visibility);
		}

	}

	Animation.AnimationListener animationListener;
	private boolean expanded;
	private int duration;
	private Animation slideAnimation;


	public SlidingPanel(Context context, AttributeSet attributeset)
	{
		super(context, attributeset);
		animationListener = new Animation.AnimationListener() {
			@Override
			public final void onAnimationEnd(Animation animation)
			{
				SlidingPanel.this.setVisibility(View.GONE);
			}

			@Override
			public final void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public final void onAnimationStart(Animation animation)
			{
			}

		};
		duration = 300;
		expanded = false;
		slideAnimation = null;

		// Attributes come from the SlidingPanel styleable with no default style, and the array is
		// recycled as soon as the single value is read.
		TypedArray array = context.obtainStyledAttributes(attributeset, R.styleable.SlidingPanel, 0, 0);
		// 300 applies when the layout leaves it unset.
		duration = array.getInt(R.styleable.SlidingPanel_duration, 300);
		array.recycle();
		slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		SavedState savedState = new SavedState(super.onSaveInstanceState());
		savedState.visibility = getVisibility();
		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// Assumes the state was built by onSaveInstanceState above, since any other Parcelable
		// type fails this cast.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setVisibility(savedState.visibility);
	}

}
