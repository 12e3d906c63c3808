/*
 * Replacement for tess-two's Tesseract binding (com.googlecode.tesseract.android): the members the app
 * calls, handing on to Bytedeco's Tesseract preset (native Tesseract and Leptonica for linux-x86_64
 * and linux-arm64). Language data: <dataPath>/tessdata/<lang>.traineddata.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.tesseract.CANCEL_FUNC;
import org.bytedeco.tesseract.ETEXT_DESC;

import java.io.File;

public class TessBaseAPI {
	private org.bytedeco.tesseract.TessBaseAPI api = new org.bytedeco.tesseract.TessBaseAPI();

	/** dataPath is the folder that holds tessdata/; languages as "eng" or "eng+rus". */
	public boolean init(String dataPath, String language) {
		File tessdata = new File(dataPath, "tessdata");
		return api.Init(tessdata.isDirectory() ? tessdata.getPath() : dataPath, language) == 0;
	}

	public void setImage(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] argb = new int[w * h];
		bitmap.getPixels(argb, 0, w, 0, 0, w, h);
		byte[] rgb = new byte[w * h * 3];
		for (int i = 0; i < argb.length; i++) {
			rgb[3 * i] = (byte) (argb[i] >> 16);
			rgb[3 * i + 1] = (byte) (argb[i] >> 8);
			rgb[3 * i + 2] = (byte) argb[i];
		}
		api.SetImage(rgb, w, h, 3, 3 * w);
	}

	/** progress[0] receives the count of words recognized so far; a non-zero progress[1] cancels. */
	public void recognize(final int[] progress) {
		ETEXT_DESC monitor = new ETEXT_DESC();
		CANCEL_FUNC cancel = new CANCEL_FUNC() {
			@Override
			public boolean call(Pointer cancelThis, int words) {
				progress[0] = words;
				return progress[1] != 0;
			}
		};
		monitor.cancel(cancel);
		api.Recognize(monitor);
		cancel.close();
		monitor.close();
	}

	static String string(BytePointer text) {
		if (text == null || text.isNull())
			return "";
		String s = text.getString(java.nio.charset.StandardCharsets.UTF_8);
		text.close();
		return s;
	}

	public String getUTF8Text() {
		return string(api.GetUTF8Text()).trim();
	}

	public String getHOCRText(int page) {
		return string(api.GetHOCRText(page));
	}

	public ResultIterator getResultIterator() {
		org.bytedeco.tesseract.ResultIterator it = api.GetIterator();
		return it == null || it.isNull() ? null : new ResultIterator(it);
	}

	public void end() {
		api.End();
		api.close();
	}
}
