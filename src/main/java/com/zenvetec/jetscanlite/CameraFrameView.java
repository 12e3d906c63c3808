/*
 * Draws a translucent white frame around the edges of the view, with each band one twelfth of the
 * shorter side thick.
 */
package com.zenvetec.jetscanlite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CameraFrameView extends View {

    public CameraFrameView(Context context) {
        super(context);
    }

    public CameraFrameView(Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    public CameraFrameView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        int dim = Math.min(width, height);
        // Integer division; for example, a 1080×1920 view gives dim 1080 and frame 90, so the
        // bands are 90 px thick.
        int frame = dim / 12;

        final Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(Color.argb(64, 255,255,255));
        paint.setStyle(Paint.Style.FILL);

        // The top and bottom bands span the full width, and the side bands fill only the height
        // between them, so no area is painted twice at the corners.
        canvas.drawRect(0, 0, width, frame, paint);
        canvas.drawRect(0, frame, frame, height - frame, paint);
        canvas.drawRect(width - frame, frame, width, height - frame, paint);
        canvas.drawRect(0, height - frame, width, height, paint);

    }

}
