/*
 * Shows a folder browser in a dialog and reports the chosen path to an OnHandleFileListener. The
 * constructor wires the list, the buttons and the first listing, so the dialog is ready before
 * show(). browse() rebuilds the list for a folder and records it in curDir, which the list click,
 * the OK button and the New folder dialog all resolve against. A tap on a folder calls browse()
 * again; a tap on a file, or OK in the folder modes, goes through choose(), which closes the
 * dialog before calling the listener.
 */
package com.galdatec.FileSelector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetec.jetscanlite.Prefs;
import com.zenvetec.jetscanlite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A dialog that browses folders. LOAD lists the folders and the files matching a filter (an
 * extension such as ".pdf", or a whole file name), and a tap on a file chooses it. The FOLDER_SAVE_*
 * operations list folders only; OK chooses the folder shown, and New folder creates one in it.
 */
public class FileSelector {

	static final String PARENT = "..";

	final Activity activity;
	final FileOperation operation;
	final OnHandleFileListener listener;
	/**
	 * Null lets every file through in LOAD; the folder modes never consult it.
	 */
	final String[] filters;
	final Dialog dialog;
	final ArrayAdapter<String> adapter;
	final TextView pathView;
	/**
	 * Set only by browse(), which the constructor calls, so it is non-null once construction
	 * finishes.
	 */
	File curDir;

	public FileSelector(Activity activity, FileOperation operation, OnHandleFileListener listener, String[] filters) {
		this.activity = activity;
		this.operation = operation;
		this.listener = listener;
		this.filters = filters;

		dialog = new Dialog(activity);
		dialog.setTitle(operation == FileOperation.LOAD ? R.string.choose_file : R.string.choosefolder);
		dialog.setContentView(R.layout.file_selector);
		pathView = (TextView) dialog.findViewById(R.id.fileSelectorPath);
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = (ListView) dialog.findViewById(R.id.fileSelectorList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = adapter.getItem(position);
				// The parent entry is only listed when curDir has a parent, so getParentFile() is
				// non-null here.
				File f = PARENT.equals(name) ? curDir.getParentFile() : new File(curDir, name);
				if (f.isDirectory())
					browse(f);
				else
					choose(f);
			}
		});

		View newButton = dialog.findViewById(R.id.fileSelectorNew);
		View okButton = dialog.findViewById(R.id.fileSelectorOk);
		// The New and OK buttons only make sense when a folder is the result, so LOAD hides them
		// and a file must be tapped instead.
		if (operation == FileOperation.LOAD) {
			newButton.setVisibility(View.GONE);
			okButton.setVisibility(View.GONE);
		}
		newButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				newFolder();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A folder that can be listed may still refuse writes; this keeps an unwritable
				// folder from reaching the listener.
				if (curDir.canWrite())
					choose(curDir);
				else
					Toast.makeText(FileSelector.this.activity, R.string.no_folder_access, Toast.LENGTH_LONG).show();
			}
		});
		dialog.findViewById(R.id.fileSelectorCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Runs last because browse() fills pathView and adapter, which must already exist.
		browse(startDir());
	}

	public void show() {
		dialog.show();
	}

	/**
	 * The folder the app keeps for this operation (for LOAD, the last folder a PDF was opened
	 * from), or its nearest existing parent; the external storage when none is set.
	 */
	File startDir() {
		String path;
		switch (operation) {
		case FOLDER_SAVE_PDF:
			path = Prefs.getPDFsDir(activity);
			break;
		case FOLDER_SAVE_IMG:
			path = Prefs.getPagesDir(activity);
			break;
		case FOLDER_SAVE_DATA:
			path = Prefs.getMDScanDir(activity);
			break;
		default:
			path = Prefs.getPDFInitialDir(activity);
			break;
		}
		// Walks up to the nearest folder that still exists; for example, a saved
		// "/sdcard/Scans/old" that was deleted starts the dialog at "/sdcard/Scans".
		File dir = (path == null || path.length() == 0) ? null : new File(path);
		while (dir != null && !dir.isDirectory())
			dir = dir.getParentFile();
		return dir != null ? dir : Environment.getExternalStorageDirectory();
	}

	void browse(File dir) {
		curDir = dir;
		pathView.setText(dir.getAbsolutePath());
		ArrayList<String> folders = new ArrayList<String>();
		ArrayList<String> files = new ArrayList<String>();
		// listFiles() returns null when the folder cannot be read, which leaves only the parent
		// entry in the list.
		File[] entries = dir.listFiles();
		if (entries != null) {
			for (File f : entries) {
				if (f.isHidden())
					continue;
				if (f.isDirectory())
					folders.add(f.getName());
				else if (operation == FileOperation.LOAD && matches(f.getName()))
					files.add(f.getName());
			}
		}
		// Folders and files are sorted separately so all folders come first, each group ignoring
		// case.
		String[] sorted = folders.toArray(new String[0]);
		Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		String[] sortedFiles = files.toArray(new String[0]);
		Arrays.sort(sortedFiles, String.CASE_INSENSITIVE_ORDER);
		adapter.clear();
		// The filesystem root has no parent, so it gets no ".." entry.
		if (dir.getParentFile() != null)
			adapter.add(PARENT);
		adapter.addAll(sorted);
		adapter.addAll(sortedFiles);
		adapter.notifyDataSetChanged();
	}

	boolean matches(String name) {
		if (filters == null)
			return true;
		for (String filter : filters) {
			// A filter starting with "." matches a name ending with it, so ".pdf" matches
			// "Scan.PDF"; any other filter must equal the whole name, ignoring case. An empty
			// filter array matches nothing.
			if (filter.startsWith(".") ? name.toLowerCase().endsWith(filter.toLowerCase()) : name.equalsIgnoreCase(filter))
				return true;
		}
		return false;
	}

	void choose(File f) {
		dialog.dismiss();
		listener.handleFile(f.getAbsolutePath(), isOwned(f));
	}

	/**
	 * Whether f lies in one of the app's own folders (its files folder or its folders on external
	 * storage).
	 */
	boolean isOwned(File f) {
		ArrayList<File> own = new ArrayList<File>(Arrays.asList(activity.getExternalFilesDirs(null)));
		own.add(activity.getFilesDir());
		// The trailing "/" on both sides keeps a sibling such as ".../files2" from matching
		// ".../files", while the owned folder itself still matches.
		String path = f.getAbsolutePath() + "/";
		for (File o : own) {
			// Entries from getExternalFilesDirs can be null, and they are skipped.
			if (o != null && path.startsWith(o.getAbsolutePath() + "/"))
				return true;
		}
		return false;
	}

	void newFolder() {
		final EditText name = new EditText(activity);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.createFolderTitle)
				.setView(name)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// Leading and trailing spaces are trimmed; an existing folder of that name
						// is opened rather than reported as an error.
						File dir = new File(curDir, name.getText().toString().trim());
						if (dir.isDirectory() || dir.mkdirs())
							browse(dir);
						else
							Toast.makeText(activity, R.string.no_folder_access, Toast.LENGTH_LONG).show();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
