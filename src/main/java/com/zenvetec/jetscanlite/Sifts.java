/*
 * Runs a Google Play licensing check when Customization.useLVL is set, and calls the owner's
 * SiftsInterface.onFinished through a Handler when the check refuses access with reason 9. The
 * constructor creates that Handler on the calling thread, which must have a Looper. It then builds
 * and starts the LicenseChecker on a background thread, so mChecker and mLicenseCheckerCallback
 * can still be null for a while after the constructor returns. The owning Activity calls onDestroy
 * to release the checker.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class Sifts {
	SiftsInterface si = null;
	Activity parent;
	Handler mUIHandler;
	LicenseCheckerCallback mLicenseCheckerCallback;
	LicenseChecker mChecker = null;
	
	public interface SiftsInterface {
		void onFinished();
	}
	
	class SIFTCheckCallback implements LicenseCheckerCallback {
		final Sifts sifts;
		
		SIFTCheckCallback(Sifts sifts) {
			this.sifts = sifts;
		}
        public void allow(int reason) {
            if (parent.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
        }

        
        public void dontAllow(int reason) {
            if (!parent.isFinishing()) {
            	// Only this reason code triggers onFinished; any other denial, and any denial that
            	// arrives while the Activity is finishing, is ignored.
            	if (reason == 9) {
            		 // Should not access program
            		mUIHandler.post(new Runnable() {
            			// Runs on the Handler's thread, so onFinished reaches the owner on the
            			// thread that constructed this object.
            			public void run() {
            				if (sifts.si != null)
            					si.onFinished();
            			}
            		});	
            	}
            }
        }

        public void applicationError(int errorCode) {
        }
    }
	
	public Sifts(Activity parent, SiftsInterface siv) {
		this.parent = parent;
		si = siv;
		
		if (Customization.useLVL) {
		
			// Created here, before the background thread starts, so the callback's posts return to
			// the constructing thread's Looper.
			mUIHandler = new Handler();
	
			// The settings lookup and the checker setup run off the constructing thread.
			new Thread() {
				public void run() {
					String deviceId = Settings.Secure.getString(parent.getContentResolver(),
							Settings.Secure.ANDROID_ID);
					mLicenseCheckerCallback = new SIFTCheckCallback(Sifts.this);
					
					mChecker = new LicenseChecker(
							parent, new ServerManagedPolicy(parent,
									new AESObfuscator(SALT, parent.getPackageName(), deviceId)),
									BASE64_PUBLIC_KEY  // Your public licensing key.
									);
					mChecker.checkAccess(mLicenseCheckerCallback);
				}
			}.start();
		}
	}
    
	public void onDestroy() {
        // Null when licensing is off or when the background thread has not yet built the checker.
        if (mChecker != null)
        	mChecker.onDestroy();
    }
	
    // Generate your own 20 random bytes, and put them here. 
    static final byte[] SALT = new byte[] {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };
    
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    
    
}
