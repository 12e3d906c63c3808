/*
 * Shows a page bitmap and lets the user draw freehand strokes over it, with a two-finger pinch to
 * zoom and pan. Strokes are stored in image coordinates: touches are mapped in through
 * matrixInverse, and strokes are drawn out through matrix on screen or through another matrix when
 * saving, so matrix and matrixInverse must be kept in step. drawing holds the finished strokes in
 * order and drawingBU holds the undone ones. Undo and redo move the last stroke between the two
 * lists, and drawing a new stroke empties drawingBU. The static brushParams is copied into each
 * stroke when it begins.
 */
package com.galdatec.painter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenvetec.jetscanlite.Globals;
import com.zenvetec.jetscanlite.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PainterView extends ImageView {

    GeneralPainter painter;
    /**
     * Shared by every PainterView. GeneralPainter configures it before it creates a view.
     */
    static BrushParams brushParams = new BrushParams();

    /**
     * A bitmap wider or taller than this is shrunk before display. bmScale records the factor, so
     * saveAs can map the strokes back to full size.
     */
    final int MAX_BM_SIZE = 4096;
    float bmScale = 1;
    /**
     * The bitmap as passed to setImageBitmap, before any shrinking. saveAs draws the strokes into
     * it.
     */
    Bitmap initialBitmap = null;

    /**
     * The stroke under the finger. It is null between gestures and once a pinch begins.
     */
    Stroke curStroke;

    /**
     * Finished strokes in draw order. drawingBU holds undone strokes, with the most recently
     * undone at the end.
     */
    ArrayList<Stroke> drawing = null;
    ArrayList<Stroke> drawingBU = null;

    Paint mBrush = new Paint();
    /**
     * The x scale of matrix, refreshed each time the matrix is set. Comparing it with fitScale
     * tells whether the image is currently fitted.
     */
    float curScale;
    /**
     * Maps image coordinates to view coordinates. matrixInverse maps touch points back to image
     * coordinates.
     */
    Matrix matrix = new Matrix();
    Matrix matrixInverse = new Matrix();
    /**
     * The scale at which the whole drawable fits the view. setImageMatrix treats it as the lowest
     * allowed zoom.
     */
    float fitScale = 1f;

    // Remember some things for zooming
    Matrix savedMatrix = new Matrix();
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    int mode = NONE;

    final static int NONE = 0;
    final static int ZOOM = 1;

    @SuppressLint("NewApi")
    public PainterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // On platforms before API 17 the view draws in a software layer. The catch lets this run
        // on platforms that lack setLayerType.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch (NoSuchMethodError err) {
            }
        }

        drawing = new ArrayList<Stroke>();
        drawingBU = new ArrayList<Stroke>();

        setScaleType(ScaleType.MATRIX);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.WHITE);
    }

    @SuppressLint("NewApi")
    public PainterView(Context context) {
        super(context);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch (NoSuchMethodError err) {
            }
        }

        drawing = new ArrayList<Stroke>();
        drawingBU = new ArrayList<Stroke>();

        setScaleType(ScaleType.MATRIX);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Takes the smaller of the two view-to-image ratios so that the whole image fits. For example,
     * a 2000x1000 image in a 1000x800 view gives min(0.5, 0.8) = 0.5. A zero-sized view or no
     * drawable gives 1.
     */
    private void calcFitScale(int vwidth, int vheight) {
        Drawable drawable = getDrawable();
        float newFitScale = 1;
        if ((vwidth == 0) || (vheight == 0)) {
            newFitScale = 1;
        } else if (drawable != null) {
            newFitScale = Math.min(((float) vwidth) / drawable.getIntrinsicWidth(), ((float) vheight) / drawable.getIntrinsicHeight());
            fitScale = newFitScale;
        } else {
            newFitScale = 1;
        }
        fitScale = newFitScale;
    }

    /**
     * Adds the touch point, mapped into image coordinates, to the current stroke. It invalidates
     * only the stroke's bounds, padded by the brush size in image units and then mapped back to
     * view pixels.
     */
    private void draw(float x, float y) {

        if (curStroke != null) {
            float[] pts = new float[] { x, y };
            matrixInverse.mapPoints(pts);

            curStroke.add(new PointF(pts[0], pts[1]));

            if (curStroke.size() > 1) {
                RectF bounds = new RectF();
                curStroke.path.computeBounds(bounds, true);
                bounds.sort();

                bounds.left -= curStroke.brushParams.brushSize;
                bounds.top -= curStroke.brushParams.brushSize;
                bounds.right += curStroke.brushParams.brushSize;
                bounds.bottom += curStroke.brushParams.brushSize;

                matrix.mapRect(bounds);
                invalidate(new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
            }
        }
    }

    /**
     * The new stroke joins drawing only when drawEnd commits it.
     */
    private void drawBegin(float x, float y) {

        float[] pts = new float[] { x, y };
        matrixInverse.mapPoints(pts);

        curStroke = new Stroke(pts[0], pts[1]);

    }

    private void drawDrawing(Canvas canvas, Matrix m) {
        int drawingSize = drawing.size();
        for (int i = 0; i < drawingSize; i++) {
            Stroke str = drawing.get(i);
            drawStroke(str, canvas, m);
        }
    }

    /**
     * Commits the stroke, if there is one, and empties the redo list, because the undone strokes
     * no longer follow the drawing.
     */
    private void drawEnd() {
        if (curStroke != null) {
            drawing.add(curStroke);
            resetRedo();
        }
        curStroke = null;
        invalidate();
    }

    /**
     * Returns early when the stroke's padded bounds, mapped by m, fall outside the canvas clip.
     */
    private void drawStroke(Stroke str, Canvas canvas, Matrix m) {

        RectF bounds = getStrokeRect(str);
        m.mapRect(bounds);
        if (canvas.quickReject(bounds, Canvas.EdgeType.AA)) {
            return;
        }

        mBrush.setColor(str.brushParams.color);
        mBrush.setAlpha(Color.alpha(str.brushParams.opasity));
        // The path is transformed by m but the paint width is not, so the width is scaled here by
        // m's own scale (the screen zoom on screen, the bitmap's scale when saving).
        mBrush.setStrokeWidth(str.brushParams.brushSize * m.mapRadius(1));
        mBrush.setStrokeCap(Paint.Cap.ROUND);
        mBrush.setStyle(Paint.Style.STROKE);

        // A one-point path holds only a moveTo, which drawPath would not render, so a circle is
        // drawn at the point instead.
        if (str.size() == 1) {
            float[] pts = new float[] { str.firstPoint.x, str.firstPoint.y };
            m.mapPoints(pts);
            canvas.drawCircle(pts[0], pts[1], 0.5f * str.brushParams.brushSize * m.mapRadius(1), mBrush);
        } else {
            // The path is copied into drawPath, so the stored stroke stays in image coordinates.
            Path drawPath = new Path();
            str.path.transform(m, drawPath);
            canvas.drawPath(drawPath, mBrush);
        }

    }

    /**
     * Scales by fitScale and centres the image. For example, a 2000x1000 image at 0.5 in a
     * 1000x800 view becomes 1000x500 at offset (0, 150). It calls the base setImageMatrix
     * directly, so this class's clamping is skipped.
     */
    private void fitToView(int vwidth, int vheight) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            float scale = fitScale;
            curScale = scale;

            matrix.reset();
            matrix.postScale(scale, scale);

            int dwidth = drawable.getIntrinsicWidth();
            int dheight = drawable.getIntrinsicHeight();

            float scaledImageOffsetX = (vwidth - (scale * dwidth)) / 2.0f;
            float scaledImageOffsetY = (vheight - (scale * dheight)) / 2.0f;
            matrix.postTranslate(scaledImageOffsetX, scaledImageOffsetY);

            matrix.invert(matrixInverse);

            super.setImageMatrix(new Matrix(matrix));
        }
    }

    /**
     * Path bounds in image coordinates, padded on every side by the full brush size. That covers
     * the half-width that a line drawn with round caps reaches past its path.
     */
    private RectF getStrokeRect(Stroke str) {
        RectF bounds = new RectF();
        str.path.computeBounds(bounds, true);
        bounds.sort();

        bounds.left -= str.brushParams.brushSize;
        bounds.top -= str.brushParams.brushSize;
        bounds.right += str.brushParams.brushSize;
        bounds.bottom += str.brushParams.brushSize;
        return bounds;
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Unlike drawEnd, this leaves the redo list as it is.
     */
    public void addStroke(Stroke stroke) {
        drawing.add(stroke);
    }

    boolean canRedo() {
        return drawingBU.size() > 0;
    }

    boolean canUndo() {
        return drawing.size() > 0;
    }

    /**
     * Replaces the drawing with one horizontal stroke across the middle two-thirds. For example,
     * w=600 and h=400 give a line from (100,200) to (500,200).
     */
    public void createDemo(int w, int h) {

        drawing.clear();
        Stroke strk = new Stroke(w / 6, h / 2);
        strk.add(new PointF(w * 5 / 6 , h / 2));
        drawing.add(strk);

    }

    /**
     * After this, every method that reads the stroke lists would fail, so free must be the last
     * call.
     */
    void free() {
        drawing = null;
        drawingBU = null;
    }

    /**
     * Unites the bounds of every stroke, each padded by its brush size rounded to the nearest
     * whole number. The first stroke seeds the result, so the origin is not pulled in. An empty
     * drawing gives an empty rectangle.
     */
    RectF getDrawingRect() {

        int drawingSize = drawing.size();
        RectF result = new RectF(0, 0, 0, 0);
        RectF bounds = new RectF();
        for (int i = 0; i < drawingSize; i++) {
            Stroke str = drawing.get(i);

            str.path.computeBounds(bounds, true);
            int add = (int) (str.brushParams.brushSize + 0.5);
            bounds.left -= add;
            bounds.top -= add;
            bounds.right += add;
            bounds.bottom += add;

            if (i == 0) {
                result.set(bounds);
            }

            result.left = Math.min(result.left, bounds.left);
            result.top = Math.min(result.top, bounds.top);
            result.right = Math.max(result.right, bounds.right);
            result.bottom = Math.max(result.bottom, bounds.bottom);

        }
        return result;
    }

    /**
     * The base class draws the bitmap first, then the finished strokes, and the stroke in progress
     * goes on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawDrawing(canvas, matrix);

        if (curStroke != null) {
            drawStroke(curStroke, canvas, matrix);
        }
    }

    /**
     * With an image, the fit scale is recomputed. The image is refitted on its first sizing or
     * when it was fitted before the change; otherwise the zoom is kept and clamped again. Without
     * an image, matrix takes the base image matrix.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if ((w == 0) || (h == 0)) {
            return;
        }
        if ((getDrawable() != null)) {
            // This must be read before calcFitScale changes fitScale.
            boolean fit = (curScale == fitScale);
            calcFitScale(w, h);
            if (notScaled || fit) {
                fitToView(w, h);
                notScaled = false;
            } else {
                setImageMatrix(matrix);
            }
        } else {
            fitScale = 1;
            matrix.set(getImageMatrix());
            matrix.invert(matrixInverse);
            {
                float[] values = new float[9];
                matrix.getValues(values);
                curScale = values[Matrix.MSCALE_X];
            }
            if (demo) {
                createDemo(w, h);
            }

        }
    }

    /**
     * True until the first fit, so the first sizing with an image always fits it to the view.
     */
    boolean notScaled = true;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In demo mode, touches go to the base view and nothing is drawn.
        if (demo) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            drawBegin(event.getX(), event.getY());
            break;
        // A second finger more than 10 px from the first starts a zoom. It saves the matrix and
        // the pinch centre and drops the stroke in progress without committing it.
        case MotionEvent.ACTION_POINTER_DOWN:
            oldDist = spacing(event);
            if (oldDist > 10f) {
                savedMatrix.set(matrix);
                midPoint(mid, event);
                mode = ZOOM;
                curStroke = null;
            }
            break;
        // Lifting any finger ends the gesture. A stroke is committed only when no zoom was active.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mode != ZOOM) {
                drawEnd();
            }
            mode = NONE;
            break;
        case MotionEvent.ACTION_MOVE:
            if (mode == ZOOM) {
                // Each move rebuilds the matrix from savedMatrix: it scales by the ratio of the
                // current finger distance to the starting one, about the starting midpoint, then
                // pans by how far the midpoint has moved. For example, fingers going from 100 to
                // 150 px apart give a scale of 1.5. setImageMatrix then clamps the result.
                float newDist = spacing(event);
                {
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        float scale = (newDist / oldDist);
                        matrix.postScale(scale, scale, mid.x, mid.y);
                        PointF newMid = new PointF();
                        midPoint(newMid, event);
                        float deltaX = newMid.x - mid.x;
                        float deltaY = newMid.y - mid.y;
                        matrix.postTranslate(deltaX, deltaY);
                    }
                    setImageMatrix(matrix);
                    invalidate();
                }
            } else {
                draw(event.getX(), event.getY());
            }
            break;
        default:
            return false;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Moves the most recently undone stroke back onto the drawing.
     */
    void redo() {
        if (drawingBU.size() != 0) {
            Stroke obj = drawingBU.remove(drawingBU.size() - 1);
            drawing.add(obj);

            if (painter != null) {
                painter.updateMenu();
            }

            invalidate();
        }
    }

    protected void resetRedo() {
        drawingBU.clear();
        if (painter != null) {
            painter.updateMenu();
        }
    }

    /**
     * Draws the strokes into initialBitmap itself, scaled by 1/bmScale, because the strokes use
     * the coordinates of the shown, possibly shrunk, bitmap. For example, with bmScale 0.5 a point
     * at 1000 lands at 2000. It writes a JPEG at the preferred quality and returns false on any
     * failure.
     */
    boolean saveAs(String dstFullPath) {
        boolean result = false;
        if (initialBitmap != null) {
            Canvas canvas = new Canvas(initialBitmap);
            Matrix m = new Matrix();
            m.postScale(1 / bmScale, 1 / bmScale);
            drawDrawing(canvas, m);

            FileOutputStream fos;
            try {
                fos = new FileOutputStream(new File(dstFullPath));
                initialBitmap.compress(Bitmap.CompressFormat.JPEG, Prefs.getQuality(getContext()), fos);
                fos.close();
                result = true;
            } catch (Throwable e) {
            }
        }
        return result;
    }

    /**
     * Renders only the strokes onto a transparent bitmap just large enough for their bounds,
     * shifted so that the top-left corner of the bounds lands at (0,0). For example, bounds of
     * (50,20)-(250,120) give a 200x100 image. fos is not closed here.
     */
    boolean saveDrawing(FileOutputStream fos) {
        boolean result = false;
        RectF rect = getDrawingRect();

        if (!rect.isEmpty()) {
            Bitmap bm = Bitmap.createBitmap((int) (rect.width() + 0.5F), (int) (rect.height() + 0.5F), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            canvas.drawColor(Color.TRANSPARENT);
            Matrix mx = new Matrix();
            mx.postTranslate(-rect.left, -rect.top);
            drawDrawing(canvas, mx);
            bm.compress(Bitmap.CompressFormat.PNG, Prefs.getQuality(getContext()), fos);
            result = true;
        }

        return result;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;

    }

    boolean demo = false;

    /**
     * Keeps the original bitmap and shows a copy shrunk to fit within MAX_BM_SIZE on each side.
     * For example, an 8192x3000 bitmap gives bmScale 0.5 and a 4096x1500 copy.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        initialBitmap = bm;
        int w = bm.getWidth();
        int h = bm.getHeight();
        bmScale = 1;
        if (w > MAX_BM_SIZE || h > MAX_BM_SIZE) {
            bmScale = Math.min(MAX_BM_SIZE / (float) w, MAX_BM_SIZE / (float) h);
            Matrix m = new Matrix();
            m.postScale(bmScale, bmScale);
            bm = Bitmap.createBitmap(bm, 0, 0, w, h, m, true);
        }

        setBackgroundColor(Globals.activityColor());
        super.setImageBitmap(bm);

    }

    /**
     * Limits the zoom to between fitScale and MAX_SCALE and keeps the image either filling the
     * view or centred in it, then refreshes curScale and matrixInverse. The argument is changed in
     * place, and callers pass the field matrix, so the result ends up in that field.
     */
    @Override
    public void setImageMatrix(Matrix matrix) {
        {
            float[] values = new float[9];
            matrix.getValues(values);
            curScale = values[Matrix.MSCALE_X];
        }

        Drawable drawable = getDrawable();
        if (drawable == null) {
            matrix.reset();
            super.setImageMatrix(matrix);

            {
                float[] values = new float[9];
                matrix.getValues(values);
                curScale = values[Matrix.MSCALE_X];
            }
            matrix.invert(matrixInverse);
            return;
        }

        int vwidth = getWidth();
        int vheight = getHeight();

        float scale;
        // A zoom above MAX_SCALE is scaled back about the origin, so curScale 3 gives a factor of
        // 0.5. The translation step below positions the image again. A fit scale above MAX_SCALE
        // is not capped.
        if ((curScale > MAX_SCALE) && (curScale > fitScale)) {
            scale = MAX_SCALE / curScale;
            curScale = MAX_SCALE;
            matrix.postScale(scale, scale);
        }

        // At or below the fit scale, the image is refitted and fitToView rewrites matrix.
        if (curScale <= fitScale) {
            fitToView(vwidth, vheight);

            {
                float[] values = new float[9];
                matrix.getValues(values);
                curScale = values[Matrix.MSCALE_X];
            }

            matrix.invert(matrixInverse);
            return;
        }

        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();

        RectF r = new RectF(0, 0, drawableWidth, drawableHeight);
        matrix.mapRect(r);

        // On each axis, an image smaller than the view is centred, and a larger one is shifted so
        // that no gap shows at either edge. For example, a width of 800 in a 1000 view with left
        // at 50 gives dx = 100 - 50 = 50, and a right edge at 900 gives dx = 100.
        float dx = 0, dy = 0;
        if (r.width() < vwidth) {
            dx = (vwidth - r.width()) / 2 - r.left;
        } else {
            if (r.right < vwidth) {
                dx = vwidth - r.right;
            }
            if (r.left > 0) {
                dx = -r.left;
            }
        }
        if (r.height() < vheight) {
            dy = (vheight - r.height()) / 2 - r.top;
        } else {
            if (r.bottom < vheight) {
                dy = (vheight - r.bottom);
            }
            if (r.top > 0) {
                dy = -r.top;
            }
        }
        matrix.postTranslate(dx, dy);

        {
            float[] values = new float[9];
            matrix.getValues(values);
            curScale = values[Matrix.MSCALE_X];
        }

        matrix.invert(matrixInverse);

        super.setImageMatrix(new Matrix(matrix));
    }

    /**
     * The highest image-to-view scale allowed, unless fitting the image needs more.
     */
    float MAX_SCALE = 1.5f;

    public void setParent(GeneralPainter generalPainter) {
        this.painter = generalPainter;
    }

    /**
     * Moves the last stroke onto the redo list, updates the menu icons and redraws.
     */
    void undo() {
        if (drawing.size() != 0) {
            Stroke obj = drawing.remove(drawing.size() - 1);
            drawingBU.add(obj);

            if (painter != null) {
                painter.updateMenu();
            }

            invalidate();
        }
    }

    /**
     * One continuous line in image coordinates, drawn with the brush settings it began with.
     */
    class Stroke {

        BrushParams brushParams;
        PointF firstPoint;

        Path path;

        // number of points in the stroke, the first point included
        int pointCount;

        Stroke(float x, float y) {
            brushParams = new BrushParams(PainterView.brushParams);
            firstPoint = new PointF(x, y);

            path = new Path();
            path.moveTo(x, y);
            pointCount = 1;
        }

        /**
         * Each point extends the path with a straight segment from the previous point.
         */
        void add(PointF point) {
            path.lineTo(point.x, point.y);
            pointCount++;
        }

        int size() {
            return pointCount;
        }

    }

}
