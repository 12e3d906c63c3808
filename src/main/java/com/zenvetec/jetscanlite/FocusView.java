/*
 * Draws a circle centered in the view whose look shows a focus state. setfState stores the state
 * and onDraw reads it.
 */
package com.zenvetec.jetscanlite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.AttributeSet;
import android.view.View;

public class FocusView extends View {

    public enum F_STATE {
        NORMAL,
        LOCKED,
        UNFOCUSED;
    }

    private MeteringRectangle[] focusRects = null;
    F_STATE fState = F_STATE.NORMAL;

    public FocusView(Context context) {
        super(context);
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint myPaint = new Paint();
        int color = 0;
        // NORMAL gives a translucent black outline, LOCKED solid green and UNFOCUSED solid red.
        switch (fState) {
            case NORMAL:
                color = Color.argb(120, 0, 0, 0);
                break;
            case LOCKED:
                color = Color.argb(255, 0, 255, 0);
                break;
            case UNFOCUSED:
                color = Color.argb(255, 255, 0, 0);
                break;
            default:
                break;
        }

        myPaint.setColor(color);
        myPaint.setStrokeWidth(2);
        // Only the UNFOCUSED state fills the circle; the other states draw just its outline.
        if (fState != F_STATE.UNFOCUSED) {
            myPaint.setStyle(Paint.Style.STROKE);
        } else {
            myPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        int w = getWidth();
        int h = getHeight();

        // The diameter is a quarter of the shorter side. For example, w=400 and h=800 give m=400
        // and c=100, so the oval spans (150,350) to (250,450).
        int m = Math.min(w, h);
        int c = m/4;
        float mx0 = ((float)(w-c))/2;
        float my0 = ((float)(h-c))/2;
        float mx1 = ((float)(w+c))/2;
        float my1 = ((float)(h+c))/2;
        canvas.drawOval(new RectF(mx0, my0, mx1, my1), myPaint);
    }

    /**
     * Does not call invalidate, so the new state shows only at the next redraw.
     */
    public void setfState(F_STATE fState) {
        this.fState = fState;
    }
}
