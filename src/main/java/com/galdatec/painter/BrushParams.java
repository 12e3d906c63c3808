/*
 * Holds the settings for one brush: color, an opacity value of which only the alpha byte is drawn,
 * width in image pixels, blur style and radius, cap and draw type. A shared instance is filled
 * from preferences by resolveType, and each stroke takes a copy through the copy constructor so
 * that later changes don't alter strokes already drawn.
 */
package com.galdatec.painter;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;

import com.zenvetec.jetscanlite.Prefs;

public class BrushParams {

    public static enum DRAW_TYPE {
        BRUSH, MARKER, AIRBRUSH
    }

    BrushParams() {
        color = Color.BLACK;
        // Only the alpha byte of this value is used, 0x7F, which is about half opaque.
        opasity = 0x7FFFFFFF;
        brushSize = 10;
        blurRadius = 3;
        blurStyle = BlurMaskFilter.Blur.NORMAL;
        brushCap = Paint.Cap.ROUND;
        type = DRAW_TYPE.BRUSH;
    }

    /**
     * Copies the settings into a new object, so a stroke keeps the values it began with.
     */
    BrushParams(BrushParams src) {
        color = src.color;
        opasity = src.opasity;
        brushSize = src.brushSize;
        blurRadius = src.blurRadius;
        blurStyle = src.blurStyle;
        brushCap = src.brushCap;
    }

    public int color = Color.BLACK;
    public int opasity = Color.BLACK;
    public float brushSize = 10;
    public float blurRadius = 3;
    public BlurMaskFilter.Blur blurStyle = BlurMaskFilter.Blur.NORMAL;
    public Paint.Cap brushCap = Paint.Cap.BUTT;

    public DRAW_TYPE type = DRAW_TYPE.BRUSH;

    /**
     * Picks opacity, color and size for the current type, reading preferences keyed by suf. BRUSH
     * is fully opaque, because Color.WHITE has alpha 0xFF, and MARKER is half opaque. Any other
     * type leaves the fields unchanged.
     */
    public void resolveType(Context context, String suf) {
        switch (type) {
        case BRUSH:
            opasity = Color.WHITE;
            color = Prefs.getGeneralBrushColor(context, suf);
            brushSize = Prefs.getGeneralBrushSize(context, suf);
            break;
        case MARKER:
            opasity = 0x7FFFFFFF;
            color = Prefs.getGeneralMarkerColor(context, suf);
            brushSize = Prefs.getGeneralMarkerSize(context, suf);
            break;
        }

    }

}
