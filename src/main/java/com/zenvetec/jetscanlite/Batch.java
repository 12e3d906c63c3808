/*
 * Runs a batch camera session with static state kept between calls. startBatch stores the target
 * folder and flags, resets the shot count and opens the camera. addBatchImage is then called for
 * each captured image: the first one creates a document and the later ones add pages.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;

public class Batch {

    static boolean needProcess;
    static int numShots;
    static String docsFolder;
    static boolean noMoreToAdd;
    
    
    public static void addBatchImage(Activity activity, String path) {

    	if (numShots == 0) {
    		Document.newDoc(activity, path, true, docsFolder);
    	} else {
    		Document.getDoc().addPage(path, true);
    	}
    	
    	// Process the page in bg if needed
    	if (needProcess) {
            // The page just added is the last one. It is marked with the batch preset and
            // auto-crop settings and saved, and background processing starts only at the first
            // shot, unless spy mode is on.
            Page page = Document.getDoc().getPage(Document.getDoc().numPages()-1);

            // start page processing
            page.needProcessing(Prefs.getBatchPreset(activity), Prefs.getBatchAutoCrop(activity));
            page.save();  
    		
            if (numShots == 0 && !Prefs.getBatchSpyMode(activity)) { 
                // start bg processing        
            	Globals.startBatchProcess(activity, noMoreToAdd, -1);
            }
    	}
    	numShots++;
    }
    
    static public int getShotNumber() {
    	return numShots;
    }
    
    public static void startBatch(Activity activity, boolean noMoreToAdd, String docsFolder) {
    	Batch.docsFolder = docsFolder;
    	
    	// reset shot number
    	numShots = 0;
    	
    	// open camera
		CameraUtils.camera(activity, Prefs.useSystemCamera(activity), true);
		
		Batch.noMoreToAdd = noMoreToAdd;
    	
		needProcess = true;
    	// Processing is skipped when the preset is 0 and auto-crop is off.
    	if (Prefs.getBatchPreset(activity) == 0 && 
			!Prefs.getBatchAutoCrop(activity)) {
    		needProcess = false;
    	}    	    		
    }
    
    public static void stopBatch() {
    	if (numShots > 0) {
    	}
    }
}
