/*
 * Stand-in for Google Play's licensing library (LVL); the licence server is not had here. Only the
 * members the app calls. LicenseChecker.checkAccess always refuses: it calls dontAllow with
 * Policy.NOT_LICENSED.
 */
package com.google.android.vending.licensing;

public interface Policy {
	// The reason the app's callback (Sifts) takes as "not licensed".
	int NOT_LICENSED = 9;
}
