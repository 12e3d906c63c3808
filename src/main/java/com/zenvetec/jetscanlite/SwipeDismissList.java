/*
 * Acts as the list's touch listener and tracks one touched row at a time. ACTION_DOWN records the
 * row under the finger, its adapter position and the start point. ACTION_MOVE turns a mostly
 * horizontal move past the touch slop into a swipe that moves and fades the row. ACTION_UP or
 * ACTION_CANCEL decides on dismissal and resets every tracking field. The velocity tracker doubles
 * as the marker of a gesture in progress, so moves and ups arriving with no tracker are ignored.
 */
package com.zenvetec.jetscanlite;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

/**
 * Lets the rows of a list be swiped away sideways. A row swiped past half the list's width, or
 * flung, slides out and its position goes to OnDismissCallback.onDismiss; the row then comes back
 * into place, and the callback's own list update decides whether it stays. The callers offer no
 * undo (their onDismiss returns null), so no undo bar is shown.
 */
public class SwipeDismissList implements View.OnTouchListener {

	public enum UndoMode { SINGLE_UNDO }

	public interface OnDismissCallback {
		Undoable onDismiss(AbsListView listView, int position);
	}

	public static abstract class Undoable {
		public abstract void undo();
	}

	final AbsListView listView;
	final OnDismissCallback callback;

	/**
	 * minFling is sixteen times the platform's minimum fling velocity, so only a fast throw counts
	 * as a fling dismissal.
	 */
	final int slop, minFling;
	boolean disabled = false;
	boolean swiping = false;
	float downX, downY;
	int downPosition = AbsListView.INVALID_POSITION;
	View downView;
	VelocityTracker velocity;

	public SwipeDismissList(AbsListView listView, OnDismissCallback callback, UndoMode mode) {
		this.listView = listView;
		this.callback = callback;
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		slop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity() * 16;
		// Installs itself as the list's touch listener, which replaces any listener set earlier.
		listView.setOnTouchListener(this);
	}

	public void setSwipeDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Disabling takes effect only between gestures: while a row is tracked, the current
		// gesture still runs to its end.
		if (disabled && downView == null)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			Rect r = new Rect();
			// Looks for the visible child whose hit rectangle holds the touch point. A touch
			// between rows creates no tracker, so the rest of that gesture is ignored.
			for (int i = 0; i < listView.getChildCount(); i++) {
				View child = listView.getChildAt(i);
				child.getHitRect(r);
				if (r.contains((int) ev.getX(), (int) ev.getY())) {
					downView = child;
					downPosition = listView.getPositionForView(child);
					downX = ev.getRawX();
					downY = ev.getRawY();
					velocity = VelocityTracker.obtain();
					velocity.addMovement(ev);
					break;
				}
			}
			// Returns false so the list still gets the down event and can scroll or click as usual
			// until a swipe is recognised.
			return false;
		}
		case MotionEvent.ACTION_MOVE: {
			if (velocity == null)
				break;
			velocity.addMovement(ev);
			float dx = ev.getRawX() - downX;
			// A swipe starts only when horizontal travel exceeds the slop and also beats vertical
			// travel, so vertical scrolling keeps working.
			if (!swiping && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(ev.getRawY() - downY)) {
				swiping = true;
				listView.requestDisallowInterceptTouchEvent(true);
				// The list itself must not go on with a scroll or a click.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				downView.setTranslationX(dx);
				// Alpha falls linearly to 0 at half the list width. On a 1000 px list, dx = 250
				// gives 0.5, and dx = 500 or more gives 0.
				downView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(dx) / listView.getWidth()));
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			if (velocity == null)
				break;
			boolean wasSwiping = swiping;
			float dx = ev.getRawX() - downX;
			velocity.addMovement(ev);
			velocity.computeCurrentVelocity(1000);
			float vx = velocity.getXVelocity();
			// Dismissal needs a swipe in progress and a real ACTION_UP. Then the row must be
			// dragged past half the width, or flung faster than minFling, more horizontally than
			// vertically and the same way as the drag (vx * dx > 0). A cancel always snaps the row
			// back.
			boolean dismiss = swiping && ev.getActionMasked() == MotionEvent.ACTION_UP
					&& (Math.abs(dx) > listView.getWidth() / 2
							|| (Math.abs(vx) > minFling && Math.abs(vx) > Math.abs(velocity.getYVelocity()) && vx * dx > 0));
			// The row and position are copied before the fields are cleared, because the animation
			// listener runs later, possibly after a new gesture has begun.
			final View view = downView;
			final int position = downPosition;
			velocity.recycle();
			velocity = null;
			downView = null;
			swiping = false;
			if (dismiss) {
				view.animate().translationX(dx > 0 ? listView.getWidth() : -listView.getWidth()).alpha(0)
						.setDuration(200).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// The listener is removed and the row restored to rest before
								// onDismiss runs, so the callback's list update finds the view in
								// its normal state.
								view.animate().setListener(null);
								view.setTranslationX(0);
								view.setAlpha(1);
								callback.onDismiss(listView, position);
							}
						});
			} else if (view != null) {
				view.animate().translationX(0).alpha(1).setDuration(200).setListener(null);
			}
			// The up event is consumed only when a swipe was in progress, so a plain tap still
			// reaches the list as a click.
			return wasSwiping;
		}
		}
		return false;
	}
}
