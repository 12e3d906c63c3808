package com.galdatec.FileSelector;

/**
 * LOAD picks a file; the FOLDER_SAVE_* operations pick (and may create) a folder, starting in the
 * folder the app keeps for that kind of output.
 */
public enum FileOperation {
	LOAD, FOLDER_SAVE_PDF, FOLDER_SAVE_IMG, FOLDER_SAVE_DATA
}
