/*
 * A RelativeLayout that slides vertically in and out by its layout height. The slide duration
 * comes from the "speed" styled attribute and defaults to 200 ms. isOpen records the target state:
 * toggle flips it, show opens only when closed, and hide always animates closed. Opening sets the
 * view VISIBLE before the slide, and closing sets it GONE when the slide ends through
 * collapseListener.
 */
package com.evrizo.mobile.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.evrizo.mobile.android.R;

public class SlidingPanel extends RelativeLayout {

	private int speed = 200;
	private boolean isOpen = false;

	/**
	 * Shared by toggle and hide, so every closing slide ends with the panel GONE.
	 */
	Animation.AnimationListener collapseListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * Sets up the basic properties of the view
	 */

	public SlidingPanel(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		TypedArray styles = ctxt.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);

		speed = styles.getInt(R.styleable.SlidingPanel_speed, 200);

		// The TypedArray is returned to the pool here and must not be read after this call.
		styles.recycle();
	}
	
	public void toggle() {
		isOpen = !isOpen;
		TranslateAnimation anim = null;
		if (isOpen) {
			setVisibility(View.VISIBLE);
			// Starts one layout height below the final position and moves up into place. Example:
			// with a height of 120 the panel starts 120 px lower.
			anim = new TranslateAnimation(0, 0, getLayoutParams().height,
					0);
		} else {
			anim = new TranslateAnimation(0, 0, 0, getLayoutParams().height);
			anim.setAnimationListener(collapseListener);
		}
		if (anim != null) {
			anim.setDuration(speed);
			anim.setInterpolator(new AccelerateInterpolator(1.0f));
			this.startAnimation(anim);
		}
	}
	
	public void show() {
		TranslateAnimation anim = null;
		// Does nothing when already open, so no animation restarts.
		if (!isOpen) {
			isOpen = true;
			setVisibility(View.VISIBLE);
			anim = new TranslateAnimation(0, 0, getLayoutParams().height,
					0);
		}
		if (anim != null) {
			anim.setDuration(speed);
			anim.setInterpolator(new AccelerateInterpolator(1.0f));
			this.startAnimation(anim);
		}
	}
	
	public void hide() {
		// Unlike show, this animates even when the panel is already closed.
		isOpen = false;
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
				getLayoutParams().height);
		anim.setAnimationListener(collapseListener);
		if (anim != null) {
			anim.setDuration(speed);
			anim.setInterpolator(new AccelerateInterpolator(1.0f));
			this.startAnimation(anim);
		}
	}
}
