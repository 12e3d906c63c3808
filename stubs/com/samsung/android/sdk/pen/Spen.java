/*
 * Stand-in for Samsung's S Pen SDK (a device SDK that is not rebuilt here): only the members the app
 * calls. Spen.initialize always throws SsdkUnsupportedException(VENDOR_NOT_SUPPORTED), as on any
 * device not made by Samsung, so the app falls back to its general painter.
 */
package com.samsung.android.sdk.pen;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spen {
	public static final int DEVICE_PEN = 0;

	public void initialize(Context context) throws SsdkUnsupportedException {
		throw new SsdkUnsupportedException("Vendor is not supported", SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
	}

	public boolean isFeatureEnabled(int feature) {
		return false;
	}
}
