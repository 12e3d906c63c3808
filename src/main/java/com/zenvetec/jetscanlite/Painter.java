/*
 * Abstract base for drawing tools hosted by a DrawActivity: subclasses build their views in
 * createView, handle menu items in processCommand, save through saveAs or saveDrawing, and release
 * resources in free. The base init keeps the activity, also keeps it as menuSource when it
 * implements MenuSource, and reports RET_NOTAVAILABLE.
 */
package com.zenvetec.jetscanlite;

import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;

public abstract class Painter {

	public enum INIT_RETURN {RET_NOTAVAILABLE, RET_NEEDINSTALL, RET_OK};
	protected DrawActivity mContext;
	protected MenuSource menuSource = null;
	protected String prefSuffics = "";
	
	public abstract	boolean		 	createView(FrameLayout settingView,
			RelativeLayout canvasView,
			boolean withPageImage, 
			boolean withText,
			float zoom);
	public abstract void free();
	public abstract int getMenuID();

	/**
	 * The action-bar menu defaults to 0, while the toolbar menu falls back to getMenuID.
	 */
	public	int	getABarMenuID(){
		return 0;
	}
	public	int	getTBarMenuID(){
		return getMenuID();
	}
	public	INIT_RETURN	init(DrawActivity c){
		mContext = c;
		
		if (mContext instanceof MenuSource) {
			menuSource = (MenuSource)mContext;
		}
		
		return INIT_RETURN.RET_NOTAVAILABLE;
	}
	public abstract boolean processCommand(int itemID);
	public 	abstract  boolean saveAs(String name);
	public abstract boolean saveDrawing(FileOutputStream fos);

	public abstract void saveSettingInfo();
	
	public void setPrefSuffics(String	suffics){
		prefSuffics = suffics;
	}
	public abstract void updateMenu(Menu menu);
}
