/*
 * Stand-in for Samsung's S Pen SDK (a device SDK that is not rebuilt here): only the members the app
 * calls. Spen.initialize always throws SsdkUnsupportedException(VENDOR_NOT_SUPPORTED), as on any
 * device not made by Samsung, so the app falls back to its general painter.
 */
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

import java.util.HashMap;

public class SpenSettingTextLayout extends LinearLayout {
	private SpenSettingTextInfo info = new SpenSettingTextInfo();

	public SpenSettingTextLayout(Context context, String customFontPath, HashMap<String, String> fontName, RelativeLayout relativeLayout) {
		super(context);
	}

	public SpenSettingTextInfo getInfo() {
		return info;
	}

	public void setInfo(SpenSettingTextInfo info) {
		this.info = info;
	}

	public void setCanvasView(SpenSurfaceView canvas) {
	}

	public void setViewMode(int viewMode) {
	}
}
