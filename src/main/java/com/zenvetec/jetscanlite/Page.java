package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.galdatec.pdfwriter.PDFWriter;
import com.zenvetec.jetscanlite.Globals.ERROR;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Class which represents document's page.
 * <p>
 * Page has a folder for data - shot.jpg, page.jpg, bu.jpg, icon.jpg, page.dat.
 * 
 * */
public class Page {
	/**
	 * Corners are stored as fractions of the image size scaled to 0..CORNERPRECISION, so they
	 * survive rescaling; for example x = 5000 is the horizontal middle of any image.
	 */
	public static final int CORNERPRECISION = 10000;

	Signature signature;
	private Point[] clipcorners = new Point[4];
	private float angle = 0.0f;
	private String dirName;
	private String docFolder;

	private int delayedProcessing = 0;
	private int delayedPreset = 0;
	private int delayedAutoCrop = 0;

	private boolean isGrey = false; 	// if true save page as grey

	private int[] ocrProgress = new int[2];		// [number of words, cancel flag]

	private final static String SHOTFNAME  = "shot.jpg";	// original photo
	private final static String PAGEFNAME = "page.jpg";		// processed photo
	private final static String ICONFNAME = "icon.jpg";		// It is smaller than page.jpg. It is in the page's folder.
	private final static String BUFNAME = "bu.jpg";			// backup to undo changes
	private final static String REDOFNAME = "redo.jpg";		// backup to redo changes
	private final static String TEXTFNAME = "page.txt";		// recognized text
	private final static String OCRFNAME = "page.ocr";		// recognized words with their bounding boxes
	private final static String HOCRFNAME = "page.html";	// HTML recognized 
	
	private final static int iconW = 128;
	private final static int iconH = 128;

	private Page() {
	}

	/**
	 * Creates new page where all data goes to dir/docFolder parameter.
	 * <p>
	 * Page directory will have unique name.
	 * */
	public Page(String docFolder) {
		init(docFolder);

		clipcorners[0] = new Point(0,0);
		clipcorners[1] = new Point(CORNERPRECISION,0);
		clipcorners[2] = new Point(CORNERPRECISION,CORNERPRECISION);
		clipcorners[3] = new Point(0,CORNERPRECISION);

		if(dirName == null || dirName.length() == 0) {
			Globals.error = ERROR.ERROR_FOLDERS;
		} else {
			Globals.error = ERROR.ERROR_OK;
			angle = 0.0f;
		}
	}

	/**
	 * Duplicates given page. Creates new page where all data goes to dir/docFolder parameter.
	 * <p>
	 * Page directory will have unique name.
	 * */
	public Page(String docFolder, Page p) {
		this(docFolder, p.getShotFileName(), p.getPageFileName(), p.clipcorners, p.angle );
	}

	/**
	 * Constructor which uses specified directory as a page. Used to load page from a file.
	 * */
	public Page(String docFolder, String dirName) {
		this.dirName = dirName;
		this.docFolder = docFolder;

		clipcorners[0] = new Point(0,0);
		clipcorners[1] = new Point(CORNERPRECISION,0);
		clipcorners[2] = new Point(CORNERPRECISION,CORNERPRECISION);
		clipcorners[3] = new Point(0,CORNERPRECISION);

		if(dirName == null || dirName.length() == 0) {
			Globals.error = ERROR.ERROR_FOLDERS;
		} else {
			Globals.error = ERROR.ERROR_OK;

			File f = new File(this.docFolder + "/" + dirName + "/page.dat");

			try {
				FileInputStream fis = new FileInputStream(f);
				FileChannel fc = fis.getChannel();

				// page.dat layout, all big-endian ints: 8 corner values (x,y for corners 0..3),
				// then the angle, then delayedProcessing, delayedPreset and delayedAutoCrop, 48
				// bytes in all. This order must match save().
				ByteBuffer bb = ByteBuffer.allocate(4*8);
				bb.position(0);
				while(bb.remaining() > 0) {
					// If the file ends before all 32 corner bytes are read, the full-page corners
					// set above are kept.
					if (fc.read(bb) == -1)
						return;
				}

				bb.position(0);
				for (int i=0; i<4; i++){
					clipcorners[i] = new Point();
					clipcorners[i].x = bb.getInt();
					clipcorners[i].y = bb.getInt();
				}


				bb = ByteBuffer.allocate(4);
				bb.position(0);
				while (bb.remaining() > 0) {
					if (fc.read(bb) == -1)
						return;
				}
				bb.position(0);
				angle = bb.getInt();

				// A file that ends right after the angle is accepted, and delayedProcessing is
				// left at 0.
				boolean failed = false;
				bb.position(0);
				while (bb.remaining() > 0) {
					if (fc.read(bb) == -1)
					{
						failed = true;
						break;
					}
				}
				if (failed) {
					delayedProcessing = 0;
				} else {
					bb.position(0);
					delayedProcessing = bb.getInt();

					bb.position(0);
					while (bb.remaining() > 0) {
						if (fc.read(bb) == -1)
						{
							failed = true;
							break;
						}
					}

					bb.position(0);
					delayedPreset = bb.getInt();

					bb.position(0);
					while (bb.remaining() > 0) {
						if (fc.read(bb) == -1)
						{
							failed = true;
							break;
						}
					}

					bb.position(0);
					delayedAutoCrop = bb.getInt();
				}

				fc.close();
				fis.close();
			} catch (Exception e) {
			}
		}		
	}

