/*
 * Stand-in for Samsung's S Pen SDK (a device SDK that is not rebuilt here): only the members the app
 * calls. Spen.initialize always throws SsdkUnsupportedException(VENDOR_NOT_SUPPORTED), as on any
 * device not made by Samsung, so the app falls back to its general painter.
 */
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

import java.util.ArrayList;

public class SpenSurfaceView extends View {
	public static final int TOOL_FINGER = 1;
	public static final int TOOL_SPEN = 2;
	public static final int ACTION_NONE = 0;
	public static final int ACTION_GESTURE = 1;
	public static final int ACTION_STROKE = 2;
	public static final int ACTION_ERASER = 3;
	public static final int ACTION_TEXT = 6;

	private final int[] actions = new int[8];
	private float zoomRatio = 1.0f;

	public SpenSurfaceView(Context context) {
		super(context);
	}

	public PointF getPan() {
		return new PointF();
	}

	public float getZoomRatio() {
		return zoomRatio;
	}

	public void setZoom(float x, float y, float ratio) {
		zoomRatio = ratio;
	}

	public Object getControl() {
		return null;
	}

	public void closeControl() {
	}

	public int getToolTypeAction(int toolType) {
		return actions[toolType];
	}

	public void setToolTypeAction(int toolType, int action) {
		actions[toolType] = action;
	}

	public void update() {
	}

	public void setPageDoc(SpenPageDoc pageDoc, boolean isUpdate) {
	}

	public void setTouchListener(SpenTouchListener listener) {
	}

	public void setColorPickerListener(SpenColorPickerListener listener) {
	}

	public void setTextChangeListener(SpenTextChangeListener listener) {
	}

	public void setPenSettingInfo(SpenSettingPenInfo info) {
	}

	public void setEraserSettingInfo(SpenSettingEraserInfo info) {
	}

	public void setTextSettingInfo(SpenSettingTextInfo info) {
	}

	/**
	 * In this stub the page capture always gives null, while the S Pen SDK's view returns a Bitmap
	 * of the current page scaled by ratio; drawObjectList below likewise always gives null.
	 */
	public Bitmap capturePage(float ratio) {
		return null;
	}

	public Bitmap drawObjectList(ArrayList<SpenObjectBase> objectList) {
		return null;
	}

	public void updateUndo(SpenPageDoc.HistoryUpdateInfo[] infos) {
	}

	public void updateRedo(SpenPageDoc.HistoryUpdateInfo[] infos) {
	}
}
