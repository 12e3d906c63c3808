/*
 * Replacement for tess-two's Leptonica binding (com.googlecode.leptonica.android.DeWarp): hands on to
 * Leptonica's dewarpSinglePage through Bytedeco's Leptonica preset.
 */
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.leptonica.PIX;

import static org.bytedeco.leptonica.global.leptonica.*;

public class DeWarp {
	/**
	 * Dewarps a page picture. thresh is the global binarization threshold (used when adaptive is 0),
	 * useBoth 1 corrects horizontal disparity too. Returns null when Leptonica fails.
	 */
	public static Bitmap dewarp(Bitmap bitmap, int thresh, int adaptive, int useBoth) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] argb = new int[w * h];
		bitmap.getPixels(argb, 0, w, 0, 0, w, h);
		PIX pixs = pixCreate(w, h, 32);
		int wpl = pixGetWpl(pixs);
		IntPointer data = pixGetData(pixs).capacity((long) wpl * h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				data.put((long) y * wpl + x, (argb[y * w + x] << 8) | 0xff);	// Leptonica: 0xRRGGBBAA

		PointerPointer<PIX> ppixd = new PointerPointer<PIX>(1);
		int ret = dewarpSinglePage(pixs, thresh, adaptive, useBoth, 0, ppixd, null, 0);
		pixDestroy(pixs);
		PIX pixd = ppixd.get(PIX.class);
		if (ret != 0 || pixd == null || pixd.isNull())
			return null;
		PIX pix32 = pixConvertTo32(pixd);
		pixDestroy(pixd);
		int wd = pixGetWidth(pix32), hd = pixGetHeight(pix32), wpld = pixGetWpl(pix32);
		IntPointer out = pixGetData(pix32).capacity((long) wpld * hd);
		int[] pixels = new int[wd * hd];
		for (int y = 0; y < hd; y++)
			for (int x = 0; x < wd; x++)
				pixels[y * wd + x] = 0xff000000 | (out.get((long) y * wpld + x) >>> 8);
		pixDestroy(pix32);
		return Bitmap.createBitmap(pixels, wd, hd, Bitmap.Config.ARGB_8888);
	}
}