	/**
	 * Creates page from given content.
	 * <p>
	 * Creates new directory with unique name in the dir/docFolder. And copies page data to this folder.
	 * <p>
	 * Page directory will have unique name.
	 * */
	public Page(String docFolder, String shotFileName, String pageFileName, Point[] corners, float angle) {
		init(docFolder);

		if(dirName == null || dirName.length() == 0) {
			Globals.error = ERROR.ERROR_FOLDERS;
		} else {
			Globals.error = ERROR.ERROR_OK;
			String newFileName;

			newFileName = this.docFolder + "/" + dirName + "/";
			// The shot and the page are copied from the given paths, so a duplicate shares no
			// files with its source.
			Utils.copyFile(shotFileName, newFileName + SHOTFNAME);

			newFileName = this.docFolder + "/" + dirName + "/";
			Utils.copyFile(pageFileName, newFileName + PAGEFNAME);

			this.angle = angle;

			if(corners != null) {
				for(int i = 0; i < 4; i++) {
					if(corners[i] != null) {
						// Copies are made so the caller's Points are never aliased by this page.
						clipcorners[i] = new Point( corners[i] );
					}
				}
			} else {
				clipcorners[0] = new Point(0,0);
				clipcorners[1] = new Point(CORNERPRECISION,0);
				clipcorners[2] = new Point(CORNERPRECISION,CORNERPRECISION);
				clipcorners[3] = new Point(0,CORNERPRECISION);
			}
		}		
	}

	/**
	 * Used to create new page as a copy of imported photo.
	 * <p>
	 * Creates page dir with unique name in the dir/docFolder. And copies shotPath to this folder.
	 * If move is true, the source file is deleted.
	 */
	public Page(String docFolder, String shotPath, boolean move) {
		init(docFolder);

		clipcorners[0] = new Point(0,0);
		clipcorners[1] = new Point(CORNERPRECISION,0);
		clipcorners[2] = new Point(CORNERPRECISION,CORNERPRECISION);
		clipcorners[3] = new Point(0,CORNERPRECISION);

		if(dirName == null || dirName.length() == 0) {
			Globals.error = ERROR.ERROR_FOLDERS;
		} else {
			Globals.error = ERROR.ERROR_OK;
			angle = 0.0f;

			String newFileName = this.docFolder + "/" + dirName + "/";
			Utils.copyFile(shotPath, newFileName + SHOTFNAME);
			// EXIF is stripped before page.jpg is copied from the shot, so both files hold the
			// same orientation and getBitmap() does not rotate them again.
			Utils.removeExif(newFileName + SHOTFNAME);
			Utils.copyFile(newFileName + SHOTFNAME, newFileName + PAGEFNAME);

			// The source is deleted only after the copies above have been made.
			if (move) {
				File f = new File(shotPath);
				f.delete();
			}
		}			
	}

	/**
	 * Reads and decodes the shot/page file and rotates it according to its exif orientation.
	 * The result is converted to RGB_565.
	 */
	private Bitmap getBitmap(boolean isShot, boolean scale) {
		Bitmap bm;
		try {
			String filename;
			if (isShot)
				filename = getShotFileName();
			else
				filename = getPageFileName();
			if (!new File(filename).exists())
				return null;
			
			bm = Utils.decodeFile(filename, scale);	// we can run out of memory
			// isGrey only ever goes from false to true here; once a page has been seen as grey it
			// stays grey until setGrey(false).
			if (!isShot && !isGrey)
				isGrey = Utils.isGrey(bm);

			// dealing with rotation issues
			try {
				ExifInterface exif = new ExifInterface(filename);
				float rotation;
				// Bitmaps are decoded without EXIF orientation, so the pixels are turned here to
				// match it. If the EXIF cannot be read or the rotation runs out of memory, the
				// unrotated bitmap is kept.
				switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180.0f;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90.0f;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270.0f;
					break;
				default:
					rotation = 0.0f;
					break;
				}
				if (rotation != 0.0f) {
					Matrix mx = new Matrix();
					mx.postRotate(rotation, 0.0f, 0.0f);
					Bitmap bp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mx, true);
					bm.recycle();
					bm = bp;
				}
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
			}

			if (bm.getConfig() == Bitmap.Config.RGB_565)
				return bm;
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
		
		// paranoid, check config 
		try {
			Bitmap bmCopy;
			bmCopy = bm.copy(Bitmap.Config.RGB_565, true);
			bm.recycle();
			bm = bmCopy;
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
		
		return bm;
	}
	
	
	public static String getPageBitmapFile(Activity act, String doc, String visualDoc, String page) {
		return Globals.docsFolder(act) + "/" + doc + "/" + visualDoc + "/" + page + "/" + PAGEFNAME;
	}

	public static Bitmap getPageIcon(Activity act, String doc, String visualDoc, String page) {
		String docFolder = Globals.docsFolder(act);
		return getPageIcon(docFolder + "/" + doc + "/" + visualDoc + "/" + page + "/");
	}

