package com.zenvetec.jetscanlite;

import android.app.Activity;

/**
 * The configuration of this build: the lite build, sold through Google's in-app billing.
 */
public class Customization {

    enum Payment { GOOGLE_INAPP, SAMSUNG_INAPP, PROMOCODE_PAYMENT, CYPAY_PAYMENT }

    enum Markets { GOOGLE, SAMSUNG, AMAZON }

    static final Payment PAYMENT = Payment.GOOGLE_INAPP;
    static final Markets CUR_MARKET = Markets.GOOGLE;

    static final String PACKAGE_ID = "com.zenvetec.jetscanlite";

    static boolean showAds = true;
    static boolean waterMark = true;
    static final boolean useLVL = true;

    static final String OCR_DATA_FOLDER = "JetScanOCR";
    /** Address of the OCR language server; the system property "jetscan.ocr.url" sets it. */
    static String OCR_URL = System.getProperty("jetscan.ocr.url", "http://localhost:8765/ocr/");

    static final String appProMarketAddress = "market://details?id=com.zenvetec.jetscan";
    static final String moreSoftMarketAddress = "market://search?q=pub:Zenvetec";
    static final boolean GET_SPENSDK_FROM_SAMSUNGAPPS = true;

    static boolean supportOCR() {
        return true;
    }

    static boolean supportDraw() {
        return true;
    }

    /** Follows the unlocks: ads and the watermark go once their opt-out is bought. */
    static void reset(Activity activity) {
        showAds = waterMark = liteVersion(activity, R.id.inapp_adsopout);
    }

    /** True while this lite build has not unlocked the feature (purchase or promo code). */
    static boolean liteVersion(Activity activity, int feature) {
        return !new GaussBlur().gauss(activity, feature);
    }
}
