/*
 * Stand-in for Samsung's S Pen SDK (a device SDK that is not rebuilt here): only the members the app
 * calls. Spen.initialize always throws SsdkUnsupportedException(VENDOR_NOT_SUPPORTED), as on any
 * device not made by Samsung, so the app falls back to its general painter.
 */
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

public class SpenSettingPenLayout extends LinearLayout {
	private SpenSettingPenInfo info = new SpenSettingPenInfo();

	public SpenSettingPenLayout(Context context, String customImagePath, RelativeLayout relativeLayout) {
		super(context);
	}

	public SpenSettingPenInfo getInfo() {
		return info;
	}

	public void setInfo(SpenSettingPenInfo info) {
		this.info = info;
	}

	public void setCanvasView(SpenSurfaceView canvas) {
	}

	public void setViewMode(int viewMode) {
	}
}
