/*
 * Static helpers over a directory tree rooted at Globals.docsFolder(context), where each
 * subdirectory of the root is a folder and each subdirectory of a folder is a document. A folder's
 * display name is kept in its folder.dat file and its optional icon in icon.png. User ordering is
 * kept as a serialized ArrayList of names in sort.dat. sortProjects ties these together: it loads
 * that list, sorts the given names against it, then writes the result back, so the next call
 * starts from the current order.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Folder {

	/**
	 * Only subdirectories count, so a folder holding nothing but folder.dat or icon.png is still
	 * empty; a null list from a missing or unreadable path also yields true.
	 */
	public static boolean isFolderEmpty(final Context context, final String folderPath) {

		final String absFolderPath = Globals.docsFolder(context) + "/" + folderPath;

		FilenameFilter docFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String path = absFolderPath + "/" + name;
				File file = new File(path);
				boolean iRet = file.isDirectory();
				return iRet;
			}
		};

		File file = new File( absFolderPath );
		String[] folders = file.list(docFilter);

		if ((folders == null) || (folders.length == 0))
			return true;
		return false;
	}

	/**
	 * Falls back to the relative path itself when folder.dat reads as an empty string; otherwise
	 * the file is read a second time for the returned name.
	 */
	static String getFolderName(final Context context, String folderPath) {
		String folderName = folderPath;
		String absFolderPath = Globals.docsFolder(context) + "/" + folderPath + "/folder.dat";
		if (Utils.readStringFromFile(absFolderPath).length() == 0) {
			folderName = folderPath;
		}
		else {
			folderName = Utils.readStringFromFile(absFolderPath);
		}
		return folderName;
	}

	/**
	 * Unlike most methods here, both arguments are absolute paths. Folders match only when both
	 * exist and their folder.dat contents are identical, compared case-sensitively.
	 */
	public static boolean equalFolders(String srcFolderPath, String tgtFolderPath) {
		File srcFolderFile = new File (srcFolderPath);
		File tgtFolderFile = new File (tgtFolderPath);
		if (srcFolderFile.exists() && tgtFolderFile.exists()) {
			String srcFolderName = Utils.readStringFromFile (srcFolderPath + "/" + "folder.dat");
			String tgtFolderName = Utils.readStringFromFile (tgtFolderPath + "/" + "folder.dat");
			if (srcFolderName.compareTo(tgtFolderName) == 0)
				return true;
		}
		return false;
	}

	/**
	 * Probes "Custom folder 1", "Custom folder 2" and so on, returning the first path with no
	 * directory; if 1 and 2 exist, it returns "Custom folder 3". Nothing is created here.
	 */
	public static String newFolderName(final Context context) {
		String folderPath = "";
		int i = 1;

		while (true) {
			folderPath = "Custom folder " + Integer.toString(i);
			String absFolderPath = Globals.docsFolder(context) + "/" + folderPath;
			File folderFile = new File(absFolderPath);

			if (folderFile.exists() == false)
				break;
			i++;
		}

		return folderPath;
	}

	public static void createFolder(final Context context, final String folderPath, String folderName) {
		final String absFolderPath = Globals.docsFolder(context) + "/" + folderPath;

		File folderFile = new File(absFolderPath);
		// mkdirs returns false when the directory already exists or cannot be made, so in either
		// case folder.dat is left untouched.
		boolean mkdirs = folderFile.mkdirs();
		if (mkdirs == true) {
			setFolderName(context, folderPath, folderName);
		}
	}

	static void setFolderName(final Context context, String folderPath, String folderName) {
		final String folderNameFilePath = Globals.docsFolder(context) + "/" + folderPath + "/" + "folder.dat";
		Utils.writeStringToFile(folderName, folderNameFilePath);
	}

	/**
	 * Returns the subdirectory names in File.list order, or an empty list when the folder cannot
	 * be listed.
	 */
	static ArrayList<String> docs(final Context context, final String folderPath) {

		FilenameFilter docFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String path = Globals.docsFolder(context) + "/" + folderPath + "/" + name;
				File file = new File(path);
				boolean iRet = file.isDirectory();
				return iRet;
			}
		};

		File file = new File( Globals.docsFolder(context) + "/" + folderPath );
		String[] docs = file.list(docFilter);

		ArrayList<String> result = new ArrayList<String>();
		if (docs != null) {
			for (String docSt : docs)
				result.add(docSt);
		}

		return result;
	}

	static ArrayList<String> allFolders(final Context context) {
		FilenameFilter docFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String path = Globals.docsFolder(context) + "/" + name;
				File file = new File(path);
				boolean iRet = file.isDirectory();
				return iRet;
			}
		};

		File file = new File( Globals.docsFolder(context));
		String[] folders = file.list(docFilter);

		ArrayList<String> result = new ArrayList<String>();
		if (folders != null) {
			for (String docSt : folders)
				result.add(docSt);
		}

		return result;
	}

	/**
	 * Prefixes each document with its folder, so folder "Work" holding "a" and "b" yields "Work/a"
	 * and "Work/b".
	 */
	static ArrayList<String> allDocs(final Context context) {
		ArrayList<String> folders = allFolders(context);
		int foldersNum = folders.size();

		// get list of all docs
		ArrayList<String> docsFull = new ArrayList<String>();
		for (int i=0;i<foldersNum;i++) {
			ArrayList<String> docs = docs(context, folders.get(i));

			for(int j=0;j<docs.size();j++) {
				docsFull.add(folders.get(i) + "/" + docs.get(j));
			}
		}

		return docsFull;
	}

	public static void delete(final Context context, final String folderPath) {
		String absFolderPath = Globals.docsFolder(context) + "/" + folderPath;
		Utils.deleteFolder(absFolderPath);
	}

	/**
	 * pos indexes File.list order directly and must lie within the listed folders; null is
	 * returned only when the root cannot be listed.
	 */
	public static String folderFromPosition(final Context context, int pos) {
		FilenameFilter folderFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String path = Globals.docsFolder(context) + "/" + name;
				File file = new File(path);
				boolean iRet = file.isDirectory();
				return iRet;
			}
		};

		File file = new File( Globals.docsFolder(context) );
		String[] folders = file.list(folderFilter);
		if (folders == null) {
			return null;
		}

		//get folder name
		return folders[pos];
	}

	/**
	 * Expects an absolute folder path. Returns null when icon.png is absent or BitmapFactory
	 * cannot decode it.
	 */
	static Bitmap getFolderIcon(final Context context, String folderPath) {
		final String absIconPath = folderPath + "/icon.png";
		Bitmap bitmap = null;
		File iconFile = new File(absIconPath);
		if (iconFile.exists()) {
			bitmap = BitmapFactory.decodeFile(absIconPath);
		}
		return bitmap;
	}
	
	static Bitmap getAllFolderIcon(final Context context) {
		final String absIconPath = Globals.docsFolder(context);
		return Folder.getFolderIcon(context, absIconPath);
	}

	public static void saveSortOrder(Context context, String folder,
			ArrayList<String> sortList) {
		// A null or empty folder means the root, so the root's sort.dat orders the top-level
		// folder list.
		String foldernameSt = (folder==null)?"":folder;
		if (foldernameSt.length()==0)
			foldernameSt = Globals.docsFolder(context) + "/";
		else
			foldernameSt = Globals.docsFolder(context) + "/" + foldernameSt + "/";
		File sortFile = new File (foldernameSt + "sort.dat");

		// Any exception is swallowed, so callers get no signal that the order was not saved.
		try {
			ObjectOutputStream output = new ObjectOutputStream( new FileOutputStream( sortFile ) );
			try{
			  output.writeObject(sortList);
			}
			finally {
			  output.close();
			}
		}  
		catch(Exception ex){
		}
	}

	@SuppressWarnings("unchecked")
	static private ArrayList<String> loadSortOrder(Context context, String folder) {
		String foldernameSt = (folder==null)?"":folder;
		if (foldernameSt.length()==0)
			foldernameSt = Globals.docsFolder(context) + "/";
		else
			foldernameSt = Globals.docsFolder(context) + "/" + foldernameSt + "/";
		File sortFile = new File (foldernameSt + "sort.dat");
		ArrayList<String> sortList = null;

		// Returns null both for a missing file and for any read or cast failure; sortProjects
		// treats null as no saved order.
		if (sortFile.exists() == false)
			return sortList;

		try {
			ObjectInputStream input = new ObjectInputStream ( new FileInputStream( sortFile ) );
			try{
				sortList = (ArrayList<String>)input.readObject();
			}
			finally {
				input.close();
			}
		}  
		catch(Exception ex){
			return null;
		}

		return sortList;
	}

	public static void sortProjects(final Activity activity,
			final String folder, ArrayList<String> dirList) {
		final ArrayList<String> sortList = loadSortOrder (activity, folder);

		// Names that are both in the saved list keep their saved relative order, and a name absent
		// from it sorts before a saved one. If saved [B, A] and dirList [A, B, C], the result is
		// C, B, A.
		Collections.sort(dirList, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				int iRet = -1;
				// check saved sort order first
				int lhsSortIndex = -1;
				int rhsSortIndex = -1;
				if (sortList != null) {
					lhsSortIndex = sortList.indexOf(lhs);
					rhsSortIndex = sortList.indexOf(rhs);
				}

				if ((lhsSortIndex != -1) && (rhsSortIndex != -1)) {
					iRet = (lhsSortIndex < rhsSortIndex) ? -1 : 1;
				}
				else if ((lhsSortIndex == -1) && (rhsSortIndex != -1)) {
					iRet = -1;
				}
				else if ((lhsSortIndex != -1) && (rhsSortIndex == -1))
					iRet = 1;
				else {
					// Neither name was saved, so the more recently modified one comes first.
					Date lhsModDate = Document.getLastModification(activity, folder, lhs);
					Date rhsModDate = Document.getLastModification(activity, folder, rhs);
					iRet = (lhsModDate.getTime() < rhsModDate.getTime()) ? 1
							: (lhsModDate.getTime() == rhsModDate.getTime()) ? 0 : -1;					
				}

				return iRet;
			};
		});

		// Saving the sorted list fixes newly seen names at their current place for later sorts.
		saveSortOrder (activity, folder, dirList);
	}
}
