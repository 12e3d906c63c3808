/*
 * Stand-in for Samsung's S Pen SDK (a device SDK that is not rebuilt here): only the members the app
 * calls. Spen.initialize always throws SsdkUnsupportedException(VENDOR_NOT_SUPPORTED), as on any
 * device not made by Samsung, so the app falls back to its general painter.
 */
package com.samsung.android.sdk.pen.engine;

import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;

public interface SpenTextChangeListener {
	boolean onSelectionChanged(int start, int end);
	void onMoreButtonDown(SpenObjectTextBox textBox);
	void onFocusChanged(boolean gainFocus);
	void onChanged(SpenSettingTextInfo info, int state);
}
