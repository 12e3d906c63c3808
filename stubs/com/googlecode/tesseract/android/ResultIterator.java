/*
 * Replacement for tess-two's ResultIterator: the members the app calls, handing on to Bytedeco's
 * Tesseract preset. Levels are Tesseract's (3 = RIL_WORD).
 */
package com.googlecode.tesseract.android;

public class ResultIterator {
	private final org.bytedeco.tesseract.ResultIterator it;

	ResultIterator(org.bytedeco.tesseract.ResultIterator it) {
		this.it = it;
	}

	public void begin() {
		it.Begin();
	}

	public boolean next(int level) {
		return it.Next(level);
	}

	public String getUTF8Text(int level) {
		return TessBaseAPI.string(it.GetUTF8Text(level));
	}

	public float confidence(int level) {
		return it.Confidence(level);
	}

	/** {left, top, right, bottom} of the element at the level. */
	public int[] getBoundingBox(int level) {
		int[] l = new int[1], t = new int[1], r = new int[1], b = new int[1];
		it.BoundingBox(level, l, t, r, b);
		return new int[] {l[0], t[0], r[0], b[0]};
	}
}