	/**
	 * The icon is cached on disk as icon.jpg and built from page.jpg only when that file is
	 * missing. savePageBitmap() deletes it whenever the page changes.
	 */
	private static Bitmap getPageIcon(String pageDir) {
		Bitmap bm = null;

		String iconPath = pageDir+ ICONFNAME;
		File f = new File(iconPath);
		if(f.exists()) {
			bm = BitmapFactory.decodeFile(iconPath);
		} else {
			String pagePath = pageDir+ PAGEFNAME;

			int iconW = (int) (Page.iconW*Globals.getDisplayDensity()+0.5f);
			int iconH = (int) (Page.iconH*Globals.getDisplayDensity()+0.5f);

			Bitmap bitmap = null;
			try {
				bitmap = BitmapFactory.decodeFile(pagePath);
			} catch (Throwable e) {
				return null;
			}
			if (bitmap == null)
				return null;
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();        		
			float to_scale;
			// Fits the page inside an iconW x iconH box and keeps the aspect ratio. With density 2
			// the box is 256x256, and a 2000x3000 page gives 512000 < 768000, so it scales by
			// height to 170x256.
			if(w*iconH > h*iconW) {
				to_scale = (float)iconW/w;
			} else {
				to_scale = (float)iconH/h;
			}
			bm = Bitmap.createBitmap((int)(w*to_scale), (int)(h*to_scale), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);

			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			paint.setAntiAlias(true);

			canvas.drawBitmap(bitmap, 
					new Rect(0,0, w, h), 
					new Rect(0, 0 ,(int)(w*to_scale),(int)(h*to_scale)), paint);

			if (bitmap != bm)			// never recycle the icon itself
				bitmap.recycle();

			try {
				FileOutputStream file = new FileOutputStream(f);
				bm.compress(Bitmap.CompressFormat.JPEG, 95, file);
				file.close();
			} catch (Exception e) {
				// If the icon cannot be written, null is returned even though a bitmap was built.
				bm = null;
			}
		}

		return bm;
	} 

	/**
	 * Rotating the image 90 degrees counterclockwise maps (x,y) to (y, CORNERPRECISION - x). The
	 * old corner 1 (top-right) becomes the new corner 0, so corner 0 stays top-left. For example
	 * (2000,1000) becomes (1000,8000).
	 */
	private void rotateCornersCCW() {
		if (clipcorners == null || clipcorners[0] == null) {
			if (clipcorners == null)
				clipcorners = new Point[4];
			clipcorners[0] = new Point(0,0);
			clipcorners[1] = new Point(CORNERPRECISION,0);
			clipcorners[2] = new Point(CORNERPRECISION,CORNERPRECISION);
			clipcorners[3] = new Point(0,CORNERPRECISION);

		} else {
			// The old values are copied first because every new corner is read from another old
			// one.
			Point px[] = new Point[4];
			for (int i=0; i<4; i++)
				px[i] = new Point(clipcorners[i]);
			clipcorners[0].x = px[1].y;
			clipcorners[0].y = CORNERPRECISION - px[1].x; 	
			clipcorners[1].x = px[2].y;
			clipcorners[1].y = CORNERPRECISION - px[2].x; 	
			clipcorners[2].x = px[3].y;
			clipcorners[2].y = CORNERPRECISION - px[3].x; 	
			clipcorners[3].x = px[0].y;
			clipcorners[3].y = CORNERPRECISION - px[0].x; 	
		}			
	}

	/**
	 * Rotating the image 90 degrees clockwise maps (x,y) to (CORNERPRECISION - y, x). The old
	 * corner 3 (bottom-left) becomes the new corner 0.
	 */
	private void rotateCornersCW () {
		if (clipcorners == null || clipcorners[0] == null) {
			if (clipcorners == null)
				clipcorners = new Point[4];
			clipcorners[0] = new Point(0,0);
			clipcorners[1] = new Point(CORNERPRECISION,0);
			clipcorners[2] = new Point(CORNERPRECISION,CORNERPRECISION);
			clipcorners[3] = new Point(0,CORNERPRECISION);

		} else {
			Point px[] = new Point[4];
			for (int i=0; i<4; i++)
				px[i] = new Point(clipcorners[i]);
			clipcorners[0].x = CORNERPRECISION - px[3].y;
			clipcorners[0].y = px[3].x; 	
			clipcorners[1].x = CORNERPRECISION - px[0].y;
			clipcorners[1].y = px[0].x; 	
			clipcorners[2].x = CORNERPRECISION - px[1].y;
			clipcorners[2].y = px[1].x; 	
			clipcorners[3].x = CORNERPRECISION - px[2].y;
			clipcorners[3].y = px[2].x; 	
		}			
	}


