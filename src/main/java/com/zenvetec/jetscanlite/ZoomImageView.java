/*
 * Keeps one Matrix as the image matrix and changes it in place. fitImage resets it whenever the
 * bitmap or view size changes, and pinches post-scale it around the focus point. Drags
 * post-translate it, and fixTranslation afterwards centres a narrow axis or closes edge gaps on a
 * wide one. During a twist the angle only rotates the canvas in onDraw; the stored page is turned
 * by rotatePage, which saves through Page and reloads the bitmap. canScrollHorizontally tells an
 * enclosing scroller whether the zoomed image can still pan.
 */
package com.zenvetec.jetscanlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms with a pinch and pans with a drag through its image matrix. Zoom 1 is the
 * image fitted and centred in the view. A two-finger twist of more than 45 degrees turns the
 * page shown (the view's tag is its page index) by 90 degrees and tells the RotateCallback.
 */
public class ZoomImageView extends ImageView {

	public interface RotateCallback {
		void curPageRotated();
	}

	enum State { NONE, DRAG, ZOOM }

	State state = State.NONE;

	static final float MAX_ZOOM = 4f;
	static final float ROTATE_ANGLE = 45f;

	Matrix matrix;
	/**
	 * Scratch array reused by every getValues call, so reading the matrix allocates nothing.
	 */
	float[] m = new float[9];
	/**
	 * After every pinch the matrix scale equals fitScale * zoom, because both are changed by the
	 * same factor.
	 */
	float zoom = 1f;
	float fitScale = 1f;
	int viewWidth, viewHeight;
	PointF last = new PointF();
	float rotation = 0;
	ScaleGestureDetector scaleDetector;
	RotationGestureDetector rotationDetector;
	RotateCallback rotateCallback;

	public ZoomImageView(Context context) {
		super(context);
		sharedConstructing(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedConstructing(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sharedConstructing(context);
	}

	protected void sharedConstructing(Context context) {
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				state = State.ZOOM;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// Clamping first and then recomputing the factor keeps matrix and zoom in step. At
				// zoom 3.5 a raw factor of 1.5 would give 5.25, which is clamped to 4, so the
				// matrix scales by only 4 / 3.5 ≈ 1.143.
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
				factor = newZoom / zoom;
				zoom = newZoom;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
		rotationDetector = new RotationGestureDetector(this, new RotationGestureDetector.OnRotationGestureListener() {
			public void onRotation(RotationGestureDetector detector) {
				rotation = detector.getAngle();
				invalidate();
			}

			public void onRotationStop(RotationGestureDetector detector) {
				float angle = rotation;
				rotation = 0;
				invalidate();
				// A twist that ends at 60 degrees turns the page by 90, one at -50 by -90, and one
				// at 30 just springs back.
				if (Math.abs(angle) > ROTATE_ANGLE)
					rotatePage(angle > 0 ? 90 : -90);
			}
		});
	}

	public void setRotateCallback(RotateCallback callback) {
		rotateCallback = callback;
	}

	/**
	 * Turns the page this view shows, keeping the former page for undo, and shows the result.
	 */
	void rotatePage(int degrees) {
		// The tag must be a String holding the page index; with no callback or any other tag,
		// nothing changes.
		if (rotateCallback == null || !(getTag() instanceof String))
			return;
		Page page = Document.getDoc().getPage(Integer.parseInt((String) getTag()));
		Bitmap bm = page == null ? null : page.getPageBitmap(false);
		if (bm == null)
			return;
		Matrix rot = new Matrix();
		rot.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), rot, true);
		// updateBU runs before savePageBitmap, while the page still holds the unrotated image.
		page.updateBU();
		page.savePageBitmap(rotated, 90, true, false);
		// setImageBitmap refits the turned page, so any zoom is reset to 1.
		setImageBitmap(page.getPageBitmap(true));
		rotateCallback.curPageRotated();
	}

	public float getCurrentZoom() {
		return zoom;
	}

	/**
	 * Whether the zoomed image can still pan in that direction (negative: towards its left edge).
	 */
	public boolean canScrollHorizontallyFroyo(int direction) {
		Drawable d = getDrawable();
		if (d == null)
			return false;
		// There is room to pan when the scaled width exceeds the view and an edge lies more than 1
		// pixel outside it. In a 1080-wide view, an image 2160 wide at x = -500 can pan left (-500
		// < -1) and right (1660 > 1081).
		matrix.getValues(m);
		float x = m[Matrix.MTRANS_X];
		float width = d.getIntrinsicWidth() * m[Matrix.MSCALE_X];
		if (width <= viewWidth)
			return false;
		if (direction < 0)
			return x < -1;
		if (direction > 0)
			return x + width > viewWidth + 1;
		return false;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		return canScrollHorizontallyFroyo(direction);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		// Refitting on every size change resets the zoom to 1.
		fitImage();
	}

	/**
	 * Fits the image into the view, centred, at zoom 1.
	 */
	void fitImage() {
		// Returns early before sharedConstructing has created the matrix.
		if (matrix == null)
			return;
		zoom = 1f;
		matrix.reset();
		Drawable d = getDrawable();
		if (d != null && viewWidth > 0 && viewHeight > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			// Uses the tighter ratio so the whole image fits. A 2000 x 3000 image in a 1000 x 1000
			// view gets min(0.5, 0.333) = 0.333, is shown 667 x 1000, and is shifted right by
			// (1000 - 667) / 2 ≈ 167.
			fitScale = Math.min((float) viewWidth / d.getIntrinsicWidth(), (float) viewHeight / d.getIntrinsicHeight());
			matrix.setScale(fitScale, fitScale);
			matrix.postTranslate((viewWidth - fitScale * d.getIntrinsicWidth()) / 2,
					(viewHeight - fitScale * d.getIntrinsicHeight()) / 2);
		}
		setImageMatrix(matrix);
	}

	/**
	 * Centres an axis narrower than the view, otherwise keeps the image edges at the view's edges.
	 */
	void fixTranslation() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		matrix.getValues(m);
		float w = d.getIntrinsicWidth() * m[Matrix.MSCALE_X];
		float h = d.getIntrinsicHeight() * m[Matrix.MSCALE_Y];
		// Only the translation is corrected, per axis, so the scale and zoom stay as they are.
		matrix.postTranslate(fixTrans(m[Matrix.MTRANS_X], viewWidth, w), fixTrans(m[Matrix.MTRANS_Y], viewHeight, h));
		setImageMatrix(matrix);
		invalidate();
	}

	private static float fixTrans(float trans, float viewSize, float contentSize) {
		// Returns the shift to add to trans. Content that fits is centred; larger content has a
		// gap at the start (trans > 0) or at the end closed. With view 1000 and content 1500,
		// trans 100 gives -100, and trans -700 gives 1000 - 1500 + 700 = 200, putting the right
		// edge at 1000.
		if (contentSize <= viewSize)
			return (viewSize - contentSize) / 2 - trans;
		if (trans > 0)
			return -trans;
		if (trans + contentSize < viewSize)
			return viewSize - contentSize - trans;
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see each event before the drag logic. The rotation detector is fed only
		// when a RotateCallback is set, so without one a twist is never tracked.
		scaleDetector.onTouchEvent(event);
		if (rotateCallback != null)
			rotationDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			state = State.DRAG;
			break;
		case MotionEvent.ACTION_MOVE:
			// onScaleBegin sets ZOOM and any lifted pointer sets NONE. Dragging therefore stops
			// once a pinch starts and resumes only at the next ACTION_DOWN.
			if (state == State.DRAG) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				fixTranslation();
				last.set(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			state = State.NONE;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			state = State.NONE;
			break;
		}
		// The event is always consumed so this view receives the whole gesture.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (rotation != 0) {
			canvas.save();
			// The twist is drawn by rotating the whole canvas about the view centre around the
			// already matrix-placed image.
			canvas.rotate(rotation, viewWidth / 2f, viewHeight / 2f);
			super.onDraw(canvas);
			canvas.restore();
		} else
			super.onDraw(canvas);
	}
}
