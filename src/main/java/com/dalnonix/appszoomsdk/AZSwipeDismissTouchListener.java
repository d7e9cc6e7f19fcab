/*
 * Drives a swipe-to-dismiss gesture from raw touch events. ACTION_DOWN starts tracking only when
 * canDismiss allows it, and the existence of a VelocityTracker marks a gesture in progress. MOVE
 * events past the touch slop switch to swiping and translate mView. UP or CANCEL recycles the
 * tracker and resets state, then either animates mView out and calls onDismiss when that animation
 * ends, or animates it back to zero. The touched view and mView may differ, so the touched view
 * gets the cancel while mView is moved.
 */
package com.dalnonix.appszoomsdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/*
 * Set on a touched view, moves the view it was given sideways with the finger while
 * canDismiss(token); released past half its width, or flung, that view slides out and
 * onDismiss(view, token) is called, otherwise it slides back. A tap goes on to the touched view.
 */
class AZSwipeDismissTouchListener implements View.OnTouchListener {

	private static final long ANIMATION_TIME = 200;

	public interface DismissCallbacks {
		boolean canDismiss(Object token);
		void onDismiss(View view, Object token);
	}

	private final View mView;
	private final Object mToken;
	private final DismissCallbacks mCallbacks;
	private final int mSlop;
	private final int mMinFlingVelocity;
	/**
	 * This is a raw screen x, so moving mView does not shift the reference point for later deltas.
	 */
	private float mDownX;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;

	AZSwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
		mView = view;
		mToken = token;
		mCallbacks = callbacks;
		ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
		mSlop = configuration.getScaledTouchSlop();
		// A fling is a quick flick, well above the least speed the system calls a fling.
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
	}

	@Override
	public boolean onTouch(View touched, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (mCallbacks.canDismiss(mToken)) {
				mDownX = event.getRawX();
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(event);
			}
			// Returning false leaves the down event to the touched view, so a tap can still become
			// a click.
			return false;

		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker == null)
				return false;
			mVelocityTracker.addMovement(event);
			float deltaX = event.getRawX() - mDownX;
			// For example, with a slop of 8 px, a 10 px move starts swiping. mSwiping then stays
			// true until the gesture ends.
			if (!mSwiping && Math.abs(deltaX) > mSlop) {
				mSwiping = true;
				// The touched view gets a cancel, so the swipe is not taken for a click.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				touched.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mSwiping) {
				mView.setTranslationX(deltaX);
				// Once swiping, moves are consumed, so the touched view does not react to them.
				return true;
			}
			return false;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mVelocityTracker == null)
				return false;
			// Captured before mSwiping is reset below.
			boolean swiped = mSwiping;
			float delta = event.getRawX() - mDownX;
			mVelocityTracker.addMovement(event);
			// 1000 makes the velocity pixels per second, the same unit as mMinFlingVelocity.
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mSwiping = false;
			// A gesture that never passed the slop returns false, so the tap reaches the touched
			// view.
			if (!swiped)
				return false;
			// A CANCEL always slides back. An UP dismisses when the distance exceeds half the
			// width (width 400, delta 250 > 200) or when a fast fling has the same sign as delta,
			// since a positive product of velocityX and delta means both point the same way.
			boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP
					&& (Math.abs(delta) > mView.getWidth() / 2 || (Math.abs(velocityX) >= mMinFlingVelocity && velocityX * delta > 0));
			if (dismiss) {
				// Slides out by a full width in the swipe's direction while fading. onDismiss runs
				// only after the animation ends.
				mView.animate().translationX(delta > 0 ? mView.getWidth() : -mView.getWidth()).alpha(0)
						.setDuration(ANIMATION_TIME).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mCallbacks.onDismiss(mView, mToken);
					}
				});
			} else {
				// Clearing the listener keeps an earlier dismiss listener from firing when this
				// slide-back ends.
				mView.animate().translationX(0).setDuration(ANIMATION_TIME).setListener(null);
			}
			return true;
		}
		return false;
	}
}
