/*
 * Replacement for the PDFium page renderer (com.mixaimaging.pdfreader.PDFiumCore): the members the app
 * calls, handing on to Apache PDFBox, which renders each page into a Bitmap fitted to maxW x maxH.
 */
package com.mixaimaging.pdfreader;

import android.app.Activity;
import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class PDFiumCore {
	private final PDDocument document;

	public PDFiumCore(Activity activity, String path) throws IOException {
		document = Loader.loadPDF(new File(path));
	}

	public int getNumPages() {
		return document.getNumberOfPages();
	}

	public Bitmap createBitmap(int maxW, int maxH, int page) throws IOException {
		PDRectangle box = document.getPage(page).getCropBox();
		float w = box.getWidth(), h = box.getHeight();
		if (document.getPage(page).getRotation() % 180 != 0) {
			w = box.getHeight();
			h = box.getWidth();
		}
		float scale = Math.min(maxW / w, maxH / h);
		BufferedImage image = new PDFRenderer(document).renderImage(page, scale, ImageType.RGB);
		int iw = image.getWidth(), ih = image.getHeight();
		int[] pixels = image.getRGB(0, 0, iw, ih, null, 0, iw);
		return Bitmap.createBitmap(pixels, iw, ih, Bitmap.Config.ARGB_8888);
	}
}
