/*
 * Shows the documents of one folder as a list and turns menu, context-menu, swipe and drag actions
 * into document operations. processCommand is the one dispatcher for both option and context menu
 * items. The context handlers read contextMenuInfo, which onCreateContextMenu sets for the
 * long-pressed row and onContextItemSelected clears after each command. editMode switches the list
 * between browsing, where a tap opens the document's pages, and selection or manual sorting, where
 * a tap goes to mAdapter.select; updateList and updateMenu follow every change of it. Delete,
 * merge, share and move run their file work in TaskWithProgress.process and refresh the adapter in
 * postprocess.
 */
package com.zenvetec.jetscanlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class DocumentsFragment extends MDScanListFragment implements
		ImageFileUtils.Callbacks {

	/**
	 * Argument key for the folder that onResume reads into mFolder each time the fragment resumes.
	 */
	public static final String ARG_ITEM_ID = "folder_id";

	/**
	 * Folder whose documents are listed. A null or empty value shows the oldfiles title.
	 * moveToFolder replaces it with the target folder.
	 */
	String mFolder;
	DocumentsAdapter mAdapter = null;
	/**
	 * True only when attached to FoldersActivity. getActivity() is cast to that class only in this
	 * mode, to report count and folder changes.
	 */
	boolean twoPaneMode = false;
	/**
	 * When true, taps select rows, the search string is cleared, and context items replace the
	 * main and sort menu groups.
	 */
	boolean editMode = false;
	SearchView searchView;
	/**
	 * Static, so it is shared by every instance and survives recreation. onListItemClick sets it,
	 * and onResume scrolls back to it if it is still below the adapter count.
	 */
	public static int initialPosition = -1;

	private void camera() {
		// Passes the user's system-camera preference. The result comes back through
		// onActivityResult or the ImageFileUtils callbacks.
		CameraUtils.camera(this, Prefs.useSystemCamera(getActivity()), false);
	}

	/**
	 * Returns false, so rename() opens renameDlg instead of editing the row in place.
	 */
	private boolean canRenameInplace() {
		boolean canRename = false;

		return canRename;
	}

	/**
	 * Shows a cancelable notice when nothing is selected. Callers go on only when this returns
	 * true.
	 */
	private boolean checkIsSelected() {
		boolean selected = mAdapter.isSelected();
		if (!selected) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage( getString(R.string.selectatleast1file)  ).setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		}
		return selected;
	}

	/**
	 * Same check as checkIsSelected but with the at-least-two rule that merge needs.
	 */
	private boolean checkIsSelectedTwo() {
		boolean selected = mAdapter.isSelectedTwo();
		if (!selected) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage( getString(R.string.selectatleast2files)  ).setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		}
		return selected;
	}

	/**
	 * Loads the long-pressed document with the same readHeader-then-readPages sequence that share
	 * and paste use before handing it to QuickMail.
	 */
	private void contextQuickMail() {
		if (contextMenuInfo != null) {
			Document doc = new Document(getActivity(), mFolder, mAdapter
					.getItem(contextMenuInfo.position));
			String[] pages = doc.readHeader();
			doc.readPages(pages);
			QuickMail qm = new QuickMail(getActivity(), doc, false);
		}
	}

	private void contextShare() {
		if (contextMenuInfo != null) {
			// In edit mode with a selection, every selected document is shared instead of only the
			// pressed row.
			if (editMode && mAdapter.isSelected()) {
				share();
			} else {
				share(contextMenuInfo.position);
			}
		}
	}

	/**
	 * Asks for confirmation, then deletes every selected document. The dialog is not cancelable,
	 * so only Yes or No closes it.
	 */
	private void delete() {
		if (checkIsSelected()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String message = getString(R.string.delproject)   ;
			String yesTxt = getString(R.string.yes);
			String noTxt = getString(R.string.no);
			builder.setMessage(message).setCancelable(false);
			builder.setPositiveButton(yesTxt,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							((FragmentActivityMDScan) getActivity()).backAsUpFlag = true;

							new TaskWithProgress(getActivity()) {
								@Override
								void postprocess() {
									// The top row is captured before listChanged so the list can
									// go back to about the same spot. It is clamped to the new
									// last index: top 7 with 5 documents left gives 4. An empty
									// list gives -1, and no scroll happens.
									int topItemPos = getListView()
											.getFirstVisiblePosition();
									mAdapter.listChanged();
									mAdapter.deselectAll();
									int pos = Math.min(topItemPos,
											mAdapter.getCount() - 1);
									if (pos >= 0)
										getListView().setSelectionFromTop(pos,
												0);
									numDocsChanged();
								}

								@Override
								void process() {
									// getSelected is read here, before postprocess calls
									// deselectAll, so the selection is still intact.
									Document.deleteDocs(getActivity(), mFolder,
											mAdapter.getSelected());

								}

							};

						}
					});
			builder.setNegativeButton(noTxt,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

		}
	}

	/**
	 * Builds a new document from all selected documents, one after another, under the name typed
	 * in the dialog. The sources are then deleted.
	 */
	private void merge() {
		if (checkIsSelectedTwo()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			String message = getString(R.string.mergedocuments);
			alert.setTitle(message);
			final EditText input = new EditText(getActivity());

			// The new document exists from the moment the dialog opens. It sits in the folder the
			// adapter reports for the selection, and its default name fills the input. Both the
			// cancel path and the dismiss path delete it again.
			final Document newDoc = new Document(getActivity(), mAdapter
					.getselectedFolder(getActivity()));
			input.setText(newDoc.getProjectName());
			alert.setView(input);

			alert.setPositiveButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							((FragmentActivityMDScan) getActivity()).backAsUpFlag = true;

							new TaskWithProgress(getActivity()) {
								@Override
								void postprocess() {
									mAdapter.listChanged();
									numDocsChanged();
								}

								@Override
								void process() {

									// Sources are deleted only after every page was added and
									// newDoc saved. An exception anywhere earlier, or a failed
									// save, skips the delete, so the originals stay.
									try {
										ArrayList<String> selected = mAdapter
												.getSelected();
										int selSize = selected.size();
										for (int i = 0; i < selSize; i++) {
											newDoc.addProject(getActivity(),
													mFolder, selected.get(i),
													false);

										}
										// The typed name is applied only after all pages are
										// added, just before the save that gates deleting the
										// sources.
										newDoc.setProjectName(input.getText()
												.toString());
										if (newDoc.save())
											Document.deleteDocs(getActivity(),
													mFolder, mAdapter.getSelected());

									} catch (Exception ignore) {
									}

								}

							};
						}
					});

			alert.setNegativeButton(getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Removes the unused merge target. The folder argument is the last
							// path segment of its docs folder.
							Document.delete(getActivity(), new File(newDoc
									.getDocsFolder()).getName(), newDoc.dirName);

						}
					});
			// Back or a tap outside discards it the same way.
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Document.delete(getActivity(), new File(newDoc
									.getDocsFolder()).getName(), newDoc.dirName);
						}
					});
			alert.show();

		}
	}

	/**
	 * Lets the user pick a target folder other than the current one, moves the selected documents
	 * there, then shows that folder.
	 */
	private void moveToFolder() {
		if (checkIsSelected()) {
			final Dialog d = new Dialog(getActivity()) {
				@Override
				public void onStop(){
				super.onStop();	
				}
			};
			d.setTitle(R.string.choosefolder);

			d.setContentView(R.layout.choosefolderlayout);

			final Spinner spin = (Spinner) d.findViewById(R.id.spinner_folders);

			int removeIndex = -1;
			String selectedFolder = mAdapter.strongGetselectedFolder(getActivity());
			ArrayList<String> folders = Folder.allFolders(getActivity());
			
			if (selectedFolder != null){
				// Keeps only the last path segment: "a/b/Work" gives "Work". A string made only of
				// slashes splits to an empty array, so the full string is used instead.
				String parts[] = selectedFolder.split("/");
				String selectedFolderName;
				if (parts != null && parts.length > 0){
					selectedFolderName = parts[parts.length-1];
				}else{
					selectedFolderName = selectedFolder;
				}
				
				 int index = folders.indexOf(selectedFolderName);
				 if (index != -1){
					 // the current folder is not offered as a target
					 folders.remove(index);
					 // Remembered so that spinner positions, which come from the shortened list,
					 // can be mapped back to the full folder order.
					 removeIndex = index;
				 }
				 
			}
			 int folderSize = folders.size();
			 for (int k=0;k<folderSize;k++){
				// Swapped for display names only after the removal, because indexOf above compared
				// raw folder entries.
				folders.set(k,  Folder.getFolderName(getActivity(), folders.get(k)));
			 }
			ArrayAdapter adapter = new ArrayAdapter(getActivity(),
					android.R.layout.simple_list_item_1, folders);

			spin.setAdapter(adapter);

			final int finalRemoveIndex = removeIndex;
			
			final View view = (Button) d.findViewById(R.id.choosefolder);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					d.dismiss();
					
					new TaskWithProgress(getActivity()) {
						// Filled in process and read in postprocess, which is how the two steps
						// share the chosen target.
						String str;
						int pos;
						@Override
						void postprocess() {
							
							if (twoPaneMode) {
								((FoldersActivity)getActivity()).setFolder(pos+1);
							}
						    // The fragment switches to the target folder: new adapter, edit mode
						    // off, nothing selected, and the title taken from the new folder.
						    mFolder = str;
							mAdapter = new DocumentsAdapter (getActivity(), mFolder);
							setListAdapter(mAdapter);
							editMode = false;
							updateList();
							updateMenu();
							mAdapter.deselectAll();
							numDocsChanged();
							
						    String title;
						    if ((mFolder == null) || (mFolder.length() == 0)) {
						    	title =  getActivity().getString(R.string.oldfiles);
						    } else {
						    	title = Folder.getFolderName(getActivity(), mFolder);
						    }
								getActivity().setTitle(title);

						}
						@Override
						void process() {
							try{
							pos = spin.getSelectedItemPosition();
							// skip over the removed current folder
							if ((finalRemoveIndex != -1) && (pos >= finalRemoveIndex)){
								pos++;
							}
							str  = Folder.folderFromPosition(getActivity(), pos);
							
							Document.copyDocs(getActivity(), mFolder, mAdapter.getSelected(), str, true);
							}catch(Exception e){}
						}
			   	  
					};

				}
			});
			d.show();
		}
	}
	
	/**
	 * In two-pane mode the hosting FoldersActivity is told that this folder's document count may
	 * have changed.
	 */
	final void numDocsChanged() {
		if (twoPaneMode) {
			FoldersActivity fa = (FoldersActivity) getActivity();
			fa.numDocsChanged();
		}
	}
	
	private void registerContextMenu() {
		registerForContextMenu(getListView());
	}

	/**
	 * Precondition: rename() has set renamePosition and renameTitleView from the long-pressed row.
	 * The dialog keeps the row itself, so no inline rename stays active for back or stopRename.
	 */
	private void renameDlg() {
		// position is copied and renamePosition reset at once, so canBack and stopRename find no
		// inline rename active while the dialog is open.
		final int position = renamePosition;
		renamePosition = -1;
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		String message = getString(R.string.RenameDocument);
		alert.setTitle(message);
		final EditText input = new EditText(getActivity());
		String projectTitle = Document.getProjectTitle(getActivity(), mFolder, mAdapter
				.getItem(position));
		input.setText(projectTitle);
		alert.setView(input);

		alert.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String inputS = input.getText().toString();
						// An empty name is replaced by the platform's untitled string, as the
						// inline path also does.
						if (inputS.length() == 0) {
							inputS = getActivity().getString(android.R.string.untitled);
						}
						Document.setProjectName(getActivity(),
								mFolder,
								mAdapter.getItem(position), inputS);
				        // The title view is refreshed with the project description, not only the
				        // new name.
				        String projectDescription = Document.getProjectDescription(getActivity(), mFolder, 
				        		mAdapter.getItem(position));
				        
						renameTitleView.setText(projectDescription);
					}
				});

		alert.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		alert.show();
	}

	/**
	 * Converts each selected document to a temporary PDF, then offers all of them in one
	 * multi-file send intent.
	 */
	private void share() {
		if (checkIsSelected()) {
			// Filled in process and read in postprocess. Both are final, so the anonymous task can
			// reach them.
			final ArrayList<Uri> files = new ArrayList<Uri>();
			final ArrayList<String> selected = mAdapter.getSelected();

			new TaskWithProgress(getActivity()) {

				@Override
				void postprocess() {
					// When no PDF was made, the global error is shown only if one was recorded.
					// Otherwise nothing is shown.
					if (files.size() == 0) {
						if (Globals.error != Globals.ERROR.ERROR_OK) {
							Globals.showError(getActivity());
						}
					} else {
						Intent email = new Intent();
						email.setAction(Intent.ACTION_SEND_MULTIPLE);
						email.putExtra(Intent.EXTRA_SUBJECT,
								"Here are some files.");
						email.setType("application/pdf");
						email.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
								files);
						startActivity(email);
					}

				}

				@Override
				void process() {

					int selSize = selected.size();

					for (int i = 0; i < selSize; i++) {
						Document doc = new Document(
								DocumentsFragment.this.getActivity(),
								mFolder, selected.get(i));
						String[] pages = doc.readHeader();
						doc.readPages(pages);
						String pdfName = doc.getNormalizedProjectName();
						String filePath = Utils.tmpPdfFile(getActivity(), pdfName);
						PDFUtils.saveDocAsPDF(doc, getActivity(), filePath);
						File f = new File(filePath);
						// Only PDFs that exist and are not empty are attached, so a document whose
						// conversion produced nothing is left out.
						if ((f.exists()) && (f.length() > 0)) {
							Uri outUri;
							outUri = Uri.fromFile(f);
							files.add(outUri);
						}
					}
				}

			};
		}
	}
		
	/**
	 * Shares one row directly, without a progress task. The document is loaded before sendpdf.
	 */
	private void share(int pos) {
		Document doc = new Document(DocumentsFragment.this.getActivity(),
				mFolder, mAdapter.getItem(pos));
		String[] pages = doc.readHeader();
		doc.readPages(pages);
		doc.sendpdf(getActivity());
	}

	/**
	 * Ends an inline rename by swapping the edit field back for the row's text views. It does
	 * nothing when renamePosition is -1.
	 */
	final void stopRename() {
        if (renamePosition != -1) {
            renameEditText.setVisibility(View.INVISIBLE);
            renameTitleView.setVisibility(View.VISIBLE);
            renameDescriptionView.setVisibility(View.VISIBLE);
            renameSizeView.setVisibility(View.VISIBLE);
            
            ListView lv = getListView();
            // Undoes the FOCUS_AFTER_DESCENDANTS that rename set, so the list itself takes focus
            // again.
            if (!lv.isFocused()) {
            	lv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            	lv.requestFocus();
            }
            
            renamePosition = -1;
        }
    }

	private void updateContextMenu(Menu menu) {
		// Context items are offered only in edit mode.
		if (editMode) {
			menu.setGroupVisible(R.id.context_items, true);
		} else {
			menu.setGroupVisible(R.id.context_items, false);
		}
		// Paste items appear only when the clipboard reports pasteable content.
		boolean canPaste = Clipboard.canPaste();
		menu.setGroupVisible(R.id.context_paste_items, canPaste);
	}

	protected void updateMenu() {
		superUpdateMenu();
	}

    /**
     * Back first leaves edit mode, then ends an inline rename. Only when neither is active does it
     * return true and let the caller go back.
     */
    boolean canBack() {
    	boolean canBack = false;
    	if (editMode) {
    		editMode = false;
    		updateList();
    		updateMenu();
    	} else {
            if (renamePosition != -1) {
                stopRename();
            } else {
            	canBack = true;
            }
    	}
        return canBack;
    }
	
	/**
	 * With a selection in edit mode, the whole selection is deleted. Otherwise only the pressed
	 * row is deleted.
	 */
	protected void contextDelete() {
		if (contextMenuInfo != null) {
			if (editMode && mAdapter.isSelected()) {
				delete();
			} else {
				deleteContent(contextMenuInfo.position);
			}
		}
	}

	/**
	 * Also reached from a swipe dismiss. It asks with a non-cancelable dialog that names the
	 * document.
	 */
	void deleteContent(final int pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The message is built as the Deletecontent string, a space, the document title and "?".
		String message = getString(R.string.Deletecontent) +" "+ Document.getProjectTitle(getActivity(), mFolder, mAdapter.getItem(pos)) ;
		message = message + "?";
		String yesTxt = getString(android.R.string.yes);  
		String noTxt = getString(android.R.string.no);
		builder.setMessage(message).setCancelable(false);
		builder.setPositiveButton(yesTxt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				((FragmentActivityMDScan) getActivity()).backAsUpFlag = true;

				// Unlike delete(), the document is removed on the spot without a progress task.
				Document.delete(getActivity(), mFolder, mAdapter.getItem(pos));

				// Same scroll-keeping clamp as in delete: the old top row, limited to the new last
				// index.
				int topItemPos = getListView().getFirstVisiblePosition();
				mAdapter.listChanged();
				int aPos = Math.min(topItemPos, mAdapter.getCount() - 1);
				if (aPos >= 0) {
					getListView().setSelectionFromTop(aPos, 0);
				}
				getListView().setSelectionFromTop(aPos, 0);
				numDocsChanged();

			}
		});
		builder.setNegativeButton(noTxt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public int getABarMenuID() {
		return R.menu.documents_abar;
	}

	@Override
	public int getMenuID() {
		return R.menu.documents;
	}

	@Override
	public int getTBarMenuID() {
		return R.menu.documents_tbar;
	}

	/**
	 * Reloads the adapter's document list.
	 */
	public void listChanged() {
		mAdapter.listChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needs the list view, so it runs once the activity exists rather than in onCreate.
		setSwypeDrop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are checked in order: PDF import, then camera, then image files. The && stops
		// the ProcessResult calls unless the result is RESULT_OK, and each later branch runs only
		// when the earlier ones did not match.
		if ((resultCode == Activity.RESULT_OK)
				&& (requestCode == Globals.PDF_LOAD_CODE)) {
			PDFUtils.ProcessOpenPDFResult(getActivity(), requestCode,
					resultCode, data, true, mFolder);
		} else if ((resultCode == Activity.RESULT_OK)
				&& CameraUtils.ProcessResult(getActivity(), requestCode,
					resultCode, data, true, mFolder)) {
			// When auto-select is on, page bounds are computed before the area selection screen
			// opens.
			if (Prefs.getAutoSelect(getActivity())) {
				Globals.startProcess(getActivity(),
						Processor.PROCESS.PROCESS_CALCBOUNDS, false, false);
			}
			startActivity(new Intent(getActivity(), SelectAreaActivity.class));
		} else if ((resultCode == Activity.RESULT_OK)
				&& ImageFileUtils.ProcessResult(this, requestCode,
					resultCode, data, true, mFolder)) {
		}
	}

	@Override
	public void onAttach(Activity activity) {
	       super.onAttach(activity);
	       // Decides twoPaneMode from the host type, which later casts to FoldersActivity depend
	       // on.
	       if (activity instanceof FoldersActivity) {
	              twoPaneMode = true;
	       } else {
	              twoPaneMode = false;
	       }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// contextMenuInfo is cleared either way, so a later option-menu command does not act on a
		// stale row.
		if (!processCommand(item.getItemId())) {
			contextMenuInfo = null;
			return super.onContextItemSelected(item);
		} else {
			contextMenuInfo = null;
			return true;
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Each new fragment starts outside edit mode.
        editMode = false;
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate( R.menu.documents_context,
				menu);
		updateContextMenu(menu);
		// contextMenuInfo is kept only for the list. Another view leaves the previous value in
		// place.
		if (v == getListView()){
      		contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
      	}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		superOnCreateOptionsMenu(menu, inflater); 
		updateMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = inflater
				.inflate(R.layout.fragment_documents, container, false);
		// The ad block is hidden when the lite check fails or ads are turned off, and only if the
		// layout has one.
		if (!Customization.liteVersion(getActivity(), 2131558647) || AdsManager.useAds == 0) {
			if (ret.findViewById(R.id.adBlock) != null)
				ret.findViewById(R.id.adBlock).setVisibility(View.GONE);
		}
		return ret;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// In edit mode a tap changes the selection. Otherwise it loads the document and opens its
		// page list.
		if (editMode) {
			mAdapter.select(position);
		} else {
			// Remembered so that onResume can scroll back to this row after returning.
			initialPosition = position;
			Document.loadDocument(getActivity(), mFolder, mAdapter.getItem(position));

			Intent pageListIntent = new Intent(getActivity(),
					PagesListActivity.class);
			// CLEAR_TOP brings back an existing page list instead of stacking another one.
			pageListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(pageListIntent);
		}

	}

	@Override
	public void onMultiplePicturesTaken() {
		Intent pageListIntent = new Intent(getActivity(),
				PagesListActivity.class);
		pageListIntent.putExtra(PagesListFragment.EXTRA_DONT_ASK_PROCESS, true);
		pageListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(pageListIntent);

	}

	public void onNothingSelected(AdapterView<?> arg0) {
		// Returns focus handling to the list itself.
		arg0.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (!processCommand(item.getItemId())) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}

	}

	@Override
	public void onPictureTaken() {
		// Same steps as the camera branch of onActivityResult: optional bound calculation, then
		// area selection.
		if (Prefs.getAutoSelect(getActivity())) {
			Globals.startProcess(getActivity(),
					Processor.PROCESS.PROCESS_CALCBOUNDS, false, false);
		}
		startActivity(new Intent(getActivity(), SelectAreaActivity.class));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is rebuilt from the argument on every resume, so the list shows the current
		// files. Without the argument, mAdapter keeps its earlier value.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			mFolder = getArguments().getString(ARG_ITEM_ID);
			mAdapter = new DocumentsAdapter(getActivity(), mFolder);
			setListAdapter(mAdapter);
		}
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		if ( actionBar != null ){
		    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

		    Context context;
		    // The action bar's themed context needs API 14. Older versions inflate with the
		    // activity.
		    if (Build.VERSION.SDK_INT >= 14 )
		        context = actionBar.getThemedContext();
		    else
		        context = getActivity();

		    // A fresh search view replaces the custom view on each resume, and searchView points
		    // to it.
		    View search = View.inflate(context, R.layout.search_view, null);

		    actionBar.setCustomView(search, new ActionBar.LayoutParams(Gravity.RIGHT));

    		searchView = (SearchView) search.findViewById(R.id.searchView);
    		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
    			@Override
    			public boolean onQueryTextChange(String newText) {
    				// Each keystroke filters the adapter. The null check covers a resume that set
    				// no adapter.
    				if (mAdapter != null ){
    					mAdapter.setSearchString(newText);
			            mAdapter.notifyDataSetChanged();
    				}
    				// Returning false leaves the SearchView's default handling in place.
    				return false;
    			}
    			@Override
    			public boolean onQueryTextSubmit(String query) {            	
    				return false;
    			}
    		});
		}

		
        String title;
        if ((mFolder == null) || (mFolder.length() == 0)) {
        	title =  getActivity().getString(R.string.oldfiles);
        } else {
        	title = Folder.getFolderName(getActivity(), mFolder);
        }
        getActivity().setTitle(title);

		// The saved row is used only while it is a valid index of the current list.
		if ((initialPosition >= 0) && (initialPosition < mAdapter.getCount())) {
			getListView().setSelectionFromTop(initialPosition, 0);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen always leaves edit mode, so the user comes back to the browse view.
		if (editMode) {
			editMode = false;
			updateList();
			updateMenu();
		}
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view,  savedInstanceState);
		if (Customization.showAds) AdsManager.startAdsInView(getActivity());
		// Needs the list view, so the context menu is registered after the view exists.
		registerContextMenu();
	}
	
	/**
	 * Appends every clipboard page, in clipboard order, to the long-pressed document, then
	 * refreshes the list and keeps the scroll spot.
	 */
	protected void paste() {
		if (contextMenuInfo != null) {
			int clipboardSize = Clipboard.size();
			if (clipboardSize != 0) {
				Document doc = new Document(getActivity(), mFolder, mAdapter.getItem(contextMenuInfo.position));
				String[] pages = doc.readHeader();
				doc.readPages(pages);
				for (int i = 0; i < clipboardSize; i++) {
					Page page = Clipboard.get(i);
					doc.addPage(page);
				}

				int topItemPos = getListView().getFirstVisiblePosition();
				mAdapter.listChanged();
				int aPos = Math.min(topItemPos, mAdapter.getCount() - 1);
				if (aPos >= 0) {
					getListView().setSelectionFromTop(aPos, 0);
				}
				getListView().setSelectionFromTop(aPos, 0);
			}
		}
	}

	protected void preview() {
		if (contextMenuInfo != null) {
			// The preview is drawn at the row's width, offset 46 pixels from the row's left and
			// top edges.
			View view = contextMenuInfo.targetView;
			String name = Document.getDocBitmapFile(getActivity(), mFolder, mAdapter
					.getItem(contextMenuInfo.position));
			if (view != null)
				PreView.show(getActivity(), name, view.getWidth(),
						view.getLeft() + 46, view.getTop() + 46);
		}
	}

	@Override
	public boolean processCommand(int id) {
		// Only the default case sets false, which tells both callers that the ID was not handled
		// here.
		boolean done = true;
		switch (id) {

		case R.id.camera:
			camera();
			break;
		case R.id.PDF:
			PDFUtils.openPDF(this, true, mFolder);
			break;
		case R.id.photos_gallery:
			ImageFileUtils.getImage(this);
			break;
		// From a context menu it acts on the row or the selection. From the options menu it
		// deletes the selection.
		case R.id.mcroot_delete:
			if (contextMenuInfo != null) {
				contextDelete();
				} else {
			delete();
			}
			break;
		case R.id.mcroot_contextpreview:
			preview();		
			break;
		case R.id.mcroot_contextrename:
			rename();
			break;
		case R.id.select_none:
			selectNone();
			break;
		case R.id.select_all:
			selectAll();
			break;
		case R.id.sort_by_name:
			mAdapter.sortByName(getActivity());
			break;
		case R.id.sort_by_date:
			mAdapter.sortByCreate(getActivity());
			break;
		case R.id.sort_by_moddate:
			mAdapter.sortByModif(getActivity());
			break;
		case R.id.sort_by_num_pages:
			mAdapter.sortNumPages(getActivity());
			break;
		case R.id.sort_by_size:
			mAdapter.sortSize(getActivity());
			break;
		case R.id.mcroot_share:
			if (contextMenuInfo != null) {
				contextShare();
			} else {
				share();
			}
			break;
		case R.id.sort_manually:
			// Entering manual sort turns on edit mode. That clears the search and swaps the menu
			// groups through updateList and updateMenu.
			editMode = true;
			updateList();
			updateMenu();
			break;
		case R.id.sort_manually_done:
			editMode = false;
			updateList();
			updateMenu();
			break;
		case R.id.merge:
			merge();
			break;
		case R.id.movetofolder:
			moveToFolder();
			break;
		case R.id.mcroot_paste:
			paste();
			break;
		case R.id.mcroot_quickmail:
			// Quick mail needs a pressed row, so from the options menu it does nothing.
			if (contextMenuInfo != null) {
				contextQuickMail();
			}
			break;
		default:
			done = false;
		}
		return done;

	}

	/**
	 * Records the long-pressed row and its views, then either opens the rename dialog or edits the
	 * title in place.
	 */
	protected void rename() {
        if (contextMenuInfo != null) {
            // Any earlier inline rename ends before its row fields are overwritten.
            stopRename();

            renamePosition  = contextMenuInfo.position;
            renameTitleView = (TextView) contextMenuInfo.targetView.findViewById(R.id.txtViewTitle);
            renameEditText = (EditText) contextMenuInfo.targetView.findViewById(R.id.edittext);
            renameDescriptionView= (TextView) contextMenuInfo.targetView.findViewById(R.id.txtViewDescription);
            renameSizeView= (TextView) contextMenuInfo.targetView.findViewById(R.id.txtViewSize);
            if (!canRenameInplace()) {
            	renameDlg();
            } else {
            	renamePosition  = contextMenuInfo.position;
                if (renameEditText != null){
                    String projectTitle = Document.getProjectTitle(getActivity(), mFolder, mAdapter.getItem(renamePosition));
                    renameEditText.setText(projectTitle);

                    renameEditText.setVisibility(View.VISIBLE);
                    renameTitleView.setVisibility(View.INVISIBLE);
                    renameDescriptionView.setVisibility(View.INVISIBLE);
                    renameSizeView.setVisibility(View.INVISIBLE);
                    // FOCUS_AFTER_DESCENDANTS lets the edit field take focus from the list.
                    // stopRename reverses it.
                    getListView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    renameEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                    renameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean retval = false;
                            // Only the Done action commits. It returns false, so the editor still
                            // does its own Done handling.
                            if (actionId == EditorInfo.IME_ACTION_DONE)  {
                                String input = renameEditText.getText().toString();
                                if (input.length() == 0) {
                                	input = getActivity().getString(android.R.string.untitled);
                                }
                				// The same empty-name rule as renameDlg applies, and the title
                				// view then shows the description.
                				Document.setProjectName(getActivity(), mFolder, mAdapter.getItem(renamePosition), input);
                      	        String projectDescription = Document.getProjectDescription(getActivity(), mFolder, 
                      	        		mAdapter.getItem(renamePosition));
                      	        
                      			renameTitleView.setText(projectDescription);
                      			stopRename();
                            }
                            return retval;
                        }
                    });
                }
            }
        }
    }

	/**
	 * -1 means no rename is active. stopRename and canBack test for it.
	 */
	int renamePosition = -1;

	private TextView renameDescriptionView = null;

	private TextView renameSizeView = null;

	EditText renameEditText = null;

	TextView renameTitleView = null;
    /**
     * The row of the last context menu opened on the list. onContextItemSelected clears it.
     */
    AdapterView.AdapterContextMenuInfo contextMenuInfo = null;

	 
	/**
	 * notifyDataSetChanged redraws the rows with their new selection state.
	 */
	protected void selectAll() {
		mAdapter.selectAll();
		mAdapter.notifyDataSetChanged();
	}

	protected void selectNone() {
		mAdapter.deselectAll();
		mAdapter.notifyDataSetChanged();
	}

	SwipeDismissList swipeList = null;
	/**
	 * Wires swipe-to-delete and drag-to-reorder on the list. A drag turns swiping off until the
	 * drag stops.
	 */
	void setSwypeDrop() {
		ListView lv = getListView();
		if (lv != null) {
			SwipeDismissList.OnDismissCallback callback = new SwipeDismissList.OnDismissCallback() {
				@Override
				public SwipeDismissList.Undoable onDismiss(AbsListView listView, final int position) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							deleteContent(position);
						}
					});
					return null;
				}

			};
			swipeList = new SwipeDismissList(lv, callback, SwipeDismissList.UndoMode.SINGLE_UNDO);
			// Swiping stays off while the swipe-to-delete preference is off.
			swipeList.setSwipeDisabled(! Prefs.getSwipeToDel(getActivity()));
		}
		else
		{
			swipeList = null;
		}
		// Assumes the list view is a DragDropListView. The listeners below are set on it through
		// this cast.
		final DragDropListView frlv = (DragDropListView) lv;
		
		((DragDropListView) lv).setDropListener(new DragDropListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// The moved row is selected, and the new order is saved so it persists.
				mAdapter.drop(from, to);
				frlv.setSelection(to);
				mAdapter.saveSortOrder();
			}
		});
		
		((DragDropListView) lv).setRemoveListener(new DragDropListView.RemoveListener() {
			@Override
			public void remove(int which) {
				mAdapter.remove(mAdapter.getItem(which));
			}
		});

		((DragDropListView) lv).setDragListener(new DragDropListView.DragListener() {
			@Override
			public void drag(int x, int y) {
			}
			
			@Override
			public void startDrag() {
				// Swiping is turned off during a drag so the drag gesture cannot also dismiss a
				// row.
				swipeList.setSwipeDisabled(true);
			}
			
			@Override
			public void stopDrag() {
				// After a drag, swiping goes back to what the preference allows.
				swipeList.setSwipeDisabled(!Prefs.getSwipeToDel(getActivity()));
			}
		});
	}

	/**
	 * Edit mode clears the search so every document can be selected or moved. The top row is kept,
	 * clamped to the new last index.
	 */
	void updateList() {
        if (editMode) {
        	mAdapter.setSearchString("");
        }
		int topItemPos = getListView().getFirstVisiblePosition();
        mAdapter.setEditMode(editMode);
		int aPos = Math.min(topItemPos, mAdapter.getCount()-1);
		if (aPos >= 0) {
			getListView().setSelectionFromTop(aPos, 0);
		}
		getListView().setSelectionFromTop(aPos, 0);
	}


	@Override 
	public void updateMenu(Menu menu) {
	    // Edit mode shows only the context group and hides the search field. Browse mode shows the
	    // main and sort groups and the search field again.
	    if (menu != null)
		if (editMode) {
			menu.setGroupVisible(R.id.mainitems, false);
			menu.setGroupVisible(R.id.sort_by_items, false);
			menu.setGroupVisible(R.id.context_items, true); 
			if (searchView != null) searchView.setVisibility(android.view.View.INVISIBLE);
		} else {
			menu.setGroupVisible(R.id.mainitems, true);
			menu.setGroupVisible(R.id.sort_by_items, true);
			menu.setGroupVisible(R.id.context_items, false); 
			if (searchView != null) searchView.setVisibility(android.view.View.VISIBLE);
		}  
	}

}
