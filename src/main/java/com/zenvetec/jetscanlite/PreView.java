/*
 * Shows an image file briefly as a toast at given screen offsets, decoding it at a reduced size to
 * fit a dimension limit. show inflates the toast layout, adds a PreView that holds the toast,
 * loads the bitmap into it and shows the toast. Touching the image hides it and cancels the toast
 * early.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class PreView extends ImageView {
	
	Toast parent = null;
	public	PreView(Context c, Toast parent){
		super(c);
		this.parent= parent;
	}
	static	public void show(Activity act, String path, int maxDimension, int centerX,int centerY){
		
		
		LayoutInflater inflater = act.getLayoutInflater();

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.toast_layout,
				   (ViewGroup) act.findViewById(R.id.toast_layout_root));

		Toast toast = new Toast(act);

		PreView p = new PreView(act, toast);
		layout.addView(p);
		p.setImageBitmap(path,maxDimension);
		
		// TOP | LEFT gravity makes the two offsets measure from the top-left corner.
		toast.setGravity(Gravity.TOP | Gravity.LEFT, centerX,centerY);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
	
	// Touch-event handling:
    public boolean onTouchEvent(MotionEvent event){
    	// Hiding the view clears the image at once, and cancel ends the toast before its short
    	// duration runs out.
    	this.setVisibility(GONE);
    	parent.cancel();
    	return true;
    }
	
	public void setImageBitmap(String path, int maxDimension){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int	w =	options.outWidth;
		int	h =	options.outHeight;
		int scale = 1;

		// Doubles scale until both sides fit within maxDimension or scale reaches 16; for example,
		// a 3000x2000 image with a limit of 500 goes 1, 2, 4, 8, because 3000/4 is 750 and 3000/8
		// is 375.
		while ((scale < 16) && ((w/scale > maxDimension) || (h/scale > maxDimension))){
			scale *= 2;
		}
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;

		Bitmap bm =BitmapFactory.decodeFile(path, options);

		setImageBitmap(bm);
	}

}
