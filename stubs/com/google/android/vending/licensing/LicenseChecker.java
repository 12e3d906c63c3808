/*
 * Stand-in for Google Play's licensing library (LVL); the licence server is not had here. Only the
 * members the app calls. LicenseChecker.checkAccess always refuses: it calls dontAllow with
 * Policy.NOT_LICENSED.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(Policy.NOT_LICENSED);
	}

	public void onDestroy() {
	}
}
