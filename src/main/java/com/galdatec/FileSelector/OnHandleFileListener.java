package com.galdatec.FileSelector;

/**
 * Receives the path chosen in a FileSelector. owned is true when the path lies in one of the
 * app's own folders.
 */
public interface OnHandleFileListener {
	void handleFile(String filePath, boolean owned);
}
