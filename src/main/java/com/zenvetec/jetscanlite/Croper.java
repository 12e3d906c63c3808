/*
 * Maps the four corners to pixels of the shot and derives the output size from them. It then
 * either reuses the shot as it is or draws it through a perspective matrix into a new ARGB_8888
 * bitmap, which getOutputBitmap returns.
 */
package com.zenvetec.jetscanlite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * Warps the quadrilateral given by corners (top-left, top-right, bottom-right, bottom-left, in
 * 1/PRECISION of the shot's width and height) into an upright rectangle sized from
 * its longer opposite edges, its longest side at most imageMaxSize.
 */
public class Croper {

	private static final int PRECISION = Page.CORNERPRECISION;

	private final Bitmap output;

	public Croper(int imageMaxSize, Bitmap shot, Point[] corners) {
		int w = shot.getWidth(), h = shot.getHeight();
		float[] src = new float[8];
		for (int i = 0; i < 4; i++) {
			// Corners are scaled per axis: with PRECISION p, a corner at (p/2, p) on a 2000x1000
			// shot maps to (1000, 1000).
			src[i * 2] = (float) corners[i].x * w / PRECISION;
			src[i * 2 + 1] = (float) corners[i].y * h / PRECISION;
		}
		float outW = Math.max(dist(src, 0, 1), dist(src, 3, 2));
		float outH = Math.max(dist(src, 0, 3), dist(src, 1, 2));
		float scale = 1;
		if (imageMaxSize > 0 && Math.max(outW, outH) > imageMaxSize)
			scale = imageMaxSize / Math.max(outW, outH);
		// Each side is rounded and kept at least one pixel. Edges of 3000 and 2000 with
		// imageMaxSize 1500 give scale 0.5 and a 1500x1000 output.
		int ow = Math.max(1, Math.round(outW * scale));
		int oh = Math.max(1, Math.round(outH * scale));

		boolean whole = true;
		for (int i = 0; i < 8; i++) {
			// A full frame's corners are (0,0), (P,0), (P,P) and (0,P), so indices 2, 4, 5 and 7
			// are the coordinates that should equal PRECISION. Each coordinate may be off by 1.
			int full = (i == 2 || i == 4 || i == 5 || i == 7) ? PRECISION : 0;
			int v = i % 2 == 0 ? corners[i / 2].x : corners[i / 2].y;
			whole &= Math.abs(v - full) <= 1;
		}
		// Only a mutable, full-frame shot whose size already matches is reused, which skips the
		// copy.
		if (whole && ow == w && oh == h && shot.isMutable()) {
			output = shot;
			return;
		}
		float[] dst = { 0, 0, ow, 0, ow, oh, 0, oh };
		Matrix m = new Matrix();
		// setPolyToPoly with four point pairs gives the perspective transform that sends each
		// corner to the matching corner of the output rectangle.
		m.setPolyToPoly(src, 0, dst, 0, 4);
		output = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
		new Canvas(output).drawBitmap(shot, m, new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	private static float dist(float[] p, int a, int b) {
		return (float) Math.hypot(p[a * 2] - p[b * 2], p[a * 2 + 1] - p[b * 2 + 1]);
	}

	public Bitmap getOutputBitmap() {
		return output;
	}
}
