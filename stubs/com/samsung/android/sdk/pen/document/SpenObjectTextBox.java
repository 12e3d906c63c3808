/*
 * Stand-in for Samsung's S Pen SDK (a device SDK that is not rebuilt here): only the members the app
 * calls. Spen.initialize always throws SsdkUnsupportedException(VENDOR_NOT_SUPPORTED), as on any
 * device not made by Samsung, so the app falls back to its general painter.
 */
package com.samsung.android.sdk.pen.document;

import android.graphics.RectF;

public class SpenObjectTextBox extends SpenObjectBase {
	private RectF rect = new RectF();

	public void setRect(RectF rect, boolean regulation) {
		this.rect = new RectF(rect);
	}
}