	/** Adds a text layer to PDF
	 * @param writer : PDF file
	 * @param rect : [x, y, width, height] of the page image in the PDF
	 */
	public void addTextLayer(PDFWriter writer, int [] rect) {
		File f = new File(getOCRFileName());
		if (!f.exists())
			return;

		FileInputStream fis = null;
		try {
			BitmapFactory.Options optionsPage = new BitmapFactory.Options();
			optionsPage.inJustDecodeBounds = true;	
			BitmapFactory.decodeFile( getPageFileName(), optionsPage);
			int pageBitmapW=optionsPage.outWidth; 
			int pageBitmapH=optionsPage.outHeight;

			fis = new FileInputStream(f);
			FileChannel fc = fis.getChannel();

			ByteBuffer bb = ByteBuffer.allocateDirect(2*4);
			bb.position(0);
			while(bb.remaining() > 0) {
				if (fc.read(bb) == -1) 
					return;
			}

			bb.position(0);
			int numWords = bb.getInt();
			// The header's second field is a float in the file. It is skipped here, so reading it
			// as an int does no harm.
			bb.getInt();		// average confidence
			int word;

			for(word = 0; word < numWords; word++) {
				bb = ByteBuffer.allocateDirect(4*4);
				bb.position(0);
				while(bb.remaining() > 0) {
					if (fc.read(bb) == -1) 
						return;
				}

				int [] wordRect = new int[4];
				bb.position(0);
				for (int c = 0; c<4; c++)
					wordRect[c] = bb.getInt();

				bb = ByteBuffer.allocateDirect(4);
				bb.position(0);
				while(bb.remaining() > 0) {
					if (fc.read(bb) == -1) 
						return;
				}
				bb.position(0);
				int length = bb.getInt();

				bb = ByteBuffer.allocateDirect(length*2);
				bb.position(0);
				while(bb.remaining() > 0) {
					if (fc.read(bb) == -1) 
						return;
				}

				char []utf16 = new char[length];
				bb.position(0);
				int i;
				for(i = 0; i < length; i++) {
					utf16[i] = bb.getChar();
				}
				String sLine = new String(utf16);
				sLine += " ";

				// map the word box from page bitmap to PDF coordinates
				wordRect[0] = wordRect[0]*rect[2]/pageBitmapW + rect[0];
				wordRect[1] = wordRect[1]*rect[3]/pageBitmapH + rect[1];
				wordRect[2] = wordRect[2]*rect[2]/pageBitmapW + rect[0];
				wordRect[3] = wordRect[3]*rect[3]/pageBitmapH + rect[1];

				// PDF y axis goes up
				int newY = 2*rect[1] + rect[3] - wordRect[3] + (wordRect[3] - wordRect[1])/4;
				// The text height is twice the width per character, counting the trailing space. A
				// 90-wide box for "word " gives 90/5*2 = 36, and it is never less than 1.
				int hi = Math.max(1, (wordRect[2] - wordRect[0])/ sLine.length()*2);

				writer.addText(wordRect[0], newY, hi, sLine);
			}

		} catch (Exception e) {
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
	}


	/**
	 * @return : true if has redo information to redo last undo. 
	 */
	public boolean canRedo() {
		File f = new File(getRedoFileName());
		return f.exists();
	}

	/**
	 * @return : true if has undo information to undo last change. 
	 */
	public boolean canUndo() {
		File f = new File(getBUFileName());
		return f.exists();
	}

	/**
	 * bu.jpg and redo.jpg form a single undo/redo level. undo() moves the current page to redo and
	 * restores bu; redo() does the reverse.
	 */
	private String getBUFileName() {
		return docFolder + "/" + dirName + "/" + BUFNAME;
	}
		
	private String getRedoFileName() {
		return docFolder + "/" + dirName + "/" + REDOFNAME;
	}
	
	/**
	 * Creates a folder with a unique name for the page inside dir and sets dirName.
	 */
	private void init(String dir) {
		docFolder = dir;
		String pageFolder = null;

		int i = 0;
		boolean nameOK = false;

		while (nameOK == false) {
			pageFolder = "Page" + Integer.toString(i);
			String fileName = dir + "/" + pageFolder;

			{
				File f = new File(fileName);
				if (!f.exists()) {
					nameOK = true;
				}
			}
			i++;
		}

		if (nameOK) {
			File f = new File(dir + "/" + pageFolder);
			if(f.mkdirs()) {
				// we have folder ready
				dirName =  pageFolder;
			}
		}
	}

	/**
	 * Reads dirName field from the file.
	 * @param fc
	 * @return null if can't read.
	 */
	public static String readName(FileChannel fc) {
		try {
			ByteBuffer bb = ByteBuffer.allocate(4);
			bb.position(0);
			while(bb.remaining() > 0) {
				if (fc.read(bb) == -1)
					return null;
			}

			bb.position(0);
			int nameLen = bb.getInt();

			bb = ByteBuffer.allocate(nameLen*2);
			bb.position(0);
			while(bb.remaining() > 0) {
				if (fc.read(bb) == -1)
					return null;
			}


			char []utf16 = new char[nameLen];
			bb.position(0);
			int i;
			for(i = 0; i < nameLen; i++) {
				utf16[i] = bb.getChar();
			}       	
			String dirName = new String(utf16);
			return dirName;

		} catch (IOException e) {

		}
		return null;
	}

	/**
	 * Returns the internal array, so changes by the caller change this page.
	 */
	public Point[] getCorners() {
		return clipcorners;
	}
	public int getCurNumWords() {
		return ocrProgress[0];
	}
	public boolean getDelayedAutoCrop() {
		return (delayedAutoCrop == 1);
	}
	public int getDelayedPreset() {
		return delayedPreset;
	}
	public boolean getDelayedProcessing() {
		return (delayedProcessing == 1);
	}
	public String getDirName() {
		return dirName;
	}

	public String getHOCRFileName() {
		return docFolder + "/" + dirName + "/" + HOCRFNAME;
	}
	public String getOCRFileName() {
		return docFolder + "/" + dirName + "/" + OCRFNAME;
	}
	public String getOCRText() {
		String ret = "";
		
		String file = getTextFileName();
		if (!new File(file).exists())
			return ret;
		ret = Utils.readStringFromFile(file);
		
		return ret;			
	}
	
	
	public synchronized Bitmap getPageBitmap(boolean scale) {
		return getBitmap(false, scale);
	}
	public String getPageFileName() {
		return docFolder + "/" + dirName + "/" + PAGEFNAME;
	}

	public Bitmap getPageIcon() {
		return getPageIcon(docFolder + "/" + dirName + "/");
	}
	public Bitmap getShotBitmap(boolean scale) {
		return getBitmap(true, false);
	}

	public String getShotFileName() {
		return docFolder + "/" + dirName + "/" + SHOTFNAME;
	}

	public Signature getSignature() {
		return signature;		
	}
	
	/**
	 * 
	 * @return page size on sdcard
	 */
	public long getSize() {
		String pageFileName = docFolder + "/" + dirName + "/" + PAGEFNAME;
		File f = new File(pageFileName);
		if (!f.exists())
			return 0;
		else
			return f.length();
	}
	
	String getSizeString() {
		long size = getSize();
		String s;
		// The threshold is 1 MiB (1048576 bytes). Adding 0.009 rounds up before %.2f, so 1572864
		// bytes prints "1.51MB".
		if ((float)size/1024.0f/1024.0f >= 1.0f) 
			s = String.format("%.2fMB", (float)size/1024.0f/1024.0f+0.009);
		else
			s = String.format("%.2fKB", (float)size/1024.0f+0.009);
		return s;
	}
	
	public String getTextFileName() {
		return docFolder + "/" + dirName + "/" + TEXTFNAME;
	}

	public void initSignature(Context c) {
		signature = new Signature(c, this);		
	}
	
	/**
	 * @return true, if corners are reseted
	 */
	public boolean isCornersReseted() {
		boolean ret = true;
		// Besides testing, this fills in full-page corners when they are missing, so later code
		// can rely on four non-null corners.
		if (clipcorners == null || clipcorners[0] == null) {
			if (clipcorners == null)
				clipcorners = new Point[4];
			clipcorners[0] = new Point(0,0);
			clipcorners[1] = new Point(CORNERPRECISION,0);
			clipcorners[2] = new Point(CORNERPRECISION,CORNERPRECISION);
			clipcorners[3] = new Point(0,CORNERPRECISION);
		} else {
			if (clipcorners[0].x != 0 || clipcorners[0].y != 0 ||
				clipcorners[1].x != CORNERPRECISION || clipcorners[1].y != 0 ||
				clipcorners[2].x != CORNERPRECISION || clipcorners[2].y != CORNERPRECISION ||
				clipcorners[3].x != 0 || clipcorners[3].y != CORNERPRECISION)
			{
				ret = false;
			}
		}			
		return ret;
	}

	
	public boolean isGrey() {
		return isGrey;
	}
	
	public void needProcessing(int addFilters, boolean autoCrop) {
		delayedProcessing = 1;
		delayedPreset = addFilters;
		if (autoCrop)
			delayedAutoCrop = 1;
		else
			delayedAutoCrop = 0;
	}

	public void newSignature(Context c) {
		if (signature != null)
			signature.newSignature(c, this);
	
	}
	
	/**
	 * Runs OCR on current page picture. Writes the text, the hOCR and the word boxes to the page folder.
	 * <p>
	 * Result is [number of recognized words, average confidence]. 
	 * 
	 * @param act
	 * @return {0,0} on error or cancel. 
	 */
	public int[] ocr(Activity act) {
		String dataPath = Ocr.getDataPath(act);
		if (dataPath == null)
			return new int[] {0,0} ;
		
		String language = Prefs.getOcrLanguage(act);
		int word = 0;
		ocrProgress[0] = 0;
		
		// A cancel flag set before the call stops OCR before the engine is even created.
		if (ocrProgress[1] != 0)
			return new int[] {0,0} ;
		// get page
		TessBaseAPI baseApi = new TessBaseAPI();
		baseApi.init(dataPath, language);
		Bitmap bm = getPageBitmap(false);
		if (bm == null) {
			baseApi.end();
			return new int[] {0,0} ;
		}
		
		// getPageBitmap() returns RGB_565, so an ARGB_8888 copy is made before setImage. If the
		// copy fails, the RGB_565 bitmap is passed as it is.
		if (bm.getConfig() != Bitmap.Config.ARGB_8888) {
			Bitmap bmCopy;
			try {
				bmCopy = bm.copy(Bitmap.Config.ARGB_8888, true);
				bm.recycle();
				bm = bmCopy;
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
			}
		}
		
		baseApi.setImage(bm);

		// The engine gets ocrProgress itself: it updates the word count in [0] while it runs and
		// reads the cancel flag in [1].
		baseApi.recognize(ocrProgress);
		if (ocrProgress[1] != 0) {
			baseApi.end();
			return new int[] {0,0} ;
		}

		String text = baseApi.getUTF8Text();
		if (text.length() == 0) {
			baseApi.end();
			return new int[] {0,0} ;
		}
		Utils.writeStringToFile(text, getTextFileName());
		text = baseApi.getHOCRText(0);
		Utils.writeStringToFile(text, getHOCRFileName());
		
		ResultIterator iter = null;
		iter = baseApi.getResultIterator(); 

		if (iter == null) {
			baseApi.end();
			return new int[] {0,0} ;
		}
		
		iter.begin();
		float accumConf = 0.0f;
		
		int PageIteratorLevel = 3;		// RIL_WORD
		FileOutputStream fOut = null;
		FileChannel fCh = null;	

		File f = new File(getOCRFileName());
		try {
			fOut = new FileOutputStream(f);
			fCh = fOut.getChannel();
			// The 8-byte header is reserved now and written after the loop, because the word count
			// and the average are known only at the end.
			fCh.position(2*4);		// 4 bytes - number of words, 4 bytes - average confidence
		} catch (Exception e) {};

		/* OCR file structure
		 * Header: [4 bytes - number of words] [4 bytes - average confidence, float]
		 * Each record: [4 - x1] [4 - y1] [4 - x2] [4 - y2] [4 - length] [2*length bytes - utf16 word]
		 */
		do {
			String wordS = iter.getUTF8Text(PageIteratorLevel);
			int[] bbox = iter.getBoundingBox(PageIteratorLevel);
			accumConf += iter.confidence(PageIteratorLevel);
			
			int len = wordS.length();
			// Empty words are neither written nor counted, so the header count matches the number
			// of records.
			if (fCh != null && len > 0) {
				word++;
                ByteBuffer bb = ByteBuffer.allocateDirect(4*4+4+len*2);
                for (int k=0; k<4; k++) 		// x1, y1, x2, y2
                	bb.putInt(bbox[k]);
                bb.putInt(len);  				// len
                
                char []utf16 = new char[len];
            	wordS.getChars(0, len, utf16, 0);
            	for(int i = 0; i < len; i++) {
            		bb.putChar(utf16[i]);
            	}
            	
            	bb.position(0);
            	try {
            		fCh.write(bb);
            	} catch (IOException e) {
            	}
			}
		} while (iter.next(PageIteratorLevel));

		accumConf /= (float)word;
		
		if (fCh != null) {	// write words num and average confidence. close file
			try {
				fCh.position(0);
				ByteBuffer bb = ByteBuffer.allocateDirect(8);
				bb.putInt(word);
				bb.putFloat(accumConf);
				bb.position(0);
				fCh.write(bb);
				fCh.force(false);
				fCh.close();
				fOut.flush();
				fOut.close();
			} catch (IOException e) {}
		}
		
		if (word != 0) {
			baseApi.end();
			ocrProgress[0] = word;
			return new int[] {word, (int)accumConf};
		}
		
		baseApi.end();
		return new int[] {0,0} ;
	}
			
	/**
	 * Recovers page from internal storage. 
	 * <p>Only one redo is possible. Page must be in edit state in the parent activity.
	 */
	public void redo() {
		// Before redo, the current page is saved as bu, so undo() can go back again.
		if (canRedo()) {
			Utils.copyFile(getPageFileName(), getBUFileName());
			Utils.copyFile(getRedoFileName(), getPageFileName());
			File f = new File(getRedoFileName());
			f.delete();
		}
	}

	/**
	 * Reset corners to full page.
	 */
	public void resetCorners() {
		if (clipcorners == null || clipcorners[0] == null) {
			if (clipcorners == null)
			clipcorners = new Point[4];
			clipcorners[0] = new Point(0,0);
			clipcorners[1] = new Point(CORNERPRECISION,0);
			clipcorners[2] = new Point(CORNERPRECISION,CORNERPRECISION);
			clipcorners[3] = new Point(0,CORNERPRECISION);
		} else {
			clipcorners[0].x = 0;
			clipcorners[0].y = 0; 	
			clipcorners[1].x = CORNERPRECISION;
			clipcorners[1].y = 0;
			clipcorners[2].x = CORNERPRECISION;
			clipcorners[2].y = CORNERPRECISION;
			clipcorners[3].x = 0;
			clipcorners[3].y = CORNERPRECISION;
		}			
	}

	/**
	 * Rotates corners alone.
	 * 
	 * @param dir = 90 - clockwise, 
	 * dir = -90 - counterclockwise
	 */
	public void rotateCorners(int dir) {
		// Values other than 90 and -90 are ignored.
		if (dir == 90)
			rotateCornersCW();
		if (dir == -90)
			rotateCornersCCW();
	}

	/**
	 * Rotates the shot picture, saves it and then rotates corners.
	 * 
	 * @param rotate = 90 - clockwise, 
	 * rotate = -90 - counterclockwise
	 */
	public void rotateShot(int rotate)
	{
		// The shot is decoded with its EXIF rotation applied and rewritten without EXIF. The
		// corners are then turned the same way so the crop stays on the same content.
		Bitmap bm = getBitmap(true, false);	// don't scale
		if (bm != null) {
			Matrix mx = new Matrix(); 
			mx.postRotate(rotate);
			Bitmap bp  = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mx, true);
				
			try {
				FileOutputStream out = new FileOutputStream(getShotFileName());
				bp.compress(Bitmap.CompressFormat.JPEG, 85, out);
				out.close();

				// Corners are rotated only after the file is written. They follow only 90 and -90.
				if (rotate == 90)
					rotateCornersCW();
				if (rotate == -90)
					rotateCornersCCW();

			} catch (Throwable e) {
				
			}
		}
	}


