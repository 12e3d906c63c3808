/*
 * Provides the Google Play in-app purchase entry points with fixed results. start, stop and
 * ProcessResult do nothing, canInApp and both read-PDF methods return true, and the OCR and ads
 * opt-out methods return false. Under GOOGLE_INAPP, GaussBlur's fallback check therefore grants
 * only the read-PDF feature.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.content.Intent;

public class GoogleInapp {

    public static void start(final Activity context) {

    }
    
    public static void stop(final Activity context) {

    }

    public boolean canInApp(final Activity context) {
        return true;
    }
    
    public boolean OCRPurchase(final Activity context) {

        return false;
    }

    public void ProcessResult(final Activity context,
            final int requestCode, final int resultCode, final Intent data) {
    }

    public boolean adsOpoutPurchase(final Activity context) {
        
        return false;
    }
    
    public boolean isOCRPurchased(final Activity parent) {
        
        return false;
    }
    
    public boolean isAdsOpoutPurchased(final Activity parent) {
        return false;
    }

    public boolean isReadPDFPurchased(final Activity parent) {
        return true;
    }

    public boolean readPDFPurchase(final Activity context) {

        return true;

    }
}
