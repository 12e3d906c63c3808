/*
 * Holds the current signature file name from Prefs and the signature's placement rect in the page
 * image's pixel coordinates. The constructor sizes the signature so its longer side is a tenth of
 * the page's longer side, and puts its top-left corner 80% of the way across and down the page.
 * newSignature switches to the current file and keeps the rect's height and left edge. If the file
 * cannot be read, rect becomes null, and SignImageView's touch handling and corner drawing then
 * skip the signature.
 */
package com.zenvetec.jetscanlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;

import java.io.FileInputStream;

public class Signature {
    Context context;
    RectF rect;

    public String fileName;
    
    public Signature(Context context, Page page) {
        this.context = context;

        fileName = Prefs.getCurSignature(context);
        
        Point size = Utils.getBitmapSize(page.getPageFileName());
        int w = size.x;
        int h = size.y;

        try {
        	size = Utils.getBitmapSize(context.openFileInput(fileName));
        	float s;
        	float sw = size.x;
        	float sh = size.y;       	
        	float ss;
        	
	        // Example: a 2000x3000 page gives ss 300. A 600x200 signature then gets s 0.5, which
	        // makes a 300x100 rect with its top-left at (1600, 2400).
	        if (w > h) {
	        	ss =(float) w / 10;
	        } else {
	        	ss =(float) h / 10;
	        }
	        
	        if (sw > sh) {
	        	s = ss / sw;
	        } else {
	        	s = ss / sh;
	        }
	        
	        float sw2 = (float)w *8f /10f;
	        float sh2 = (float)h *8f /10f;
	        
	        float ds = s * sw;
	        float dh = s * sh;
	
	        rect = new RectF(sw2, sh2, sw2 + ds, sh2 + dh);
        } catch (Exception e) {
			rect = null;
        	return;
        }

        
        return;
    }
    
    /**
     * Decodes the file again on every call and returns null if it cannot be opened or decoded.
     * Try-with-resources closes the stream.
     */
    public Bitmap getBitmap() {
    	Bitmap bitmap = null;
		try (FileInputStream fileIn = context.openFileInput(fileName)) {
	        
	        bitmap = BitmapFactory.decodeStream(fileIn);
	        
		}
		catch (Exception e){
		}
		
		return bitmap;
    }
    
    /**
     * Precondition: rect must be non-null, because its height is read below.
     */
    public void newSignature(Context context, Page page) {
        fileName = Prefs.getCurSignature(context);
        
        float w,h;

        try {
        	Point size = Utils.getBitmapSize(context.openFileInput(fileName));
        	
        	w = size.x;
        	h = size.y;
        } catch (Exception e) {
			rect = null;
        	return;
        }

        // Keeps the height and left edge and rescales the width to the new file's aspect ratio.
        // Example: a 100-high rect and a 400x200 bitmap give s 0.5 and a width of 200.
        float s = rect.height() / h;
        float dw = s * w;

        rect.right = rect.left + dw;
        
        return;
    }


}