	/**
	 * Delete page folder.
	 */
	public void removeContent() {
		Utils.deleteFolder( docFolder + "/" + dirName); 
		Clipboard.deletePage(this);
	}


	/**
	 * Saves current page parameters into file.
	 * @return true: operation ok. false: fail.
	 */
	public boolean save() {
		boolean ret = false;
		if(dirName == null || dirName.length() == 0) {
			Globals.error = ERROR.ERROR_FOLDERS;
		} else {
			Globals.error = ERROR.ERROR_OK;

			File f = new File(this.docFolder + "/" + dirName + "/page.dat");

			try {
				FileOutputStream fos = new FileOutputStream(f);
				FileChannel fc = fos.getChannel();

				// 48 bytes in the same order the loading constructor reads. The angle is truncated
				// to an int, so 12.7 is stored as 12.
				ByteBuffer bb = ByteBuffer.allocateDirect((4*8+4*4));
				for (int i=0; i<4; i++) {
					bb.putInt(clipcorners[i].x);
					bb.putInt(clipcorners[i].y);
				}
				bb.putInt((int)angle);
				bb.putInt(delayedProcessing);
				bb.putInt(delayedPreset);
				bb.putInt(delayedAutoCrop);
				bb.position(0);
				fc.write(bb);
				fc.close();
				fos.flush();
				fos.close();

				ret = true;
			} catch (Exception e) {
			}
		}
		return ret;
	}


