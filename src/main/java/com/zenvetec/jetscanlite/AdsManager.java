package com.zenvetec.jetscanlite;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not rebuilt: it uses no ads and shows nothing,
 * so the callers run.
 */
public class AdsManager {

    static int useAds = 0;

    static void startAdsInView(Activity activity) {
    }

    static void showFullScreenAd(Activity activity) {
    }
}
