/*
 * Exports every page of the current Document as a separate JPEG. On API 21+, unless the
 * export-folder preference is set, saveJPEGs asks for a folder tree with JPEGS_WRITE_CODE, and
 * ProcessResult later copies the pages into it through DocumentFile. Otherwise saveJPEGs shows a
 * dialog naming the app's pages folder, which FileSelector can change, and copies the pages there
 * as plain files. Both routes copy inside a TaskWithProgress. Names are the normalized project
 * name, " Page " and a 1-based page number.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.galdatec.FileSelector.FileOperation;
import com.galdatec.FileSelector.FileSelector;
import com.galdatec.FileSelector.OnHandleFileListener;

import java.io.File;
import java.io.FileNotFoundException;

public class JPEGsSaver {

	/**
	 * Returns true for JPEGS_WRITE_CODE whatever the outcome, including a cancel, and false for
	 * any other code.
	 */
	public static boolean ProcessResult(Activity activity, int requestCode, int resultCode, Intent data) { 
		if (requestCode == Globals.JPEGS_WRITE_CODE)
		{
			// a cancelled folder picker delivers no intent
			Uri treeUri = data != null ? data.getData() : null;
			if (treeUri != null) {
				DocumentFile file = DocumentFile.fromTreeUri(activity, treeUri);
				// Without write access to the chosen folder, only a toast is shown and nothing is
				// copied.
				if (!file.canWrite())
				{
					Toast.makeText(activity, R.string.no_folder_access, Toast.LENGTH_LONG).show();
				}
				else
				{
					new TaskWithProgress(activity)
					{
						@Override
						void postprocess() {}

						@Override
						void process() {

							int pages = Document.getDoc().numPages();

							for (int i = 0; i < pages; i++)
							{
								// For example, project "Scan" at index 0 gives "Scan Page 1". No
								// extension is added here; the MIME type is passed to createFile
								// separately.
								String path = Document.getDoc().getNormalizedProjectName() + " Page " + Integer.toString(i+1);
								DocumentFile newFile = file.createFile("image/jpeg", path);
								String oldPath = Document.getDoc().getPage(i).getPageFileName();
								// A FileNotFoundException skips that page, and the loop goes on
								// with the next.
								try {
									Utils.copyFile(oldPath, activity.getContentResolver().openOutputStream(newFile.getUri()));
								} catch (FileNotFoundException e) {}
							}
						}
					};

				}
			}
			return true;
		}

		return false;
	}

	static void saveJPEGs(Fragment fragment)
	{
		// Below API 21, or with the export-folder preference set, the dialog below is used instead
		// of the tree picker.
		if (Build.VERSION.SDK_INT >= 21 && !Prefs.getUseExportFolder(fragment.getActivity())) {
			
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			fragment.startActivityForResult(intent, Globals.JPEGS_WRITE_CODE);			
			return;
		}		

		final Dialog dialog = new Dialog(fragment.getActivity());			        
		dialog.setContentView(R.layout.file_save);
		CheckBox lessPrompt = (CheckBox)dialog.findViewById(R.id.less_prompt);
		lessPrompt.setChecked(Prefs.getDoNotUseDefaultFolder(fragment.getActivity()));
		lessPrompt.setVisibility(View.GONE);
		dialog.setTitle(fragment.getActivity().getString(R.string.save_jpegs_to)); 
		dialog.findViewById(R.id.button_saveas).setVisibility(View.GONE);

		String msg = fragment.getActivity().getString(R.string.path_to_be_used) + "\n" + Globals.pagesFolder(fragment.getActivity());
		TextView pathView = (TextView)dialog.findViewById(R.id.text_path);
		pathView.setText(msg);


		dialog.findViewById(R.id.button_use_default).setOnClickListener(        	     
				new android.view.View.OnClickListener() {
					public void onClick(View v) {

						new TaskWithProgress(fragment.getActivity())
						{
							@Override
							void postprocess() {}

							@Override
							void process() {

								int pages = Document.getDoc().numPages();

								for (int i = 0; i < pages; i++)
								{
									// For example, the third page of project "Scan" becomes
									// "<pages folder>/Scan Page 3.jpg". pagesFolder is read at
									// click time, so a folder chosen through button_select_folder
									// takes effect here.
									String newPath =
											Globals.pagesFolder(fragment.getActivity()) 
											+ "/" 
											+ Document.getDoc().getNormalizedProjectName()
											+ " Page " + Integer.toString(i+1) + ".jpg";
									String oldPath = Document.getDoc().getPage(i).getPageFileName();

									// Only copies that succeeded are passed to SingleMediaScanner.
									if (Utils.copyFile(oldPath, newPath))
										new SingleMediaScanner(fragment.getActivity(), new File(newPath));


								}
							}
						};
					}
				}
				);
		dialog.findViewById(R.id.button_cancel).setOnClickListener(        	     
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				}
				);
		dialog.findViewById(R.id.button_select_folder).setOnClickListener(        	     
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// FileSelector returns the chosen folder path and an owned flag;
						// SetDirWithOwnedAlert is given that flag before setDir stores the folder.
						FileSelector fs = new FileSelector(fragment.getActivity(),
								FileOperation.FOLDER_SAVE_IMG,
								new OnHandleFileListener() {
									public void handleFile(final String filePath, boolean owned) {

										new Utils.SetDirWithOwnedAlert(fragment.getActivity(), owned)
										{
											@Override
											void setDir(Activity activity) {
												Prefs.setPagesDir(fragment.getActivity(),filePath);

												// Refreshes the dialog text so it shows the folder
												// that the default button will now write to.
												String msg = fragment.getActivity().getString(R.string.path_used) + "\n" + Globals.pagesFolder(fragment.getActivity());
												TextView pathView = (TextView)dialog.findViewById(R.id.text_path);
												pathView.setText(msg);

											}
										};
									}}, null);
						fs.show();
					}
				}
				);
		dialog.show();
	}
}
