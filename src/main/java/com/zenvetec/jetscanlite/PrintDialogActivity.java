/*
 * Shows a web print dialog page in a WebView and exposes the print job to that page's scripts
 * under the name AndroidPrintDialog. The page reads the MIME type from the intent type and the
 * title from the "title" extra. It receives the document bytes read from the intent's data URI as
 * Base64 text. The page closes the activity by posting a message that starts with
 * cp-dialog-on-close.
 */
package com.zenvetec.jetscanlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Below API 19 there is no print framework: the PDF given as data (type and "title" extra) is handed
 * to a web print dialog page shown in a WebView, which reads them through a script interface.
 */
public class PrintDialogActivity extends Activity {
	static String PRINT_DIALOG_URL = "https://www.google.com/cloudprint/dialog.html";

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// The interface is added before loadUrl, so it is already present when the page and its
		// scripts load.
		webView.addJavascriptInterface(new PrintDialogJavaScriptInterface(getIntent()), "AndroidPrintDialog");
		webView.loadUrl(PRINT_DIALOG_URL);
	}

	final class PrintDialogJavaScriptInterface {
		private final Intent intent;

		PrintDialogJavaScriptInterface(Intent intent) {
			this.intent = intent;
		}

		@JavascriptInterface
		public String getType() {
			return intent.getType();
		}

		@JavascriptInterface
		public String getTitle() {
			return intent.getStringExtra("title");
		}

		@JavascriptInterface
		public String getContent() {
			try {
				// The whole document is read into memory. Any exception while opening or reading
				// gives the page an empty string instead of an error.
				InputStream is = getContentResolver().openInputStream(intent.getData());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = is.read(buffer)) >= 0)
					baos.write(buffer, 0, n);
				is.close();
				return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			} catch (Exception e) {
				return "";
			}
		}

		@JavascriptInterface
		public String getEncoding() {
			// Tells the page how to decode the text that getContent returns.
			return "base64";
		}

		@JavascriptInterface
		public void onPostMessage(String message) {
			// Messages from the page that do not start with this prefix are ignored.
			if (message.startsWith("cp-dialog-on-close"))
				finish();
		}
	}
}