	/**
	 * Puts photo to page and saves page. Makes icon if needed.
	 * <p>
	 * It writes new page.jpg from bitmap and deletes old icon.jpg.
	 * 
	 * @param bitmap : photo with required dimensions.
	 * @param quality : to save.
	 * @param createIcon : write icon to the page folder.
	 * @param watermark : put a watermark on the bitmap.
	 */
	public synchronized void savePageBitmap(Bitmap bitmap, int quality, boolean createIcon, boolean watermark) { 
		try {
			if (watermark)
				new Watermark(bitmap);
		
			Bitmap greyScalePage;
			// A page marked grey is always written in greyscale, so edits do not bring color back.
			if (isGrey) {
				greyScalePage = Utils.convertToGrey(bitmap);
			} else {
				greyScalePage = bitmap;
			}
			
			if (greyScalePage != null) {
				FileOutputStream streamPage = new FileOutputStream( getPageFileName());
				if (!greyScalePage.compress(Bitmap.CompressFormat.JPEG, quality, streamPage)) {
					streamPage.close();
					if (greyScalePage != bitmap)
						greyScalePage.recycle();
				} else {
					streamPage.close();

					// delete old icon
					File file = new File(docFolder + "/" + dirName + "/" + ICONFNAME);
					file.delete();

					file = new File(docFolder + "/" + dirName + "/" + ICONFNAME);
					if (file.exists())
						file.delete();

					// page.dat is written only after page.jpg has been compressed, so the stored
					// parameters describe the file on disk.
					save();	// write new page.dat

					// Without createIcon, getPageIcon() rebuilds the icon later from page.jpg.
					if (createIcon) {
						file = new File(docFolder + "/" + dirName + "/" + ICONFNAME);
						int w = greyScalePage.getWidth();
						int h = greyScalePage.getHeight();        		
						float to_scale;
						int iconW = (int) (Page.iconW*Globals.getDisplayDensity()+0.5f);
						int iconH = (int) (Page.iconH*Globals.getDisplayDensity()+0.5f); 
						if(w*iconH > h*iconW) {
							to_scale = (float)iconW/w;
						} else {
							to_scale = (float)iconH/h;
						}
						Bitmap icon = Bitmap.createBitmap((int)(w*to_scale), 
								(int)(h*to_scale), Bitmap.Config.ARGB_8888);

						Canvas canvas = new Canvas(icon);
						Paint paint = new Paint();
						paint.setFilterBitmap(true);
						paint.setAntiAlias(true);

						// Draw page from the source page
						canvas.drawBitmap(greyScalePage, 
								new Rect(0, 0, w, h), 
								new Rect(0, 0, (int)(w*to_scale), (int)(h*to_scale)), 
								paint);

						FileOutputStream streamIcon = new FileOutputStream(file);
						icon.compress(Bitmap.CompressFormat.JPEG, 85, streamIcon);

						if (icon != greyScalePage)
							icon.recycle();
						streamIcon.close();

					} // icon

					if (greyScalePage != bitmap)
						greyScalePage.recycle();

				} // save page
			} // not NULL page

		} catch (Exception e) {
		}
	}


