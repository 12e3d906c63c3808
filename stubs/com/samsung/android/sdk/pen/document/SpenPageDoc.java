/*
 * Stand-in for Samsung's S Pen SDK (a device SDK that is not rebuilt here): only the members the app
 * calls. Spen.initialize always throws SsdkUnsupportedException(VENDOR_NOT_SUPPORTED), as on any
 * device not made by Samsung, so the app falls back to its general painter.
 */
package com.samsung.android.sdk.pen.document;

import java.util.ArrayList;

public class SpenPageDoc {
	public interface HistoryListener {
		void onCommit(SpenPageDoc page);
		void onRedoable(SpenPageDoc page, boolean redoable);
		void onUndoable(SpenPageDoc page, boolean undoable);
	}

	public static class HistoryUpdateInfo {
	}

	private final ArrayList<SpenObjectBase> objects = new ArrayList<SpenObjectBase>();

	public void appendObject(SpenObjectBase object) {
		objects.add(object);
	}

	public void selectObject(SpenObjectBase object) {
	}

	public void removeAllObject() {
		objects.clear();
	}

	public ArrayList<SpenObjectBase> getObjectList() {
		return objects;
	}

	public void setBackgroundColor(int color) {
	}

	public void setBackgroundImageMode(int mode) {
	}

	public void setBackgroundImage(String filePath) {
	}

	public void setHistoryListener(HistoryListener listener) {
	}

	public void clearHistory() {
	}

	public boolean isUndoable() {
		return false;
	}

	public boolean isRedoable() {
		return false;
	}

	public HistoryUpdateInfo[] undo() {
		return new HistoryUpdateInfo[0];
	}

	public HistoryUpdateInfo[] redo() {
		return new HistoryUpdateInfo[0];
	}
}
