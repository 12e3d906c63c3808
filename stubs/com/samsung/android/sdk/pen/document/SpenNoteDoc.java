/*
 * Stand-in for Samsung's S Pen SDK (a device SDK that is not rebuilt here): only the members the app
 * calls. Spen.initialize always throws SsdkUnsupportedException(VENDOR_NOT_SUPPORTED), as on any
 * device not made by Samsung, so the app falls back to its general painter.
 */
package com.samsung.android.sdk.pen.document;

import android.content.Context;

import java.io.IOException;

public class SpenNoteDoc {
	private final int width;
	private final int height;

	public SpenNoteDoc(Context context, int width, int height) throws IOException {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public SpenPageDoc appendPage() {
		return new SpenPageDoc();
	}
}
