/*
 * Answers purchase queries with fixed results and does no other work. Start and stop do nothing,
 * canInApp, isReadPDFPurchased and readPDFPurchase return true, and the OCR and adsOpout checks
 * and purchases return false.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;

// Stub implementation.
public class SamsungInApp {
    public void start(Activity parent) {
    }
    public void stop(Activity parent) {
    }
    public boolean canInApp(Activity parent) {
        return true;
    }
    public boolean isReadPDFPurchased(Activity parent){
        return true;
    }
    public boolean isOCRPurchased(Activity parent){
        return false;
    }
    public boolean isAdsOpoutPurchased(Activity parent){
        return false;
    }

    public boolean readPDFPurchase(Activity parent){
        return true;
    }
    public boolean OCRPurchase(Activity parent){
        return false;
    }
    public boolean adsOpoutPurchase(Activity parent){
        return false;
    }

};
