/*
 * Adds drag-and-drop reordering to a ListView. A touch-down on a row's grabber is intercepted, the
 * row is captured into a bitmap, and that bitmap is drawn translucently over the list at the
 * finger's height until release. The drag state lives in dragPos, dragBitmap, dragY and
 * grabOffsetY; startDrag sets it and stopDrag clears it. Every release or cancel clears it before
 * any listener is told. The view only reports drops and removals to its listeners and leaves the
 * adapter unchanged.
 */
package com.zenvetec.jetscanlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * ListView whose rows are dragged by their grabber (R.id.grabber or R.id.iconGrabber, while it
 * shows an image). A row dropped on another row's place goes to drop(from, to); one released
 * beside the list goes to remove(which).
 */
public class DragDropListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	public interface DragListener {
		void drag(int x, int y);
		void startDrag();
		void stopDrag();
	}

	DropListener dropListener;
	RemoveListener removeListener;
	DragListener dragListener;

	/**
	 * INVALID_POSITION while no drag is running, in which case onTouchEvent falls back to plain
	 * ListView handling.
	 */
	int dragPos = INVALID_POSITION;
	Bitmap dragBitmap;
	/**
	 * grabOffsetY keeps the finger's distance from the row's top, so the image does not jump to
	 * the finger when it moves.
	 */
	int dragY, grabOffsetY;
	Paint dragPaint = new Paint();

	public DragDropListView(Context context) {
		super(context);
	}

	public DragDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		removeListener = l;
	}

	public void setDragListener(DragListener l) {
		dragListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Claiming the down event routes the rest of the gesture to onTouchEvent instead of to the
		// rows.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY()))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Starts a drag when (x, y) lies on the grabber of a row.
	 */
	boolean startDrag(int x, int y) {
		int pos = pointToPosition(x, y);
		if (pos == INVALID_POSITION)
			return false;
		// Child views are indexed from the first visible row, not by adapter position.
		View row = getChildAt(pos - getFirstVisiblePosition());
		View grabber = row.findViewById(R.id.grabber);
		if (grabber == null)
			grabber = row.findViewById(R.id.iconGrabber);
		// A grabber that is missing, is not an ImageView or has no drawable does not start a drag.
		if (!(grabber instanceof ImageView) || ((ImageView) grabber).getDrawable() == null)
			return false;
		Rect r = new Rect();
		grabber.getDrawingRect(r);
		// The grabber's rect is moved into row coordinates and then into list coordinates, so it
		// can be tested against the touch point.
		if (row instanceof android.view.ViewGroup && grabber != row)
			((android.view.ViewGroup) row).offsetDescendantRectToMyCoords(grabber, r);
		r.offset(row.getLeft(), row.getTop());
		if (!r.contains(x, y))
			return false;

		dragBitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragBitmap));
		// Alpha 160 of 255 draws the captured row about 63% opaque.
		dragPaint.setAlpha(160);
		dragPos = pos;
		dragY = y;
		grabOffsetY = y - row.getTop();
		if (dragListener != null)
			dragListener.startDrag();
		invalidate();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragPos == INVALID_POSITION)
			return super.onTouchEvent(ev);

		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			dragY = y;
			if (dragListener != null)
				dragListener.drag(x, y);
			// Near the top or bottom edge the list scrolls under the dragged row.
			int edge = getHeight() / 6;
			if (y < edge)
				smoothScrollBy(-edge / 4, 50);
			else if (y > getHeight() - edge)
				smoothScrollBy(edge / 4, 50);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int from = dragPos;
			// The state is cleared first, so a listener that changes the adapter sees no drag in
			// progress.
			stopDrag();
			if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL)
				break;
			// A release left or right of the list means remove, and the vertical position is then
			// ignored.
			if (x < 0 || x > getWidth()) {
				if (removeListener != null)
					removeListener.remove(from);
				break;
			}
			// y is clamped into the list before the lookup. A point that still hits no row, such
			// as a gap, maps to the first visible row when the finger was above the top, and to
			// the last item otherwise.
			int to = pointToPosition(getWidth() / 2, Math.max(0, Math.min(y, getHeight() - 1)));
			if (to == INVALID_POSITION)
				to = y < 0 ? getFirstVisiblePosition() : getCount() - 1;
			if (to != from && to >= 0 && dropListener != null)
				dropListener.drop(from, to);
			break;
		}
		return true;
	}

	void stopDrag() {
		dragPos = INVALID_POSITION;
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		if (dragListener != null)
			dragListener.stopDrag();
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children, so the captured row lies above every row.
		if (dragBitmap != null)
			canvas.drawBitmap(dragBitmap, 0, dragY - grabOffsetY, dragPaint);
	}
}
