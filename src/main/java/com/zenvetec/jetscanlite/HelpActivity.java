/*
 * Shows bundled HTML help in a WebView, choosing a language-specific asset folder and keeping the
 * rough scroll position when the activity is recreated. onCreate picks help{prefix}/{page} from
 * the KEY_PAGE extra and the locale, falling back to the unprefixed folder and then to index.html.
 * onSaveInstanceState stores the scroll fraction in a static field. onRestoreInstanceState sets a
 * static flag that MyWebViewClient.onPageFinished clears when it scrolls back.
 */
package com.zenvetec.jetscanlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

public class HelpActivity extends Activity {
    /**
     * Intent extra that names the help page file inside the help folder.
     */
    public static final String KEY_PAGE = "com.zenvetec.jetscanlite.helppage";

    WebView mWebView;
    /**
     * Static, so the flag and the fraction outlive the activity instance between save and restore
     * within one process.
     */
    static boolean mHasToRestoreState;
    static float scrollPos = 0;

    /**
     * Returns the scroll offset below the view top as a fraction of content height; scrollY 500,
     * top 0 and contentHeight 2000 give 0.25.
     */
    private float calculateProgression(WebView content) {
        float positionTopView = content.getTop();
        float contentHeight = content.getContentHeight();
        float currentScrollPosition = content.getScrollY();
        float percentWebview = (currentScrollPosition - positionTopView)
                / contentHeight;

        return percentWebview;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called when the activity is first created.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());

        final Intent input = getIntent();

        String page = input.getStringExtra(KEY_PAGE);

        String prefix = "";

        String lang = getResources().getConfiguration().locale.getLanguage();
        String ctry = getResources().getConfiguration().locale.getCountry();

        // Each later match overrides an earlier one, and the country check below overrides them
        // all.
        if (lang.equals("ru")) prefix = "-ru";
        if (lang.equals("it")) prefix = "-it";
        if (lang.equals("de")) prefix = "-de";
        if (lang.equals("es")) prefix = "-es";
        if (lang.equals("fr")) prefix = "-fr";
        if (lang.equals("pt")) prefix = "-pt";
        if (lang.equals("ja")) prefix = "-ja";
        if (lang.equals("ko")) prefix = "-ko";
        if (lang.equals("zh")) prefix = "-zh";

        // Any locale with country CN uses the -rCN folder, whatever its language.
        if (ctry.equals("CN")) prefix = "-rCN";

        // The localized page is tried first, then the default folder; a null extra becomes "null"
        // and so ends at index.html.
        if (!hasAsset("help" + prefix + "/" + page)) prefix = "";
        if (!hasAsset("help" + prefix + "/" + page)) page = "index.html";

        if (URLUtil.isValidUrl("file:///android_asset/help" + prefix + "/" + page)) {
            mWebView.loadUrl("file:///android_asset/help" + prefix + "/" + page);
        }
    }

    private boolean hasAsset(String path) {
        try {
            getAssets().open(path).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {

            if (mHasToRestoreState) {
                mHasToRestoreState = false;
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Inverse of calculateProgression: fraction 0.25 with content height 2000
                        // and top 0 scrolls to 500.
                        int targetPos = Math.round((mWebView
                                .getContentHeight() - mWebView.getTop())
                                * scrollPos + mWebView.getTop());
                        mWebView.scrollTo(0, targetPos);
                    }
                }, 300);
            }

            super.onPageFinished(view, url);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the WebView's saved state; setting the flag makes the next page load reapply
        // the scroll fraction.
        mWebView.restoreState(savedInstanceState);
        mHasToRestoreState = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
        // Saved beside the WebView state so onPageFinished can scroll back after recreation.
        scrollPos = calculateProgression(mWebView);
    }

}
