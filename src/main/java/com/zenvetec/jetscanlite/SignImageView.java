/*
 * Draws a signature bitmap over the zoomable page image and lets the user drag it, or resize it
 * from a corner. The signature's rect is kept in image coordinates. Each draw and each touch maps
 * it through getImageMatrix into view coordinates, and each move writes the result back into
 * signature.rect through the inverse matrix. setSignature loads the bitmap. onDraw paints the page
 * first and then the signature, and drawCorners adds a dashed outline and round corner handles.
 * sharedConstructing installs a touch listener that sends events to handleSignTouch, which
 * declines whenever the superclass state is not NONE.
 */
package com.zenvetec.jetscanlite;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignImageView extends ZoomImageView {
	
    public SignImageView(Context context) {
		super(context);
	}

	public SignImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SignImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	Signature signature = null;
	Bitmap signBitmap = null;
	
    /**
     * Stretches the whole bitmap into signature.rect mapped to view space, so zooming or panning
     * the page moves and scales the signature with it.
     */
    private void drawSignature(Canvas canvas) {
    	if (signBitmap == null)
    		return;
        Rect src = new Rect(0,0,signBitmap.getWidth(), signBitmap.getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        Matrix m = getImageMatrix();
        RectF bitmapRect = new RectF();
    	m.mapRect(bitmapRect, signature.rect);
        
        canvas.drawBitmap(signBitmap, src, bitmapRect, paint);
        
        drawCorners(canvas);
    }

	/**
	 * Values for mode; 0 means no signature gesture is in progress.
	 */
	static final int SIZE_SIGN = 5;
	static final int DRAG_SIGN = 4;

    /**
     * The touch point and view-space rect captured on ACTION_DOWN. Every MOVE is computed from
     * these, not from the previous move, so rounding errors do not build up.
     */
    private float initialDragX;
	private float initialDragY;
	private RectF initialRect;
	/**
	 * Scaled by display density into CornerLengthDP, the corner handle radius in pixels. It has no
	 * initializer: sharedConstructing sets it from the super constructor, before initializers run.
	 */
	final float CornerLength = 6f; //dp
	float CornerLengthDP;
	final float CornerWidth = 16; //px
	final float dragWidth = 20; //px
	final private int cornerColor = Color.rgb(0, 0, 255);
	final private int cornerSelColor = Color.rgb(255, 0, 0);
	final private int cornerColorCenter = Color.rgb(192, 192, 255);
	final private int cornerSelColorCenter = Color.rgb(255, 192, 192);
	/**
	 * The corner being resized: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, or -1 for
	 * none. drawCorners paints this corner in the selected colors.
	 */
	private int selCorner = -1;
	
	int mode = 0;

	/**
	 * Returns true to consume the event only when it starts, continues or ends a signature drag or
	 * resize. Returning false leaves the event to the view's own touch handling.
	 */
	final boolean handleSignTouch(MotionEvent event) {
		if (signature == null)
			return false;
		if (signBitmap == null)
			return false;
		if (state != State.NONE)
			return false;
		RectF sRect = signature.rect;
		if (sRect == null)
			return false;

        int action = event.getAction();
	
		switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
			{
        		Matrix m = getImageMatrix();
				RectF bitmapRect = new RectF();
	        	m.mapRect(bitmapRect, sRect);

				// A band dragWidth pixels wide on each side counts as a hit, so a touch up to 20
				// px outside the rect still grabs a corner.
				RectF outerRect = new RectF(bitmapRect);
				outerRect.top -= dragWidth; 
				outerRect.left -= dragWidth; 
				outerRect.right += dragWidth; 
				outerRect.bottom += dragWidth; 

				selCorner = -1;
		    	
				float dx = event.getX();
				float dy = event.getY();
				
				if (outerRect.contains(dx, dy)) {
					initialDragX = dx;
					initialDragY = dy;
					initialRect = new RectF(bitmapRect);
					
					// A touch more than dragWidth inside every edge moves the signature; a touch
					// in the 40 px band around the edge resizes it. If the rect is narrower than
					// 40 px, the inner rect is inverted, contains nothing, and every hit resizes.
					RectF innerRect = new RectF(bitmapRect);
					innerRect.top += dragWidth; 
					innerRect.left += dragWidth; 
					innerRect.right -= dragWidth; 
					innerRect.bottom -= dragWidth; 
					
					if (innerRect.contains(dx, dy)) {
						mode = DRAG_SIGN;
					} else {
						mode = SIZE_SIGN;
						int topLeft = 0;
						int topRight = 1;
						int bottomRight = 2;
						int bottomLeft = 3;
						float [] r = {0f,0f,0f,0f};
				        // Squared distance to each corner; the nearest corner wins. Example: rect
				        // 100..300 by 100..200 touched at (290, 110) gives 36200 for top-left and
				        // 200 for top-right, so selCorner is 1.
				        r[topLeft] = (dx-bitmapRect.left)*(dx-bitmapRect.left)+(dy-bitmapRect.top)*(dy-bitmapRect.top); 
				        r[topRight] = (dx-bitmapRect.right)*(dx-bitmapRect.right)+(dy-bitmapRect.top)*(dy-bitmapRect.top); 
				        r[bottomRight] = (dx-bitmapRect.right)*(dx-bitmapRect.right)+(dy-bitmapRect.bottom)*(dy-bitmapRect.bottom); 
				        r[bottomLeft] = (dx-bitmapRect.left)*(dx-bitmapRect.left)+(dy-bitmapRect.bottom)*(dy-bitmapRect.bottom); 

						// The start value only has to exceed the squared distances a touch near
						// the rect can produce.
						float min = 100000000f;	
						for (int i=0; i<4; i++) {
							if (r[i] < min) {
								min = r[i];
								selCorner = i;
							}
						}

					}
					return true;

				} else {
					return false;
				}
			}
			
        case MotionEvent.ACTION_UP:
        	// Ends either gesture and redraws to clear the selected-corner highlight. An UP that
        	// ends no gesture is not consumed.
        	if (mode == DRAG_SIGN || mode == SIZE_SIGN) {
        		selCorner = -1;
            	mode = 0;
            	invalidate();
            	return true;
        	}
        	break;
			
        case MotionEvent.ACTION_MOVE:
			if (mode == DRAG_SIGN) {

        		// The drag offset is applied in view space to the rect saved on DOWN, then mapped
        		// back through the inverse image matrix into signature.rect, so the stored rect
        		// stays in image coordinates.
        		Matrix original = getImageMatrix();
				Matrix inverse = new Matrix();
				original.invert(inverse);
				
				RectF bitmapRect = new RectF(initialRect);
				
				float dx = event.getX() - initialDragX;
				float dy = event.getY() - initialDragY;
				
				bitmapRect.offset(dx, dy);

				inverse.mapRect(sRect, bitmapRect);
		    	invalidate();
		    	return true;
			} else if (mode == SIZE_SIGN) {
				Matrix original = getImageMatrix();
				Matrix inverse = new Matrix();
				original.invert(inverse);

	    		RectF bitmapRect = new RectF(initialRect);
				float dx = event.getX() - initialDragX;
				float dy = event.getY() - initialDragY;
				
				float nW = 0;
				float nH = 0;
				final int topLeft = 0;
				final int topRight = 1;
				final int bottomRight = 2;
				final int bottomLeft = 3;


				// The dragged corner moves while the opposite corner stays fixed. Dragging right
				// or down grows the right or bottom sides and shrinks the left or top ones, which
				// is why the signs flip.
				switch (selCorner)
				{
					case topLeft:
						nW = bitmapRect.width() - dx;
						nH = bitmapRect.height() - dy;
						break;
					case topRight:
						nW = bitmapRect.width() + dx;
						nH = bitmapRect.height() - dy;
						break;
					case bottomRight:
						nW = bitmapRect.width() + dx;
						nH = bitmapRect.height() + dy;
						break;
					case bottomLeft:
						nW = bitmapRect.width() - dx;
						nH = bitmapRect.height() + dy;
						break;
				}

				// Keeps the bitmap's aspect ratio by shrinking whichever of nW and nH is too
				// large. Example: a 200x100 bitmap with nW 300 and nH 100 gives 30000 > 20000, so
				// nW becomes 200*100/100 = 200.
				if ((signBitmap.getHeight() * nW) > 
					(signBitmap.getWidth() * nH)) {
					nW = signBitmap.getWidth() * nH / signBitmap.getHeight();		
				} else {
					nH = signBitmap.getHeight() * nW / signBitmap.getWidth();
				}

				// Rebuilds the rect from the fixed opposite corner, using the corrected size.
				switch (selCorner)
				{
				case topLeft:
					bitmapRect.left = bitmapRect.right - nW;
					bitmapRect.top = bitmapRect.bottom - nH;
					break;
				case topRight:
					bitmapRect.right = bitmapRect.left + nW;
					bitmapRect.top = bitmapRect.bottom - nH;
					break;
				case bottomRight:
					bitmapRect.right = bitmapRect.left + nW;
					bitmapRect.bottom = bitmapRect.top + nH;
					break;
				case bottomLeft:
					bitmapRect.left = bitmapRect.right - nW;
					bitmapRect.bottom = bitmapRect.top + nH;
					break;
				}

				inverse.mapRect(sRect, bitmapRect);
				
		    	invalidate();
				return true;
			}
			break;
			
        default:
			break;
			
		}
		return false;
	}

	/**
	 * Draws a dashed outline through the four mapped corners, then a gradient-filled disc sector
	 * at each corner, using the selected colors for selCorner.
	 */
	protected void drawCorners(Canvas canvas) {
		RectF bitmapRect = signature.rect;
		if (bitmapRect == null)
			return;

		final int topLeft = 0;
		final int topRight = 1;
		final int bottomRight = 2;
		final int bottomLeft = 3;

		float[] vertices = {bitmapRect.left, bitmapRect.top,       //topLeft
		    bitmapRect.right, bitmapRect.top,      //topRight
		    bitmapRect.right, bitmapRect.bottom,      //bottomRight
		    bitmapRect.left, bitmapRect.bottom};  //bottomLeft
		Matrix m = getImageMatrix();
		m.mapPoints(vertices);
		
		Paint paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint paintArc = new Paint(Paint.ANTI_ALIAS_FLAG);
		PathEffect noPath = null;
		DashPathEffect dashPath = new DashPathEffect(new float[]{3, 3}, 1);
		
		// Edge i runs from vertex i to vertex i+1; the last edge closes back to vertex 0.
		for (int i=0; i<4; i++) {
			PathEffect pathEffect = dashPath;
			paintLine.setColor(cornerColor);
			paintLine.setPathEffect(pathEffect);
			paintLine.setStrokeWidth(2);

			float x1 = vertices[i*2];
			float y1 = vertices[i*2+1];
			float x2;
			float y2;
			if (i == 3) {
				x2 = vertices[0];
				y2 = vertices[1];
			} else {
				x2 = vertices[(i+1)*2];
				y2 = vertices[(i+1)*2+1];
			}
			
			canvas.drawLine(x1, 
					y1, 
					x2, 
					y2, 
					paintLine);

			// drawArc start angle and sweep in degrees, measured clockwise from the positive x
			// axis. The 270-degree sweep leaves open the quarter that points into the rect; for
			// top-left, the span 0..90 toward the lower right is skipped.
			float a1 = 0, a2 = 0;
			switch (i) {
			case topLeft:
				a1 = 90;
				a2 = 270;
				break;
			case topRight:
				a1 = 180;
				a2 = 270;
				break;
			case bottomRight:
				a1 = 270;
				a2 = 270;
				break;
			case bottomLeft:
				a1 = 0;
				a2 = 270;
				break;
			}
			
			pathEffect = noPath;
			paintLine.setPathEffect(pathEffect);
			paintLine.setStrokeWidth(CornerWidth);
			
			RadialGradient radialGradient;
			// The gradient runs from the light center color to the full handle color at radius
			// CornerLengthDP.
			if (i == selCorner) {
				paintLine.setColor(cornerSelColor);
				radialGradient = new RadialGradient(x1,
						y1,
						CornerLengthDP,
						cornerSelColorCenter,
						cornerSelColor,
						Shader.TileMode.MIRROR
				);
			} else {
				radialGradient = new RadialGradient(x1, 
						y1,
						CornerLengthDP,
						cornerColorCenter,
						cornerColor,
						Shader.TileMode.MIRROR
				);
			}
			paintArc.setShader(radialGradient);
			// The arc's bounding square is centered on the corner, and useCenter true fills the
			// arc as a pie slice.
			RectF ccR = new RectF(x1 - CornerLengthDP, y1 - CornerLengthDP, x1 + CornerLengthDP, y1 + CornerLengthDP);
			canvas.drawArc(ccR, a1, a2, true, paintArc);
			
		}
		
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSignature(canvas);
    }
	
	/**
	 * Reloads the bitmap from the signature's file on every call; a null signature clears the
	 * overlay.
	 */
	public void setSignature(Signature signature) {
		this.signature = signature;
		if (signature != null)
			signBitmap = signature.getBitmap();
		else
			signBitmap = null;
		
		invalidate();
	}
	

    protected void sharedConstructing(Context context) {
    	super.sharedConstructing(context);
    	// Converts the dp radius to pixels with the base context's density. A context that is not
    	// a ContextWrapper throws ClassCastException here.
    	CornerLengthDP = CornerLength * ((ContextWrapper) context).getBaseContext().getResources().getDisplayMetrics().density;
        OnTouchListener lstr = new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	return handleSignTouch(event);
            }
        };

        setOnTouchListener(lstr);
    }
}