	/**
	 * Puts photo to page and saves it. 
	 * <p>
	 * It overwrites old shot.jpg.
	 * 
	 * @param bitmap
	 * @param quality
	 */
	public synchronized void saveShotBitmap(Bitmap bitmap, int quality) { 
		try {
			FileOutputStream streamFile = new FileOutputStream( getShotFileName() );
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, streamFile);
			streamFile.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sends page. Works with external programs. Function doesn't wait for result of 'send'. 
	 * dfName is attachment name.
	 */
	public void send(Activity act, final String dfName) {
		String tmpFile = Utils.tmpImageFile(act, Utils.normalizeFName(dfName));
		Utils.copyFile(getPageFileName(), tmpFile);
		new SendPicture(tmpFile,"image/jpeg", act, act.getString(R.string.page_send), dfName);
	}

	/**
	 * Copies the four corners, scaled by CORNERPRECISION.
	 * 
	 * @param p  
	 */
	public void setCorners(Point [] p) {
	    for (int i = 0; i < 4; i++) {
			// Copies so the caller's Points are not aliased. p must hold four non-null points in
			// CORNERPRECISION units.
			clipcorners[i] = new Point(p[i]);
	    }
	}
	
	void setDelayedProcessing(boolean v) {		
		delayedProcessing = v ? 1 : 0;
	}

	public void setGrey(boolean isGrey_) {
		isGrey = isGrey_;
	}

	/**
	 * Copies new photo to the current page as shot and page. 
	 * <p>
	 * Resets corners and angle. 
	 * */
	public void setNewShot(String shotFileName) {
		if(dirName == null || dirName.length() == 0) {
			Globals.error = ERROR.ERROR_FOLDERS;
		} else {
			Globals.error = ERROR.ERROR_OK;
			String newFileName;

			newFileName = docFolder + "/" + dirName + "/";
			Utils.copyFile(shotFileName, newFileName + SHOTFNAME);
			Utils.copyFile(shotFileName, newFileName + PAGEFNAME);

			clipcorners[0] = new Point(0,0);
			clipcorners[1] = new Point(CORNERPRECISION,0);
			clipcorners[2] = new Point(CORNERPRECISION,CORNERPRECISION);
			clipcorners[3] = new Point(0,CORNERPRECISION);

			angle = 0.0f;
		}		
	}

	public void setOcrCancel(int cancel) {
		ocrProgress[1] = cancel;
	}
	
	/**
	 * Recovers page from internal storage. 
	 * <p>Only one undo is possible. Page must be in edit state in the parent activity.
	 */
	public void undo() {
		if (canUndo()) {
			// The current page goes to redo before bu overwrites it. Swapping these two lines
			// would lose the current page.
			Utils.copyFile(getPageFileName(), getRedoFileName());
			Utils.copyFile(getBUFileName(), getPageFileName());
			File f = new File(getBUFileName());
			f.delete();
		}
	}

	/**
	 * Call before an edit: this clears any old undo/redo and snapshots the current page as the
	 * single undo step.
	 */
	public void updateBU() {
		deleteUndoRedo();
		Utils.copyFile(getPageFileName(), getBUFileName());
	}

	public void deleteUndoRedo() {
		File f = new File(getBUFileName());
		f.delete();
		File g = new File(getRedoFileName());
		g.delete();	
	}

	public void deleteOcrFiles() {
		File f = new File(getTextFileName());
		f.delete();
		f = new File(getHOCRFileName());
		f.delete();
		f = new File(getOCRFileName());
		f.delete();			
	}

	/**
	 * Draws the signature onto the page picture and saves it.
	 */
	public void applySignature(Context context) {
		if (signature != null) {
			try {
				Bitmap bitmap = getPageBitmap(false);

				Bitmap signatureBitmap = signature.getBitmap();

				Canvas c = new Canvas(bitmap);
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

				c.drawBitmap(signatureBitmap, 
						new Rect(0,0, signatureBitmap.getWidth(), signatureBitmap.getHeight()),
						signature.rect,
						p);

				File imageFile = new File(getPageFileName());
				OutputStream os = null;
					os = new FileOutputStream(imageFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, Prefs.getQuality(context), os);
				os.flush();
				os.close();

				// The signature is cleared only after the page has been written. On any failure it
				// is kept.
				signature = null;
			} catch (Throwable t) {
			}
		}
	}

	public void freeSignature() {
		signature = null;
	}
	
	/** 
	 * Writes dirName to the file: [4 bytes - length] [2*length bytes - utf16 name].
	 * @param f
	 * @throws IOException
	 */
	public void writeName (FileChannel f) throws IOException {
		ByteBuffer bb = ByteBuffer.allocateDirect(4+dirName.length()*2);
		int nameLen = dirName.length();
		bb.putInt(nameLen);
		char []utf16 = new char[nameLen];
		dirName.getChars(0, nameLen, utf16, 0);
		for(int i = 0; i < nameLen; i++) {
			bb.putChar(utf16[i]);
		}
		bb.position(0);
		f.write(bb);
	}
}
