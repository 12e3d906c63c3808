/*
 * Shows a bitmap scaled and centred by an image matrix and lets the user reshape a quadrilateral
 * selection drawn over it. The corners array holds four corners, then the four edge midpoints that
 * calcMidCorners derives from them, all in image-relative units scaled by Page.CORNERPRECISION.
 * For each draw or hit test, those units are turned into image pixels and then mapped to view
 * pixels through the image matrix. Touch handling links these steps: ACTION_DOWN picks the nearest
 * handle and zooms in, ACTION_MOVE maps the finger offset back into relative units, and ACTION_UP
 * zooms out again. The nested Magnifier shares the view's corners, selCorner and bitmap to draw an
 * enlarged inset of the dragged corner.
 */
package com.zenvetec.jetscanlite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * An {@link ImageView} that draws a four-cornered selection area on top of the image and lets the
 * user drag its corners and edge midpoints. Corner coordinates are stored in the range 0..10000
 * relative to the image size.
 */
public class SelectAreaView extends ImageView {

	/**
	 * Implemented by the hosting context; each drag reports RESET, and resetCorners reports
	 * CALCULATE.
	 */
	public interface Callback {
		void setResetState(SelectAreaActivity.RESET_STATE state);
	}

	private static Callback sDummyCallback = new Callback() {
		@Override
		public void setResetState(SelectAreaActivity.RESET_STATE state) {
			// no-op
		}
	};
	private Callback callback = sDummyCallback;

	private final int cornerColor = Color.rgb(0, 0, 255);
	private final int cornerSelColor = Color.rgb(255, 0, 0);
	private final int cornerColorCenter = Color.rgb(192, 192, 255);
	private final int cornerSelColorCenter = Color.rgb(255, 192, 192);
	/**
	 * Set by selCorner on ACTION_DOWN and cleared to -1 on ACTION_UP; ACTION_MOVE only edits
	 * corners while it is not -1.
	 */
	int selCorner = -1; // corner id [00-03] 4 corners, [04-07] 4 middle corners

	/**
	 * Pivot of the touch zoom, in view pixels: the touch point, or the selected handle's mapped
	 * position, so the same pivot undoes the zoom on release.
	 */
	private float[] initialZoomPt = new float[2];
	/**
	 * Finger position at ACTION_DOWN; moves are applied as offsets from it, so a handle keeps its
	 * distance from the finger instead of jumping under it.
	 */
	private float initialDragX = 0, initialDragY = 0;
	/**
	 * Indices 0-3 are the corners in the order top-left, top-right, bottom-right, bottom-left
	 * after resetCorners; 4-7 are the midpoints of edges 0-1, 1-2, 2-3 and 3-0.
	 */
	Point[] corners = new Point[8];
	/**
	 * Captured on the first ACTION_DOWN only and then used as the base for each zoom in and out.
	 */
	Matrix initialMatrix;
	int imageWidth, imageHeight;
	private int angle = 0;

	boolean midCorners;

	/**
	 * Scale applied around the pivot while a handle is held, used only when there is no magnifier.
	 */
	final float touchZoom = 1.5f;

	/**
	 * Relative position of the selected handle at ACTION_DOWN; each move is computed from it
	 * rather than from the handle's current position.
	 */
	private Point initialcorner;

	private final float CornerLength = 12, CornerWidth = 8;
	/**
	 * Handle radius in pixels, CornerLength times display density, e.g. 12 * 2.0 = 24 px on a
	 * density-2 screen.
	 */
	private float CornerLengthDP;

	Bitmap bitmap = null;
	/**
	 * Remembers the caller's choice so that a magnifier is rebuilt for each new or rotated bitmap
	 * only when it is true.
	 */
	private boolean drawMagnifier = true;
	Magnifier magnifier = null;

