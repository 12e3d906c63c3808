/*
 * Manages signature images kept as app-private files whose names start with sign_. It picks the
 * next unused file name, cycles the current-signature preference through the existing files, and
 * counts them.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;

import java.util.ArrayList;

public class SignUtils {
	
	private static final String signPref = "sign_";

	
	public static String newSignFileName(Activity activity) {
		int i = 1;
		String filename;
		String [] files = activity.fileList();
		ArrayList<String> fileslist = new ArrayList<String>();
		for (String f : files) {
			fileslist.add(f);
		}
	
		// Tries sign_1.png, sign_2.png and so on, and returns the first name missing from the file
		// list. With sign_1.png and sign_2.png present, it returns sign_3.png.
		do {
			filename = signPref + Integer.toString(i) + ".png";
			i++;
		} while(fileslist.indexOf(filename) != -1);
	
		return filename;
	}

	public static void nextSign(Activity activity) {
		String curSignPref = Prefs.getCurSignature(activity);
		String [] files = activity.fileList();
	    int count = files.length;
        ArrayList<String> fileslist = new ArrayList<String>();
        for (int i=0; i<count; i++)
        	if (files[i].indexOf(signPref) == 0)
        		fileslist.add(files[i]);

    	// An unknown current name counts as index 0. The next pick is then index 1, or index 0
    	// when only one file exists.
    	int i = fileslist.indexOf(curSignPref);
    	if (i==-1)
    		i = 0;
    	
    	int curSize = fileslist.size();
    	
    	// With no signature files, the preference is left unchanged.
    	if (curSize != 0) {
            // Wraps from the last file back to the first, in the order fileList returns; the list
            // is not sorted.
            if (i+1 > curSize-1)
                i = 0;
            else
                i = i+1;
            Prefs.setCurSignature(activity, fileslist.get(i));
    	}
	}
	
	public static int numSigns(Activity activity) {
		    int totf = 0;

	        String [] files = activity.fileList();
	        for (String f : files) {
	        	if (f.indexOf(signPref) == 0)
	        		totf++;
	        }
	        
	        return totf;
	}
	
	
}
