/*
 * Draws multi-line watermark text into the bottom-right corner of the given bitmap in place, and
 * does nothing unless Customization.waterMark is set. Each line is drawn twice, first in white
 * shifted one pixel, then in black, which gives a shadow.
 */
package com.zenvetec.jetscanlite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Watermark {

	public Watermark(Bitmap bitmap) {
		
		if (!Customization.waterMark) {
			return;
		}
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		Canvas canvas = new Canvas(bitmap);
		// The text size is 1/48 of the bitmap height; a 960-pixel-tall bitmap gets 20-pixel text
		// and a 20-pixel margin.
		int text_size = bitmap.getHeight() / 48;
		int margin = text_size;
		paint.setTextSize(text_size);

		Rect boundsText = new Rect();

		String wmStr = Globals.getWaterMark();

		int x = 0;
		int y = 0;
		int lineHeight = 0;

		String[] lines = wmStr.split("\n"); 

		int height = 0;
		int width = 0;

		for (String s : lines) {
			paint.getTextBounds(s, 0, s.length(), boundsText);
			lineHeight = boundsText.height();
			// Each line takes 1.5 times its height; both drawing loops space lines using the last
			// measured line's height.
			height += lineHeight * 3 / 2;
			width = Math.max(width, boundsText.width());
		}	

		// draw watermark

		x = bitmap.getWidth() - width - text_size;
		// y is a text baseline, starting above the bottom by half the block height plus the
		// margin.
		y = bitmap.getHeight() - height / 2 - margin;

		paint.setColor(Color.rgb(255, 255, 255));

		lines = wmStr.split("\n"); 

		for (String s : lines) {
			canvas.drawText(s, x + 1, y + 1, paint);
			y += lineHeight * 3 / 2;
		}


		paint.setColor(Color.rgb(0, 0, 0));

		lines = wmStr.split("\n"); 

		x = bitmap.getWidth() - width - text_size;
		y = bitmap.getHeight() - height / 2 - margin;

		for (String s : lines) {
			canvas.drawText(s,  x,  y,  paint);
			y += lineHeight * 3 / 2;
		}

	}
}
