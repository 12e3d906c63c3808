/*
 * Provides a drawing painter built on the Samsung Pen SDK. It checks whether the device and SDK
 * can be used, then builds pen, eraser and optional text setting panels around a surface view. The
 * surface view shows a single-page note document, which may have the current document page image
 * as its background. Menu commands map to tool actions, and a history listener keeps the undo and
 * redo flags and the menu in step. Pen settings are loaded from and saved to Prefs, and the
 * drawing is exported as JPEG or PNG. init must succeed before createView, and createView must run
 * before any method that uses the surface view, page or setting panels.
 */
package com.zenvetec.jetscanlite;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.document.SpenPageDoc.HistoryListener;
import com.samsung.android.sdk.pen.engine.SpenColorPickerListener;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.samsung.android.sdk.pen.engine.SpenTextChangeListener;
import com.samsung.android.sdk.pen.engine.SpenTouchListener;
import com.samsung.android.sdk.pen.settingui.SpenSettingEraserLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingEraserLayout.EventListener;
import com.samsung.android.sdk.pen.settingui.SpenSettingPenLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingTextLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class SPenPainter extends Painter
{
	/**
	 * Device models rejected by canSupported; the model name is compared ignoring case.
	 */
	static String[] blackList = {
		"GT-S5310",
	};
	
	/**
	 * Returns true only on Ice Cream Sandwich or later, when the manufacturer name contains
	 * "samsung", the model is not in blackList, and the CPU architecture is ARM.
	 */
	static boolean canSupported(Context context)
	{
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return false;

		String devicename = android.os.Build.MODEL;
		String manufacturer = android.os.Build.MANUFACTURER;
		boolean samsung = manufacturer.toLowerCase().contains("samsung");
		if (samsung == false) return false;

		int len = blackList.length;
		for (int i = 0; i < len ; i++)
		{
			if (devicename.equalsIgnoreCase(blackList[i]))
				return false;
		}
		
		String arch= System.getProperty("os.arch");
		// Only the first three characters are compared, so "armv7l" becomes "arm" and "aarch64"
		// becomes "aar"; both pass, and any other architecture fails.
		arch = arch.substring(0,3).toLowerCase();
		if (!arch.equals("arm") && !arch.equals("aar"))
			return false;
		
		return true;		
	}


	/**
	 * Checks the user preference first and device support second, and only then initializes the
	 * SDK. isSpenFeatureEnabled is reset to false here, so a failed initialization leaves the
	 * painter in finger-only mode.
	 */
	@Override
	public INIT_RETURN init(DrawActivity context) 
	{
		if (!Prefs.getUseSPen(context))
			return INIT_RETURN.RET_NOTAVAILABLE;
		
		if (!canSupported(context))
			return INIT_RETURN.RET_NOTAVAILABLE;
		
		super.init(context);

		// Initalize Spen
		isSpenFeatureEnabled = false;
		Spen spenPackage = new Spen();
		try {
			spenPackage.initialize(mContext);
			// True only when the device has a pen; when false, createView forces finger drawing
			// and updateMenu drops the pen toggle.
			isSpenFeatureEnabled = spenPackage.isFeatureEnabled(Spen.DEVICE_PEN);
		} catch (SsdkUnsupportedException e) {
			// When SDKUtils reports that the SDK can be obtained, the caller gets RET_NEEDINSTALL;
			// any other unsupported case maps to RET_NOTAVAILABLE.
			if(SDKUtils.processUnsupportedException(context, e, Customization.GET_SPENSDK_FROM_SAMSUNGAPPS) == true) {
				return INIT_RETURN.RET_NEEDINSTALL;
			}
			return INIT_RETURN.RET_NOTAVAILABLE;
			/*
			 * SDK is not supported in this device. Application can either notify
			 * user or disable UI relates to S Pen, or close application.
			 */
		} catch(Exception e1) {
			Toast.makeText(mContext,	"Cannot initialize Spen.", Toast.LENGTH_SHORT).show();
			e1.printStackTrace();
			return INIT_RETURN.RET_NOTAVAILABLE;
		}
		
		return INIT_RETURN.RET_OK;
	}

	/**
	 * The surface view, documents and setting panels are created in createView and stay null until
	 * then.
	 */
	protected SpenSurfaceView		mSpenSurfaceView;
	protected SpenPageDoc 			mSpenPageDoc;
	protected SpenNoteDoc 			mSpenNoteDoc;
	protected SpenSettingPenLayout 	mPenSettingView;
	/**
	 * Created only when createView gets text = true, so every use must be guarded by useText.
	 */
	SpenSettingTextLayout 			mTextSettingView;
	protected SpenSettingEraserLayout	mEraserSettingView;
	
	/**
	 * The tool whose action drives the menu and the menu handlers; it becomes TOOL_FINGER when the
	 * device has no pen.
	 */
	protected int 					mToolType 			= SpenSurfaceView.TOOL_SPEN;
	protected boolean 				isSpenFeatureEnabled;

	/**
	 * Set by mHistoryListener and read by updateMenu(Menu) to pick the enabled or disabled undo
	 * and redo icons.
	 */
	boolean canUndo = false;
	boolean canRedo = false;

	/**
	 * Path of the resized page image used as the background; it stays null when no page image is
	 * requested.
	 */
	String imagePath;
	
	boolean useText;
	

	@Override
	public int getMenuID() 
	{
		return R.menu.spen_menu;
	}
	
	@Override
	public int getABarMenuID() 
	{
		return R.menu.abar_spen_menu;
	}
	
	@Override
	public int getTBarMenuID() 
	{
		return R.menu.tbar_spen_menu;
	}

	/**
	 * Converts a screen rectangle of size w×h centred on (x, y) into page coordinates. The result
	 * is x/zr + px ± w/2, so the size stays in page units. Example: x=100, y=50, w=h=0, zoom 2,
	 * pan (10, 20) gives the point (60, 45).
	 */
	final RectF getRealPoint(float x, float y, float w, float h)
	{
		float px = mSpenSurfaceView.getPan().x;
	    float py = mSpenSurfaceView.getPan().y;
	    float zr = mSpenSurfaceView.getZoomRatio();
	    w *= zr;
	    h *= zr;
	    RectF rect = new RectF();
	    rect.set((x - (w / 2)) / zr + px, (y - (h / 2)) / zr + py,
	             px + (w / 2 + x) / zr, py + (h / 2 + y) / zr);
	    return rect;
	}


	SpenTextChangeListener mTextChangeListener = new SpenTextChangeListener()
	{

		@Override
		public boolean onSelectionChanged(int arg0, int arg1) {
			return false;
		}

		@Override
		public void onMoreButtonDown(SpenObjectTextBox arg0) {
			
		}

		@Override
		public void onFocusChanged(boolean arg0) {
			
		}

		@Override
		public void onChanged(SpenSettingTextInfo info, int type) {
			if (mTextSettingView != null)
				if (type == 0)
					mTextSettingView.setInfo(info);
		}
	};

	/**
	 * When the active tool is lifted in text mode and nothing is selected, a text box is created
	 * at the touch point. The listener returns false for every event.
	 */
	private SpenTouchListener mPenTouchListener = new SpenTouchListener() 
	{
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@Override
		public boolean onTouch(View view, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_UP
					&& event.getToolType(0) == mToolType) { // Add text object

				// Skipped while a control is open, so a tap during text editing does not create a
				// second box.
				if (mSpenSurfaceView.getControl() == null) { // if no control
					// selected

					if (mSpenSurfaceView.getToolTypeAction(mToolType) == SpenSurfaceView.ACTION_TEXT) {
						SpenObjectTextBox objText = new SpenObjectTextBox();

						// A zero size yields the touch point itself, which becomes the top-left
						// corner of a box 200 by 50 page units.
						RectF rect = getRealPoint(event.getX(), event.getY(), 0f, 0f);	
						rect.right += 200;
						rect.bottom += 50;

						objText.setRect(rect, true);
						mSpenPageDoc.appendObject(objText);		
						mSpenPageDoc.selectObject(objText);
						mSpenSurfaceView.update();
					}
				}

			}
			return false;
		}
	};

	/**
	 * Asks the activity to rebuild its menu; the call is skipped while mContext is still null.
	 */
	final void updateMenu()
	{
		if (mContext != null)
			mContext.superUpdateMenu();
	}
	
	/**
	 * Keeps canUndo and canRedo in step with the page history and refreshes the menu, so the undo
	 * and redo icons change state.
	 */
	private HistoryListener mHistoryListener = new HistoryListener() {

		@Override
		public void onCommit(SpenPageDoc arg0) {
		}

		@Override
		public void onRedoable(SpenPageDoc arg0, boolean possible) {
			canRedo = possible;
			updateMenu();
		}

		@Override
		public void onUndoable(SpenPageDoc arg0, boolean possible) {
			canUndo = possible;
			updateMenu();
		}
	};

	/**
	 * Copies a colour picked from the canvas into the pen settings and, when text is enabled, into
	 * the text settings. Nothing changes if the pen panel does not exist yet.
	 */
	private SpenColorPickerListener mColorPickerListener = new SpenColorPickerListener() {

		@Override
		public void onChanged(int color, int x, int y) {
			if (mPenSettingView != null) {
				SpenSettingPenInfo info = mPenSettingView.getInfo();
				info.color = color;
				mPenSettingView.setInfo(info);
				if (useText)
				{
					SpenSettingTextInfo infot = mTextSettingView.getInfo();
					infot.color = color;
					mTextSettingView.setInfo(infot);
				}
			}
		}
	};

	/**
	 * Clear-all from the eraser panel removes every object from the page and redraws the surface.
	 */
	private EventListener mEraserListener = new EventListener() {

		@Override
		public void onClearAll() {
			mSpenPageDoc.removeAllObject();
			mSpenSurfaceView.update();
		}
	};


	/**
	 * Creates the setting panels, the surface and the one-page document, then applies settings and
	 * listeners and picks the tool type. Any failure while creating the document returns false
	 * with nothing attached to the page.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean createView(FrameLayout settingView, RelativeLayout canvasView, boolean withPageImage, boolean text, float zoom) 
	{
		useText = text;

		mPenSettingView = new SpenSettingPenLayout(mContext, 
				new String(), canvasView);

		if (mPenSettingView == null) {
			Toast.makeText(mContext, "Cannot create new PenSettingView.",
					Toast.LENGTH_SHORT).show();
			return false;
		}

		mEraserSettingView = new SpenSettingEraserLayout(mContext,
				new String(), canvasView);
		if (mEraserSettingView == null) {
			Toast.makeText(mContext, "Cannot create new EraserSettingView.",
					Toast.LENGTH_SHORT).show();
			return false;
		}

		if (text)
		{
			mTextSettingView = new SpenSettingTextLayout(mContext,
					new String(), new HashMap(), canvasView);
			if (mTextSettingView == null) {
				Toast.makeText(mContext, "Cannot create new TextSettingView.",
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		// The panels are stacked in settingView in this order: pen, eraser, then text.
		settingView.addView(mPenSettingView);
		settingView.addView(mEraserSettingView);
		if (text)
			settingView.addView(mTextSettingView);

		// Initialize SpenSurfaceView
		mSpenSurfaceView = new SpenSurfaceView(mContext);
		if (mSpenSurfaceView == null) {
			Toast.makeText(mContext, "Cannot create new SpenSurfaceView.",
					Toast.LENGTH_SHORT).show();
			return false;
		}

		canvasView.addView(mSpenSurfaceView);
		// Binding each panel to the surface makes changes in that panel apply to the drawing
		// tools.
		mPenSettingView.setCanvasView(mSpenSurfaceView);
		mEraserSettingView.setCanvasView(mSpenSurfaceView);
		if (text)
			mTextSettingView.setCanvasView(mSpenSurfaceView);

		Display display = mContext.getWindowManager().getDefaultDisplay();
		Rect rect = new Rect();
		
		// Falls back to the older getWidth and getHeight calls when getRectSize throws.
		try{
			display.getRectSize(rect);
		} catch (Exception e1)
		{
			rect = new Rect(0, 0, display.getWidth(), display.getHeight());
		}
		
		// Create Document
		try {
			// Define new SpenNoteDoc

			int curPage = -1;

			// the page image is only used as background when requested
			if (withPageImage)
				curPage = Document.getCurPage();
			
			//check if Opengl can handle image
			int width; 
			int height;
			
			// curPage stays -1 unless a page image was requested, and in that case a square blank
			// document is used instead.
			if (curPage != -1)
			{
				imagePath = Document.getDoc().getPage(curPage).getPageFileName();

				// The page image is resized first, and the document is sized from the resized file
				// so that the page and its background match.
				imagePath = Utils.resizeBitmapForGL(mContext, imagePath);

				Point pt = Utils.getBitmapSize(imagePath);
				width = pt.x;
				height = pt.y;
				
				mSpenNoteDoc = new SpenNoteDoc(mContext, width, height);
				
				// The initial zoom fits the page width to the display width, scaled by zoom; for
				// example, zoom 1, a 1080 px display and a 2160 px page give 0.5.
				mSpenSurfaceView.setZoom(0, 0, zoom*(float)rect.width() / mSpenNoteDoc.getWidth());
			} else
			{
				// The blank page is a square whose side is the shorter display side; for example,
				// a 1080×1920 display gives 1080×1080.
				width = Math.min(rect.width(), rect.height());
				height = width;
				mSpenNoteDoc = new SpenNoteDoc(mContext, width, height);				
			}
			
	        
		} catch (IOException e) {
			Toast.makeText(mContext, "Cannot create new NoteDoc",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// Only one page is appended, and every later method works on this mSpenPageDoc.
		mSpenPageDoc = mSpenNoteDoc.appendPage();
		mSpenPageDoc.setBackgroundColor(Color.WHITE);

		mSpenSurfaceView.setPageDoc(mSpenPageDoc, true);

		// Initialize Pen settings
		initSettingInfo();

		// Setting Listeners
		mSpenSurfaceView.setTouchListener(mPenTouchListener);
		mSpenSurfaceView.setColorPickerListener(mColorPickerListener);

		mSpenPageDoc.setHistoryListener(mHistoryListener);
		mEraserSettingView.setEraserListener(mEraserListener);

		// Set Text change listener
		mSpenSurfaceView.setTextChangeListener(mTextChangeListener);

		// Set background (if any)
		if (withPageImage )
		{
			// The background is set only when resizing produced a non-empty path.
			if (imagePath != null && imagePath.length() != 0)
			{
				mSpenPageDoc.setBackgroundImageMode(2);
				mSpenPageDoc.setBackgroundImage(imagePath);
	
				mSpenSurfaceView.update();
			}
		}

		// compares the surface size with the image size on layout change
		mSpenSurfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) 
			{

				if (imagePath != null && imagePath.length() > 0 )
				{
					float svwidth = mSpenSurfaceView.getWidth();
					float svheight = mSpenSurfaceView.getHeight();

					Point pt = Utils.getBitmapSize(imagePath);

					float zx = svwidth / pt.x;
					float zy = svheight / pt.y;
					if (Math.min(zx, zy) > 1.0f)
					{
					}
				}
			}
			
		});
		
		// Discards any history recorded during setup, so undo starts from the freshly built page.
		mSpenPageDoc.clearHistory();
		
		// Without a pen the finger draws strokes; otherwise the tool type saved in Prefs is
		// restored through setToolType.
		if (!isSpenFeatureEnabled) {
			mToolType = SpenSurfaceView.TOOL_FINGER;
			mSpenSurfaceView.setToolTypeAction(mToolType,
					SpenSurfaceView.ACTION_STROKE);
		} else {
			setToolType(Prefs.getSpenType(mContext, prefSuffics));
		}

		updateMenu();
		
		return false;
	}
	
	/**
	 * Highlights the button for the active tool's current action and removes the text item when
	 * text is disabled. It then sets the undo and redo icons from the history flags and updates
	 * the pen toggle.
	 */
	@Override
	public void updateMenu(Menu menu) 
	{
		if (mSpenSurfaceView.getToolTypeAction(mToolType) == SpenSurfaceView.ACTION_STROKE) {
			selectButton(menu, R.id.menu_spen);
		}

	    if (mSpenSurfaceView.getToolTypeAction(mToolType) == SpenSurfaceView.ACTION_ERASER) {
	    	selectButton(menu, R.id.menu_eraser);
	    }

	    if (mSpenSurfaceView.getToolTypeAction(mToolType) == SpenSurfaceView.ACTION_TEXT) {
	    	selectButton(menu, R.id.menu_add_text);
	    }
	    
	    if (!useText)
	    	menu.removeItem(R.id.menu_add_text);
	    
	    EnabledUndo(menu, canUndo);
	    EnabledRedo(menu, canRedo);
	    
	    UpdateSpenButton(menu);
		
	}


    /**
     * Shows the enabled or disabled redo icon; does nothing when the menu or the item is absent.
     */
    void EnabledRedo(Menu menu, boolean b)
    {
    	if (menu == null) return;
    	MenuItem item = menu.findItem(R.id.menu_redo);
    	if (item == null) return;
    	item.setIcon(b ? R.drawable.ic_redo_grey_on_holo : R.drawable.ic_redo_grey_dis_holo );
    }

    
    /**
     * Shows the enabled or disabled undo icon; does nothing when the menu or the item is absent.
     */
    void EnabledUndo(Menu menu, boolean b)
    {
    	if (menu == null) return;
    	MenuItem item = menu.findItem(R.id.menu_undo);
    	if (item == null) return;
    	item.setIcon(b ? R.drawable.ic_undo_grey_on_holo : R.drawable.ic_undo_grey_dis_holo );
    }

    /**
     * Removes the toggle when the device has no pen. Otherwise the icon and title name the mode a
     * tap would switch to: in finger mode the title is menu_spen.
     */
    void UpdateSpenButton(Menu menu)
    {
    	if (menu == null) return;
    	MenuItem item = menu.findItem(R.id.menu_toggle_spen);
    	
    	if (item == null) return;
	    if (!isSpenFeatureEnabled) 
    		menu.removeItem(R.id.menu_toggle_spen);
	    else if (mToolType == SpenSurfaceView.TOOL_FINGER) {
    		item.setIcon(R.drawable.ic_spen_b);
    		item.setTitle(R.string.menu_spen);
    	} else {
    		item.setIcon(R.drawable.ic_spen_a);
    		item.setTitle(R.string.menu_finger);
    	}
    }
    
	/**
	 * Returns true for a handled menu id and false for any other id, so the caller can pass
	 * unknown ids elsewhere.
	 */
	@Override
	public boolean processCommand(int itemId) 
	{
		boolean toBreak = false;
		switch (itemId) {
		
		case R.id.menu_undo:
			onUndoRedoClick(true);
			break;

		case R.id.menu_redo:
			onUndoRedoClick(false);
			break;

		case R.id.menu_eraser:
			onEraserClick();
			break;

		case R.id.menu_spen:
			onPenClick();
			break;

		case R.id.menu_add_text:
			onTextClick();
			break;

		// Switches between pen and finger, keeping the current action, and saves the new tool type
		// in Prefs.
		case R.id.menu_toggle_spen:
			if (mToolType == SpenSurfaceView.TOOL_FINGER)
				setToolType(SpenSurfaceView.TOOL_SPEN);
			else
				setToolType(SpenSurfaceView.TOOL_FINGER);
			Prefs.setSpenType(mContext, prefSuffics, mToolType);
			break;

		default:
			toBreak = true;
		}
		
		return !toBreak;
	}

	@Override
	public void free() 
	{
		// Empty
	}

	/**
	 * Captures the whole page at scale 1.0 and writes it as JPEG at the quality from Prefs.
	 * Returns false when the capture is null or any step throws; the stream is closed by
	 * try-with-resources.
	 */
	@Override
	public boolean saveAs(String filename) 
	{
		boolean ret = true;
		
		mSpenSurfaceView.update();
		
				
        try {
			
			Bitmap bitmap = mSpenSurfaceView.capturePage(1.0f);
			if (bitmap != null)
			{
				File file = new File(filename);
			    try (OutputStream fOutputStream = new FileOutputStream(file)) {
			    	bitmap.compress(Bitmap.CompressFormat.JPEG, Prefs.getQuality(mContext), fOutputStream);
			    	fOutputStream.flush();
			    }
				
			    bitmap.recycle();
			}
			else
				ret = false;
			
		} catch (Exception e) {
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Renders only the page's objects into a PNG on the caller's stream, which the caller must
	 * close. PNG is lossless, so Bitmap.compress ignores the quality value. Returns false on a
	 * null bitmap or any exception.
	 */
	@Override
	public boolean saveDrawing(FileOutputStream out) 
	{
		boolean ret = true;
		
		try {
			
			Bitmap bitmap = mSpenSurfaceView.drawObjectList(mSpenPageDoc.getObjectList());
			
			if (bitmap != null)
			{
			   bitmap.compress(Bitmap.CompressFormat.PNG, Prefs.getQuality(mContext), out);
			   bitmap.recycle();
			}
			else
				ret = false;
			
		} catch (Exception e) {
			
			ret = false; 
		}

		return ret;
	}

	/**
	 * Loads the pen, eraser and, when enabled, text settings from Prefs. Each is applied to both
	 * the surface and its panel so the two agree. An empty saved pen name keeps the SDK's default
	 * pen.
	 */
	void initSettingInfo() {
		SpenSettingPenInfo penInfo = new SpenSettingPenInfo();
		penInfo.color = Prefs.getSpenColor(mContext, prefSuffics);
		penInfo.size = Prefs.getSpenSize(mContext, prefSuffics);
		String name = Prefs.getSpenName(mContext, prefSuffics);
		if (name.length() > 0)
			penInfo.name = name;
		mSpenSurfaceView.setPenSettingInfo(penInfo);
		mPenSettingView.setInfo(penInfo);

		SpenSettingEraserInfo eraserInfo = new SpenSettingEraserInfo();
		eraserInfo.size = Prefs.getEraserSize(mContext, prefSuffics);
		mSpenSurfaceView.setEraserSettingInfo(eraserInfo);
		mEraserSettingView.setInfo(eraserInfo);
		
		if (useText)
		{
			SpenSettingTextInfo textInfo = new SpenSettingTextInfo();
			textInfo.size = Prefs.getTextSize(mContext, prefSuffics);
			mSpenSurfaceView.setTextSettingInfo(textInfo);
			mTextSettingView.setInfo(textInfo);
		}
		
	}

	/**
	 * Hides every setting panel; the text panel is touched only when it exists.
	 */
	private void closeSettingView() {
		mEraserSettingView.setVisibility(View.GONE);
		mPenSettingView.setVisibility(View.GONE);
		if (useText)
			mTextSettingView.setVisibility(View.GONE);
	}


	/**
	 * Writes the panel settings back to Prefs. Pen and text sizes are rounded, so 3.6 becomes 4,
	 * while the eraser size is truncated, so 3.6 becomes 3.
	 */
	@Override
	public void saveSettingInfo() 
	{
		SpenSettingPenInfo penInfo = mPenSettingView.getInfo();
		Prefs.setSpenColor(mContext, prefSuffics, penInfo.color);
		Prefs.setSpenSize(mContext, prefSuffics, (int) (penInfo.size + 0.5));
		Prefs.setSpenName(mContext, prefSuffics, penInfo.name);
		
		SpenSettingEraserInfo eraserInfo = mEraserSettingView.getInfo();
		Prefs.setEraserSize(mContext, prefSuffics, (int) eraserInfo.size);
		
		if (useText)
		{
			SpenSettingTextInfo textInfo = mTextSettingView.getInfo();
			Prefs.setTextSize(mContext, prefSuffics, (int) (textInfo.size + 0.5));
		}
	}

	/**
	 * Turns on the icon for newMenuId and turns the others off, then closes all setting panels. If
	 * the pen or eraser item is missing, it returns before the panels are closed.
	 */
	void selectButton(Menu menu, int newMenuId) 
	{
		if (menu == null) return;
		
		MenuItem eraser = menu.findItem(R.id.menu_eraser);
		MenuItem pen = menu.findItem(R.id.menu_spen);
		if (eraser == null || pen == null)
			return;
		
		MenuItem text = null;
		
		if (useText)
			text = menu.findItem(R.id.menu_add_text);
		
		switch(newMenuId) {
		case R.id.menu_spen:
			eraser.setIcon(R.drawable.ic_eraser_off_holo);
			pen.setIcon(R.drawable.ic_spen_on);
			if (text != null)
				text.setIcon(R.drawable.ic_text_off_holo);
			break;
		case R.id.menu_eraser:
			eraser.setIcon(R.drawable.ic_eraser_on_holo);
			pen.setIcon(R.drawable.ic_spen_off);
			if (text != null)
				text.setIcon(R.drawable.ic_text_off_holo);
			break;

		case R.id.menu_add_text:
			eraser.setIcon(R.drawable.ic_eraser_off_holo);
			pen.setIcon(R.drawable.ic_spen_off);
			if (text != null)
				text.setIcon(R.drawable.ic_text_on_holo);
			break;
		}

		closeSettingView();
	}

	/**
	 * A first click switches the active tool to text; a second click while already in text mode
	 * shows or hides the text setting panel. In finger mode on a pen device, the pen is switched
	 * to text as well, so both tools act alike.
	 */
	public void onTextClick() {
		// Ends any open selection or edit before the tool action changes.
		mSpenSurfaceView.closeControl();
		if (mSpenSurfaceView.getToolTypeAction(mToolType) != SpenSurfaceView.ACTION_TEXT) {
			mSpenSurfaceView.setToolTypeAction(mToolType,
					SpenSurfaceView.ACTION_TEXT);
			updateMenu();
			if (mToolType == SpenSurfaceView.TOOL_FINGER && this.isSpenFeatureEnabled) {
				mSpenSurfaceView.setToolTypeAction(SpenSurfaceView.TOOL_SPEN,
					SpenSurfaceView.ACTION_TEXT);
			}
		} else {
			if (mTextSettingView.isShown()) {
				mTextSettingView.setVisibility(View.GONE);
			} else {
				mTextSettingView.setViewMode(0);
				mTextSettingView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Applies one undo or redo step when the page allows it, and passes the returned history
	 * records to the surface to redraw.
	 */
	void onUndoRedoClick(boolean undo)
	{
		if (mSpenPageDoc == null) return;
		if (undo)
		{
			if (mSpenPageDoc.isUndoable()) {
				SpenPageDoc.HistoryUpdateInfo[] updateInfoList = mSpenPageDoc.undo();
				mSpenSurfaceView.updateUndo(updateInfoList);
			}
		} else
		{
			if (mSpenPageDoc.isRedoable()) {
				SpenPageDoc.HistoryUpdateInfo[] updateInfoList = mSpenPageDoc.redo();
				mSpenSurfaceView.updateRedo(updateInfoList);
			}
		}					
	}
	
	/**
	 * A first click switches the active tool to eraser; a second click shows or hides the eraser
	 * panel. In finger mode on a pen device, the pen is switched to eraser as well.
	 */
	void onEraserClick() {
		if (mSpenSurfaceView.getToolTypeAction(mToolType) != SpenSurfaceView.ACTION_ERASER) {
			mSpenSurfaceView.setToolTypeAction(mToolType, SpenSurfaceView.ACTION_ERASER);
			updateMenu();
			if (mToolType == SpenSurfaceView.TOOL_FINGER && this.isSpenFeatureEnabled) {
				mSpenSurfaceView.setToolTypeAction(SpenSurfaceView.TOOL_SPEN,
						SpenSurfaceView.ACTION_ERASER);
			}
		} else {
			if (mEraserSettingView.isShown()) {
				mEraserSettingView.setVisibility(View.GONE);
			} else {
				mEraserSettingView
						.setViewMode(0);
				mEraserSettingView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A first click switches the active tool to strokes; a second click shows or hides the pen
	 * panel. In finger mode on a pen device, the pen is switched to strokes as well.
	 */
	void onPenClick() {
		if (mSpenSurfaceView.getToolTypeAction(mToolType) != SpenSurfaceView.ACTION_STROKE) {
			mSpenSurfaceView.setToolTypeAction(mToolType,
					SpenSurfaceView.ACTION_STROKE);
			updateMenu();
			if (mToolType == SpenSurfaceView.TOOL_FINGER && this.isSpenFeatureEnabled) {
				mSpenSurfaceView.setToolTypeAction(SpenSurfaceView.TOOL_SPEN,
					SpenSurfaceView.ACTION_STROKE);
			}
		} else {
			if (mPenSettingView.isShown()) {
				mPenSettingView.setVisibility(View.GONE);
			} else {
				mPenSettingView
						.setViewMode(2);
				mPenSettingView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Moves the current action to the new tool type, reading it from the old tool before mToolType
	 * changes. For example, an eraser on the finger stays an eraser on the pen.
	 */
	void setToolType(int type) {
		int action = mSpenSurfaceView.getToolTypeAction(mToolType);

		if (type == SpenSurfaceView.TOOL_SPEN) {
			mToolType = SpenSurfaceView.TOOL_SPEN;
			mSpenSurfaceView.setToolTypeAction(mToolType, action);
			// In pen mode the finger is set to gesture, so touching with a finger does not draw;
			// switching back to finger leaves the pen's action unchanged.
			mSpenSurfaceView.setToolTypeAction(SpenSurfaceView.TOOL_FINGER,
					SpenSurfaceView.ACTION_GESTURE);
		} else {
			mToolType = SpenSurfaceView.TOOL_FINGER;
			mSpenSurfaceView.setToolTypeAction(mToolType, action);
		}
		updateMenu();
		
	}
}