	@SuppressLint("NewApi")
	public SelectAreaView(Context context) {
		super(context);
		midCorners = true;

		// An activity implementing Callback is registered automatically; any other context keeps
		// the no-op listener.
		if ( context instanceof Callback )
			callback = (Callback)context;

		this.setScaleType(ImageView.ScaleType.MATRIX);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

		// not available on older platforms
		try {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch ( NoSuchMethodError e ) {
		}

		// Assumes the context is a ContextWrapper, such as an Activity; the cast throws for any
		// other kind of Context.
		CornerLengthDP = CornerLength * ((ContextWrapper)context).getBaseContext().getResources().getDisplayMetrics().density;

		// Each slot needs a Point before calcMidCorners or setCorners writes fields into it.
		for ( int i = 0; i < corners.length; i++ )
			corners[i] = new Point();
	}

	@SuppressLint("NewApi")
	public SelectAreaView(Context context, AttributeSet set) {
		super(context, set);
		midCorners = true;

		if ( context instanceof Callback )
			callback = (Callback)context;

		this.setScaleType(ImageView.ScaleType.MATRIX);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

		// not available on older platforms
		try {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch ( NoSuchMethodError e ) {
		}

		CornerLengthDP = CornerLength * ((ContextWrapper)context).getBaseContext().getResources().getDisplayMetrics().density;

		for ( int i = 0; i < corners.length; i++ )
			corners[i] = new Point();
	}

	private void calcMidCorners() {
		// Midpoints 4, 5 and 6 average neighbouring corners i and i+1; for example, corners (0,0)
		// and (P,0) give corner 4 at (P/2,0), with integer division.
		for ( int i = 0; i < 3; i++ ) {
			corners[i + 4].x = (corners[i].x + corners[i + 1].x) / 2;
			corners[i + 4].y = (corners[i].y + corners[i + 1].y) / 2;
		}
		// The closing edge wraps from corner 3 back to corner 0, so it is handled outside the
		// loop.
		corners[7].x = (corners[3].x + corners[0].x) / 2;
		corners[7].y = (corners[3].y + corners[0].y) / 2;
	}

	private void rotateCornersCCW() {
		if ( corners == null || corners[0] == null ) {
			if ( corners == null )
				corners = new Point[4];

			corners[0] = new Point(0, 0);
			corners[1] = new Point(Page.CORNERPRECISION, 0);
			corners[2] = new Point(Page.CORNERPRECISION, Page.CORNERPRECISION);
			corners[3] = new Point(0, Page.CORNERPRECISION);
		} else {
			// Old values are copied first because each new corner reads a different old corner
			// that may already be overwritten.
			Point[] temp = new Point[4];
			for ( int i = 0; i < 4; i++ )
				temp[i] = new Point(corners[i]);
			// Counter-clockwise quarter turn, (x, y) -> (y, P - x) taken from the next corner;
			// e.g. old corner 1 at (P,0) becomes new corner 0 at (0,0), so the full-image
			// rectangle maps onto itself.
			corners[0].x = temp[1].y;
			corners[0].y = Page.CORNERPRECISION - temp[1].x; //00
			corners[1].x = temp[2].y;
			corners[1].y = Page.CORNERPRECISION - temp[2].x; //10
			corners[2].x = temp[3].y;
			corners[2].y = Page.CORNERPRECISION - temp[3].x; //11
			corners[3].x = temp[0].y;
			corners[3].y = Page.CORNERPRECISION - temp[0].x; //01
			calcMidCorners();
		}
	}

	private void rotateCornersCW() {
		if ( corners == null || corners[0] == null ) {
			if ( corners == null )
				corners = new Point[4];

			corners[0] = new Point(0, 0);
			corners[1] = new Point(Page.CORNERPRECISION, 0);
			corners[2] = new Point(Page.CORNERPRECISION, Page.CORNERPRECISION);
			corners[3] = new Point(0, Page.CORNERPRECISION);
		} else {
			Point[] temp = new Point[4];
			for ( int i = 0; i < 4; i++ )
				temp[i] = new Point(corners[i]);
			// Clockwise quarter turn, (x, y) -> (P - y, x) taken from the previous corner; e.g.
			// old corner 3 at (0,P) becomes new corner 0 at (0,0).
			corners[0].x = Page.CORNERPRECISION - temp[3].y;
			corners[0].y = temp[3].x;
			corners[1].x = Page.CORNERPRECISION - temp[0].y;
			corners[1].y = temp[0].x;
			corners[2].x = Page.CORNERPRECISION - temp[1].y;
			corners[2].y = temp[1].x;
			corners[3].x = Page.CORNERPRECISION - temp[2].y;
			corners[3].y = temp[2].x;
			calcMidCorners();
		}
	}

	/**
	 * Selects the corner nearest to the given view point.
	 */
	private void selCorner(float x, float y) {
		// 2 << 23 is 16777216, a squared distance, so handles farther than 4096 view pixels from
		// the touch are never chosen.
		float minDist = 2 << 23;
		int selCorner = -1;

		try {
			float[] pts = new float[16]; // eight points (x, y)

			// Relative units are converted to image pixels, then mapPoints converts those to view
			// pixels, the same space as the touch coordinates.
			for ( int i = 0; i < 8; i++ ) {
				pts[2 * i] = (float)corners[i].x * imageWidth / Page.CORNERPRECISION;
				pts[(2 * i) + 1] = (float)corners[i].y * imageHeight / Page.CORNERPRECISION;
			}
			getImageMatrix().mapPoints(pts);

			// Midpoint handles are candidates only while midCorners is on; on ties the lower index
			// wins because the comparison is strict.
			int n = midCorners ? 8 : 4;
			for ( int i = 0; i < n; i++ ) {
				float dist = (pts[2 * i] - x) * (pts[2 * i] - x) + (pts[(2 * i) + 1] - y) * (pts[(2 * i) + 1] - y);
				if ( dist < minDist ) {
					minDist = dist;
					selCorner = i;
				}
			}
			// Any failure, such as an unset corner, leaves no handle selected.
			this.selCorner = selCorner;
		} catch ( Exception e ) {
			this.selCorner = -1;
		}
	}

	/**
	 * Draws the edges of the selection area and the handles on its corners and edge midpoints.
	 * Corner positions are relative to the image rather than the view.
	 */
	protected void drawCorners(Canvas canvas) {
		// Nothing is drawn until both a bitmap and the corners exist, because positions depend on
		// imageWidth and imageHeight.
		if ( corners[0] == null || bitmap == null )
			return;

		float[] pts = new float[16]; // eight points (x, y)
		for ( int i = 0; i < 8; i++ ) {
			pts[2 * i] = (float)corners[i].x * imageWidth / Page.CORNERPRECISION;
			pts[(2 * i) + 1] = (float)corners[i].y * imageHeight / Page.CORNERPRECISION;
		}
		this.getImageMatrix().mapPoints(pts);
 
		Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		//corner
		{
			// Dashes of 3 px on and 3 px off with phase 1 outline the area; the colour and dash
			// are reset at the start of each pass because the handle drawing below changes the
			// same paint.
			DashPathEffect pedf = new DashPathEffect(new float[] { 3, 3 }, 1);

			for ( int i = 0; i < 4; i++ ) {
				line.setColor(this.cornerColor);
				line.setPathEffect(pedf);
				line.setStrokeWidth(2);

				// Edge i runs from corner i to corner i+1, and edge 3 wraps back to corner 0.
				canvas.drawLine(pts[2 * i], pts[(2 * i) + 1],
								(i == 3) ? pts[0] : pts[2 * (i + 1)], (i == 3) ? pts[1] : pts[(2 * (i + 1)) + 1], line);

				RadialGradient shader;
				int angle = 0;
				float sweepAngle = 0;
				// Angles follow Canvas.drawArc, with 0 at three o'clock and increasing clockwise;
				// each 270-degree wedge leaves out the quarter facing the area's inside in the
				// reset layout, e.g. corner 0 starts at 90 and omits 0-90, which is down and
				// right.
				switch ( i ) {
				case 0:
					angle = 0 + 90;
					sweepAngle = 270;
					break;
				case 1:
					angle = 90 + 90;
					sweepAngle = 270;
					break;
				case 2:
					angle = 180 + 90;
					sweepAngle = 270;
					break;
				case 3:
					angle = 0;
					sweepAngle = 270;
					break;
				}

				line.setPathEffect(null);
				line.setStrokeWidth(CornerWidth);

				if ( i == this.selCorner ) {
					line.setColor(this.cornerSelColor);
					// The gradient runs from the pale centre colour at the handle's centre to the
					// full colour at radius CornerLengthDP; the selected handle uses the red pair.
					shader = new RadialGradient(pts[2 * i], pts[(2 * i) + 1], CornerLengthDP, cornerSelColorCenter,
												cornerSelColor, Shader.TileMode.MIRROR);
				}
				else {
					shader = new RadialGradient(pts[2 * i], pts[(2 * i) + 1], CornerLengthDP, cornerColorCenter,
												cornerColor, Shader.TileMode.MIRROR);
				}

				shaderPaint.setShader(shader);
				canvas.drawArc(new RectF(pts[2 * i] - CornerLengthDP, pts[(2 * i) + 1] - CornerLengthDP,
										 pts[2 * i] + CornerLengthDP, pts[(2 * i) + 1] + CornerLengthDP),
							   angle, sweepAngle, true, shaderPaint);
			}
		}

		// corner-midpoint
		if ( midCorners ) {
			for ( int i = 4; i < 8; i++ ) {
				RadialGradient shader;
				line.setPathEffect(null);
				line.setStrokeWidth(CornerWidth);

				if ( i == selCorner ) {
					line.setColor(cornerSelColor);
					shader = new RadialGradient(pts[2 * i], pts[(2 * i) + 1], CornerLengthDP, cornerSelColorCenter,
												cornerSelColor, Shader.TileMode.MIRROR);
				}
				else {
					shader = new RadialGradient(pts[2 * i], pts[(2 * i) + 1], CornerLengthDP, cornerColorCenter,
												cornerColor, Shader.TileMode.MIRROR);
				}

				int angle = 0;
				float sweepAngle = 0;
				// Semicircles sit on the outside of each edge in the reset layout: 4 covers the
				// top half (180-360), 5 the right, 6 the bottom and 7 the left.
				switch ( i ) {
				case 4:
					angle = 0 + 180;
					sweepAngle = 180;
					break;
				case 5:
					angle = 90 + 180;
					sweepAngle = 180;
					break;
				case 6:
					angle = 0;
					sweepAngle = 180;
					break;
				case 7:
					angle = 90;
					sweepAngle = 180;
					break;
				}
				shaderPaint.setShader(shader);
				canvas.drawArc(new RectF(pts[2 * i] - CornerLengthDP, pts[(2 * i) + 1] - CornerLengthDP,
										 pts[2 * i] + CornerLengthDP, pts[(2 * i) + 1] + CornerLengthDP),
							   angle, sweepAngle, true, shaderPaint);
			}
		}
	}

	/**
	 * The magnifier's shader is built from the current bitmap, so it can only be created once a
	 * bitmap is set.
	 */
	public void drawMagnifier(boolean value) {
		drawMagnifier = value;
		if ( drawMagnifier && bitmap != null )
			magnifier = new Magnifier(this);
		else
			magnifier = null;
	}

	/**
	 * Scales the image to fit into the view with a small margin and centers it.
	 */
	public void fit() {
		int w = getWidth();
		int h = getHeight();
		Matrix m = new Matrix();

		// Fits the image inside 90% of the view; e.g. a 1000x800 view and a 2000x1000 image give
		// cw 900 and ch 720; 1000*900 < 2000*720, so s = 900/2000 = 0.45, and the offsets are
		// (1000-900)/2 = 50 and (800-450)/2 = 175.
		int cw = w - (w / 10); // view width minus padding
		int ch = h - (h / 10); // view height minus padding
		float s;

		if ( (imageHeight * cw) > (imageWidth * ch) )
			s = (float)ch / (float)imageHeight;
		else
			s = (float)cw / (float)imageWidth;

		m.postScale(s, s);
		m.postTranslate((w - (imageWidth * s)) / 2, (h - (s * imageHeight)) / 2);

		setImageMatrix(m);
	}

	/**
	 * Clears only the displayed drawable; the bitmap field and dimensions stay set.
	 */
	void free() {
		super.setImageBitmap(null);
	}

	public int getAngle() {
		return angle;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Copies only the four real corners; the caller provides four allocated Points, and an
	 * exception stops the copy silently partway.
	 */
	public void getCorners(Point[] newPoints) {
		try {
			for ( int i = 0; i < 4; i++ ) {
				newPoints[i].x = corners[i].x;
				newPoints[i].y = corners[i].y;
			}
		} catch ( Exception e ) {
		}
	}

	/**
	 * Turns midpoint handles on or off for both drawing and hit testing.
	 */
	public void midCorners(boolean value) {
		midCorners = value;
		invalidate();
	}

	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		super.onDraw(canvas);
		drawCorners(canvas);
		if ( magnifier != null )
			magnifier.draw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Matrix m = new Matrix();

		int cw = w - (w / 10); // view width minus padding
		int ch = h - (h / 10); // view height minus padding
		float s;

		if ( (imageHeight * cw) > (imageWidth * ch) )
			s = (float)ch / (float)imageHeight;
		else
			s = (float)cw / (float)imageWidth;

		m.postScale(s, s);
		m.postTranslate((w - (imageWidth * s)) / 2, (h - (s * imageHeight)) / 2);
		setImageMatrix(m);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch ( event.getAction() ) {
		case MotionEvent.ACTION_DOWN: {
			// The pivot defaults to the touch point; if a handle was hit, it becomes that handle's
			// view position, so the zoom leaves the handle in place under the finger.
			if ( initialMatrix == null )
				initialMatrix = getImageMatrix();
			if ( initialMatrix != null ) {
				Matrix matrix = new Matrix(initialMatrix);

				initialDragX = event.getX();
				initialDragY = event.getY();

				setScaleType(ImageView.ScaleType.MATRIX);
				selCorner(event.getX(), event.getY());
				initialZoomPt[0] = event.getX();
				initialZoomPt[1] = event.getY();
				if ( selCorner >= 0 ) {
					initialcorner = new Point(corners[selCorner].x, corners[selCorner].y);
					initialZoomPt[0] = corners[selCorner].x * imageWidth / Page.CORNERPRECISION;
					initialZoomPt[1] = corners[selCorner].y * imageHeight / Page.CORNERPRECISION;
					initialMatrix.mapPoints(initialZoomPt);
				}
				// With a magnifier the scale is 1, so the page does not zoom; the enlargement is
				// left to the magnifier inset.
				matrix.postScale(magnifier == null ? touchZoom : 1, magnifier == null ? touchZoom : 1,
								 initialZoomPt[0], initialZoomPt[1]);
				setImageMatrix(matrix);
				// The magnifier follows only the four real corners, not the edge midpoints.
				if ( magnifier != null && selCorner >= 0 && selCorner < 4 )
					magnifier.start(event.getX(), event.getY());

				invalidate();
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			if ( initialMatrix != null ) {
				Matrix matrix = new Matrix(initialMatrix);
				// 0.6666667 is the reciprocal of touchZoom 1.5, applied around the same pivot used
				// on ACTION_DOWN.
				matrix.postScale(magnifier == null ? 0.6666667f : 1, magnifier == null ? 0.6666667f : 1,
								 initialZoomPt[0], initialZoomPt[1]);
				setScaleType(ImageView.ScaleType.MATRIX);
				setImageMatrix(matrix);
				if ( magnifier != null && selCorner >= 0 && selCorner < 4 )
					magnifier.stop();
				// Clearing the selection stops later ACTION_MOVE events from editing corners.
				selCorner = -1;
				invalidate();
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE: {
			if ( selCorner != -1 ) {
				Matrix invertMatrix = new Matrix();
				// The current (zoomed) matrix is used in both directions, so a finger offset in
				// view pixels turns into the same offset in image pixels at the current zoom.
				if ( getImageMatrix().invert(invertMatrix) ) {
					float points[] = new float[] { (float)initialcorner.x * imageWidth / Page.CORNERPRECISION,
												   (float)initialcorner.y * imageHeight / Page.CORNERPRECISION };
					getImageMatrix().mapPoints(points); //transform
					points[0] += event.getX() - initialDragX;
					points[1] += event.getY() - initialDragY;
					invertMatrix.mapPoints(points);

					if ( selCorner < 4 ) {
						corners[selCorner].x = (int)(points[0] * Page.CORNERPRECISION / imageWidth);
						corners[selCorner].y = (int)(points[1] * Page.CORNERPRECISION / imageHeight);
					} else {
						// dragging an edge midpoint moves both corners of that edge
						int dx = (int)(points[0] * Page.CORNERPRECISION / imageWidth) - corners[selCorner].x;
						int dy = (int)(points[1] * Page.CORNERPRECISION / imageHeight) - corners[selCorner].y;
						// Midpoint index k moves corners k-4 and k-3, e.g. 5 moves corners 1 and
						// 2; midpoint 7 wraps to corners 3 and 0.
						if ( selCorner != 7 ) {
							corners[selCorner - 4].x += dx;
							corners[selCorner - 3].x += dx;
							corners[selCorner - 4].y += dy;
							corners[selCorner - 3].y += dy;
						} else {
							corners[0].x += dx;
							corners[3].x += dx;
							corners[0].y += dy;
							corners[3].y += dy;
						}
					}
					// Midpoints are recomputed after every move, so the dx and dy of the next move
					// are measured from the updated midpoint.
					calcMidCorners();
					if ( magnifier != null && selCorner >= 0 && selCorner < 4 )
						magnifier.setPoint();
					invalidate();
					// Every applied move tells the host that the area was edited by hand.
					callback.setResetState(SelectAreaActivity.RESET_STATE.RESET);
				}
			}
			break;
		}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Sets the area back to the whole image, from (0,0) to (P,P), and reports CALCULATE to the
	 * host.
	 */
	public void resetCorners() {
		corners[0] = new Point(0, 0);
		corners[1] = new Point(Page.CORNERPRECISION, 0);
		corners[2] = new Point(Page.CORNERPRECISION, Page.CORNERPRECISION);
		corners[3] = new Point(0, Page.CORNERPRECISION);
		calcMidCorners();
		invalidate();
		callback.setResetState(SelectAreaActivity.RESET_STATE.CALCULATE);
	}

	public void rotateBitmap(int angle) {
		if ( bitmap == null )
			return;

		// Java % keeps the sign, so the angle stays in -359..359; e.g. 270 + 180 gives 90, and -90
		// stays -90.
		this.angle += angle;
		this.angle = this.angle % 360;
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// Builds a rotated copy; for 90 or 270 its width and height are swapped, which is why the
		// dimensions are reread below.
		Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		super.setImageBitmap(bitmap2);
		// The old magnifier's shader wraps the old bitmap, so it is dropped before that bitmap is
		// recycled and rebuilt afterwards.
		magnifier = null;
		bitmap.recycle();
		bitmap = null;
		System.gc();
		System.runFinalization();
		System.gc();
		bitmap = bitmap2;
		if ( drawMagnifier )
			magnifier = new Magnifier(this);
		imageWidth = bitmap.getWidth();
		imageHeight = bitmap.getHeight();
	}

	/**
	 * Only the corners move here; 180 is done as two clockwise turns, and any angle other than 90,
	 * -90, 270 or 180 leaves them unchanged.
	 */
	public void rotateCorners(int angle) {
		if ( angle == 90 )
			rotateCornersCW();
		if ( angle == -90 || angle == 270 )
			rotateCornersCCW();
		if ( angle == 180 ) {
			rotateCornersCW();
			rotateCornersCW();
		}
	}

	/**
	 * Copies the first four points and derives the midpoints; an exception stops the copy partway
	 * without notice.
	 */
	public void setCorners(Point[] newPoints) {
		try {
			for ( int i = 0; i < 4; i++ ) {
				corners[i].x = newPoints[i].x;
				corners[i].y = newPoints[i].y;
			}
			calcMidCorners();
		} catch ( Exception e ) {
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		// A new image starts unrotated, whatever angle the previous one had.
		angle = 0;
		if ( bitmap != null ) {
			this.bitmap = bitmap;
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
			if ( drawMagnifier )
				magnifier = new Magnifier(this);
		} else if ( this.bitmap != null ) {
			// Passing null releases the held bitmap, dropping the magnifier first because its
			// shader refers to it.
			magnifier = null;
			this.bitmap.recycle();
			this.bitmap = null;
			System.gc();
			System.runFinalization();
			System.gc();
		}
	}

	/**
	 * Shows an enlarged view of the image around the dragged corner.
	 */
	static class Magnifier {

		/**
		 * The magnifier reads the view's corners, selCorner, bitmap, size and initialMatrix
		 * directly.
		 */
		final SelectAreaView view;
		/**
		 * Samples the view's bitmap; its local matrix places the selected corner at the circle
		 * centre, and CLAMP repeats edge pixels beyond the image.
		 */
		BitmapShader shader;
		Matrix matrix;
		Paint shaderPaint;

		float initX, initY;
		Bitmap cross;

		public Magnifier(SelectAreaView view) {
			super();
			this.view = view;
			fDraw = false;
			shader = new BitmapShader(view.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			matrix = new Matrix();
			shaderPaint = new Paint();
			shaderPaint.setShader(shader);
			cross = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.cross2);
		}

		/**
		 * Extra enlargement on top of the image's on-screen scale at touch time.
		 */
		final float zoom = 1.5f;
		float initialZoom;
		/**
		 * Centre of the inset circle in view pixels; cY stays at r, so the circle touches the top
		 * of the view.
		 */
		float cX, cY;
		/**
		 * Horizontal limits from the image's left and right edges, each pushed one radius outward,
		 * so the circle can sit just beyond the image.
		 */
		float cXmin, cXmax;
		float r;
		/**
		 * Set by start and cleared by stop; draw renders nothing while it is false.
		 */
		boolean fDraw;
		boolean isOnRight;

		/**
		 * A corner in the right half puts the circle on the left, at least r from the view's left
		 * edge; otherwise the circle goes right, kept within the view's width. isOnRight records
		 * the corner's side, not the circle's.
		 */
		private void setPosition() {  
			if ( this.view.corners[this.view.selCorner].x > (Page.CORNERPRECISION / 2) ) {
				cX = Math.max(r, cXmin);
				isOnRight = true;
			} else {
				cX = Math.min(this.view.getWidth() - r, cXmax);
				isOnRight = false;
			}

		}

		/**
		 * The cross marker has a half-size of r/8, e.g. r = 100 gives a 24x24 square at the circle
		 * centre.
		 */
		void draw(Canvas canvas) {
			if ( fDraw ) {
				canvas.drawCircle(cX, cY, r, shaderPaint);
				Rect src = new Rect(0, 0, cross.getWidth(), cross.getHeight());
				int cd = 8;
				Rect dst = new Rect((int)cX - (int)(r / cd), (int)cY - (int)(r / cd), (int)cX + (int)(r / cd),
									(int)cY + (int)(r / cd));
				canvas.drawBitmap(cross, src, dst, null);
			}
		}

		void setPoint() {
			if ( this.view.selCorner != -1 ) {
				float initCX = (float)this.view.corners[this.view.selCorner].x * this.view.imageWidth / Page.CORNERPRECISION;
				float initCY = (float)this.view.corners[this.view.selCorner].y * this.view.imageHeight / Page.CORNERPRECISION;
				matrix.reset();
				// The inset shows the image at 1.5 times the matrix scale captured in start().
				float s = initialZoom * zoom;
				// The circle changes sides only while the corner is in the top third, where it
				// could pass under the circle, and only after crossing into the outer third on the
				// circle's side; between those thirds it stays put.
				if ( this.view.corners[this.view.selCorner].y < (Page.CORNERPRECISION / 3) ) {
					if ( isOnRight ) {
						if ( this.view.corners[this.view.selCorner].x < (Page.CORNERPRECISION / 3) )
							setPosition();
					} else {
						if ( this.view.corners[this.view.selCorner].x > ((Page.CORNERPRECISION / 3) * 2) )
							setPosition();
					}
				}
				matrix.postScale(s, s);	
				// Maps the corner's image pixel (initCX, initCY) to initCX*s + cX - initCX*s = cX,
				// and likewise to cY, so the corner appears at the circle centre.
				matrix.postTranslate(cX - (initCX * s), cY - (initCY * s));
				shader.setLocalMatrix(matrix);
			}
		}

		/**
		 * Must run after ACTION_DOWN has set initialMatrix and selCorner, since both are read here
		 * and in setPoint.
		 */
		void start(float x, float y) {
			float[] init = new float[9];
			this.view.initialMatrix.getValues(init);
			// Value 0 of a Matrix is its x scale, taken as the image's on-screen zoom.
			initialZoom = init[0];
			// Radius is one eighth of the shorter view side, e.g. 100 px for an 800x1200 view.
			r = Math.min(this.view.getWidth(), this.view.getHeight()) / 8;
			cY = r;
			fDraw = true;
			// Maps the image's top-left and top-right corners to view pixels to find its
			// horizontal extent.
			float[] pt = new float[4];
			pt[0] = 0;
			pt[1] = 0;
			pt[2] = this.view.bitmap.getWidth();
			pt[3] = 0;
			this.view.initialMatrix.mapPoints(pt);
			cXmax = pt[2] + r;
			cXmin = pt[0] - r;
			setPosition();
			setPoint();
		}

		/**
		 * Only hides the inset; shader and position are kept until the next start.
		 */
		void stop() {
			fDraw = false;
		}
	}
}
