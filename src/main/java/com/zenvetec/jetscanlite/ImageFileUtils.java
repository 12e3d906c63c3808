/*
 * Lets the user pick one or more images from the system picker and turns them into document pages.
 * getImage starts the chooser with GETIMAGE_CODE, and the matching ProcessResult overload, called
 * from onActivityResult, checks that code and RESULT_OK. It then sends a ClipData batch through
 * process to MultipleLoadDlg, or passes a single Uri to loadUri. loadUri uses a local file behind
 * the Uri directly, or first copies the content to a temporary file with writeTmpFile. Depending
 * on newDoc, it then starts a new Document or appends a page to the current one.
 */
package com.zenvetec.jetscanlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ImageFileUtils {

	/**
	 * Implemented by the activity or fragment that starts the pick; for a single image
	 * ProcessResult calls onPictureTaken, and for a batch this object is handed to
	 * MultipleLoadDlg.
	 */
	public interface Callbacks {
		void onPictureTaken();
		void onMultiplePicturesTaken();
	}

	@SuppressLint("NewApi")
	static boolean ProcessResult(Activity activity, int requestCode, int resultCode, Intent data, boolean newDoc, String fileName) { 
		// Any other request code, or a cancelled result, returns false so the caller can route the
		// result elsewhere; true means the result was consumed.
		if (!(requestCode == Globals.GETIMAGE_CODE && resultCode == Activity.RESULT_OK))
			return false;

		// getClipData exists only from API 18. When the picker filled it, the whole batch goes to
		// process and onPictureTaken is not called here.
		if (Build.VERSION.SDK_INT >= 18) {
			ClipData clipData = data.getClipData();
			if (clipData != null)
			{
				return process(activity, clipData, newDoc, fileName);
			}
		}        
		Uri uri = data.getData();
		loadUri(uri, activity, newDoc, fileName);

		// This fires even when loadUri added nothing, because loadUri swallows its failures.
		if ((activity instanceof Callbacks)) {
			((Callbacks) activity).onPictureTaken();
		}
		return true;		
	}

	@SuppressLint("NewApi")
	static boolean ProcessResult(Fragment fragment, int requestCode, int resultCode, Intent data,  boolean newDoc, String fileName) { 
		// Same steps as the Activity overload, but the page is loaded with the fragment's host
		// activity, and the fragment itself is checked for Callbacks.
		if (!(requestCode == Globals.GETIMAGE_CODE && resultCode == Activity.RESULT_OK))
			return false;

		if (Build.VERSION.SDK_INT >= 18) {
			ClipData clipData = data.getClipData();
			if (clipData != null)
			{
				return process(fragment, clipData, newDoc, fileName);
			}
		}        
		Uri uri = data.getData();
		loadUri(uri, fragment.getActivity(), newDoc, fileName);

		if ((fragment instanceof Callbacks)) {
			((Callbacks) fragment).onPictureTaken();
		}
		return true;		
	}

	/**
	 * The chooser's result comes back to this activity's onActivityResult with GETIMAGE_CODE,
	 * where the Activity overload of ProcessResult handles it.
	 */
	static void getImage(Activity activity)
	{
		Intent getIntent = new Intent();
		getIntent.setType("image/*");
		getIntent.setAction(Intent.ACTION_GET_CONTENT);
		// Extra: Allow selecting multiple images
		// (honored on Android 4.3+)
		getIntent.putExtra(
				Intent.EXTRA_ALLOW_MULTIPLE,
				true);

		activity.startActivityForResult(
				Intent.createChooser(getIntent, activity.getString(R.string.select_picture)),
				Globals.GETIMAGE_CODE);
	}

	/**
	 * Here the result goes to the fragment's onActivityResult, so the fragment overload of
	 * ProcessResult must be used there.
	 */
	static void getImage(Fragment fragment)
	{
		Intent getIntent = new Intent();
		getIntent.setType("image/*");
		getIntent.setAction(Intent.ACTION_GET_CONTENT);
		// Extra: Allow selecting multiple images
		// (honored on Android 4.3+)
		getIntent.putExtra(
				Intent.EXTRA_ALLOW_MULTIPLE,
				true);

		fragment.startActivityForResult(
				Intent.createChooser(getIntent, fragment.getActivity().getString(R.string.select_picture)),
				Globals.GETIMAGE_CODE);
	}


	/**
	 * Queries the MediaColumns.DATA column for the Uri and returns the first row's value. Returns
	 * null when the query yields no cursor or no rows.
	 */
	public static String getPath(Activity activity, Uri uri) {
		String[] projection = { MediaColumns.DATA };
		Cursor cursor = activity.getContentResolver().query(uri, projection, null,
				null, null);
		if (cursor != null) {
			String path = null;
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaColumns.DATA));
			}
			cursor.close();		
			return path;
		}
		return null;
	}

	/**
	 * The second argument to newDoc and addPage is false when an existing local file is used and
	 * true when a temporary copy was made.
	 */
	public static void loadUri(Uri uri, Activity activity, boolean newDoc, String fileName)
	{
		String path = uri.getPath(); 

		// some phones return path as String (like /sdcard/datada/ and some return URI ...)
		if (path == null)
		{
			path  =  getPath(activity, uri);
		}

		// If the path does not name an existing file, the content is read through the resolver and
		// copied instead.
		if (path != null && (new File(path)).exists())
		{
			if (newDoc)
				Document.newDoc(activity, path, false, fileName);
			else
				Document.getDoc().addPage(path, false);			
			return;
		}

		// no local file behind the uri:
		// copy its content to the tmp folder
		ContentResolver cr = activity.getContentResolver();
		InputStream is;
		try {
			is = cr.openInputStream(uri);
			// writeTmpFile returns null on failure, and then no page is added. Any exception in
			// this block is swallowed, so an unreadable Uri adds nothing and reports nothing.
			String vpath = writeTmpFile(activity, is); 
			is.close();
			if (vpath != null && (new File(vpath)).exists())
			{
				if (newDoc)
					Document.newDoc(activity, vpath, true, fileName);
				else
					Document.getDoc().addPage(vpath, true);			
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The loading itself is done by MultipleLoadDlg; this always returns true.
	 */
	public static boolean loadUris(Activity activity, ArrayList<Uri> uri, boolean newDoc, String fileName)
	{
		new MultipleLoadDlg(activity, activity instanceof Callbacks ? (Callbacks)activity : null, uri,newDoc, fileName);
		return true;
	}


	@SuppressLint("NewApi")
	private static boolean process(Activity activity, ClipData clipData, boolean newDoc, String fileName )
	{
		int length = clipData.getItemCount();

		ArrayList<Uri> uri = new ArrayList<Uri>();
		// Uris are collected in ClipData order, which is the order handed to MultipleLoadDlg.
		for (int idx = 0; idx < length; idx++)
		{
			uri.add(clipData.getItemAt(idx).getUri());
		}

		new MultipleLoadDlg(activity, activity instanceof Callbacks ? (Callbacks)activity : null, uri,newDoc, fileName); 
		return true;
	}

	@SuppressLint("NewApi")
	private static boolean process(Fragment fragment, ClipData clipData, boolean newDoc, String fileName )
	{
		int length = clipData.getItemCount();

		ArrayList<Uri> uri = new ArrayList<Uri>();
		for (int idx = 0; idx < length; idx++)
		{
			uri.add(clipData.getItemAt(idx).getUri());
		}

		new MultipleLoadDlg(fragment.getActivity(), fragment instanceof Callbacks ? (Callbacks)fragment : null, uri,newDoc, fileName); 
		return true;
	}



	/**
	 * Copies the stream in 16384-byte chunks into the file named by Utils.tmpImageFile and returns
	 * its path, or null if anything throws. The input stream is left open for the caller to close.
	 */
	private static String writeTmpFile(Activity activity,InputStream is)
	{
		String path;
		try {        	
			path = Utils.tmpImageFile(activity, "image");
			File file = new File(path);

			OutputStream os = new FileOutputStream(file);
			byte[] data = new byte[16384];
			while (true)
			{
				int n = is.read(data,0,data.length);
				// read gives -1 only at the end of the stream; a read of 0 bytes just loops again.
				if (n == -1) break;
				os.write(data,0,n);
			}
			os.close();
		} catch (Exception e) {
			return null;
		}
		return path;
	}


}
