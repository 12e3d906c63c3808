/*
 * Shows the current page of the shared Document in a ViewPager through MyPagerAdapter, and turns
 * menu commands into page edits (filters, undo/redo), into launches of other screens (camera,
 * crop, adjust, draw, sign) and into exports (PDF, JPEG, zip, print, mail). The current page index
 * lives in Document: a pager swipe writes it, and setCurPage, updateCurPage and the command
 * handlers read it. After an edit, updateCurPage reloads only the view tagged with that index, and
 * updateMenu refreshes the menu items. Results from launched activities return through
 * onActivityResult and are told apart by request code. twoPaneMode, set in onAttach, decides which
 * host activity is cast to and which menu resources are used.
 */
package com.zenvetec.jetscanlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.*;

import com.googlecode.leptonica.android.DeWarp;
import com.galdatec.FileSelector.FileOperation;
import com.galdatec.FileSelector.FileSelector;
import com.galdatec.FileSelector.OnHandleFileListener;
import com.galdatec.ImageSDK.ImageSDK;

import java.io.File;
import java.io.FileNotFoundException;

public class PageFragment extends MDScanFragment implements
		PopupMenu.OnMenuItemClickListener, ImageFileUtils.Callbacks, ZoomImageView.RotateCallback {

	/**
	 * Assigned in onCreateView; null before the view exists.
	 */
	ViewPager pager = null;
	/**
	 * Set by MyPagerAdapter.instantiateItem and null until the first page view is created, so
	 * every lookup by tag checks it first.
	 */
	ViewGroup pagerContainer = null;
	MyPagerAdapter mAdapter;
	/**
	 * True only when hosted by PagesListActivity; set in onAttach.
	 */
	boolean twoPaneMode = false;

	private ShareActionProvider myShareActionProvider;
	Intent shareIntent;
	ShareActionProvider.OnShareTargetSelectedListener shareListener;
	/**
	 * Path of a temporary PDF that the share intent points at; the PDF is written there only when
	 * a share target is chosen.
	 */
	String pathToSend;
	/**
	 * Toggled by expand and collapse; in two-pane mode it decides whether R.id.page_group is
	 * shown.
	 */
	private boolean expanded = false;
	/**
	 * Lets onStateChanged open the adjustment screen at most once per attach; onAttach clears it.
	 */
	private boolean adjustmentStarted = false;


	private void camera() {
		// The system-camera preference is passed through as the second argument; the third is
		// always false here.
		if (Prefs.useSystemCamera(getActivity()))
			CameraUtils.camera(this, true, false);
		else
			CameraUtils.camera(this, false, false);
	}

	/**
	 * Runs the dewarp on a TaskWithProgress: process computes a new bitmap, and postprocess saves
	 * it and refreshes the view. A null page bitmap means nothing starts.
	 */
	private void dewarp() {
		final Page page = Document.getDoc().getPage(Document.getCurPage());
		final Bitmap bm = page.getPageBitmap(false);
		if (bm == null)
			return;
		new TaskWithProgress(getActivity()) {
			Bitmap bmOut = null;

			@Override
			void postprocess() {
				// bmOut stays null when the ARGB_8888 copy failed, and then nothing is saved.
				if (bmOut == null)
					return;
				page.savePageBitmap(bmOut, 90, true, false);
				updateCurPage();
				updateMenu();
				if (twoPaneMode)
					((PagesListActivity) getActivity()).updateIcons();
			}

			@Override
			void process() {
				// Called before the bitmap is changed, as in enhance.
				page.updateBU();
				Bitmap bmIn;
				// DeWarp is given an ARGB_8888 bitmap; other configs are copied first, and a
				// failed copy (exception or out of memory) ends the task with no output.
				if (bm.getConfig() != Bitmap.Config.ARGB_8888) {
					try {
						bmIn = bm.copy(Bitmap.Config.ARGB_8888, true);
					} catch (Exception | OutOfMemoryError e) {
						return;
					}
				} else
					bmIn = bm;
				bmOut = DeWarp.dewarp(bmIn, 200, 1, 0);
			}
		};
	}

	/**
	 * Applies the ImageSDK filters chosen by a menu id to the current page bitmap in place, on a
	 * TaskWithProgress, then saves that same bitmap. There is no separate output, so postprocess
	 * always saves bm. An id with no case in the switch leaves bm as it was, and it is still
	 * saved.
	 */
	final void enhance(final int id) {
		final Page page = Document.getDoc().getPage(Document.getCurPage());
		final Bitmap bm = page.getPageBitmap(false);
		if (bm == null)
			return;
		new TaskWithProgress(getActivity()) {
			@Override
			void postprocess() {
				page.savePageBitmap(bm, 90, true, false);
				updateCurPage();
				updateMenu();
				if (twoPaneMode)
					((PagesListActivity) getActivity()).updateIcons();
			}

			@Override
			void process() {
				page.updateBU();
				int w = bm.getWidth();
				int h = bm.getHeight();
				// Set by the filters whose result is treated as grey. The page's grey flag is only
				// ever switched on here, never cleared.
				boolean doConvertToGrey = false;
				// Sized to the page bitmap that every filter below works on.
				ImageSDK imgSDK = new ImageSDK(w, h);
				switch (id) {
				case R.id.auto_enhance:
					imgSDK.AutoEnhance(bm, 20, 30, 0);
					break;
				case R.id.clean_background:
					imgSDK.CleanBackground(bm, 125);
					break;
				case R.id.bright1:
					imgSDK.BrightnessContrast(bm, 5, 30);
					break;
				case R.id.bright4:
					imgSDK.BrightnessEqualization(bm, 0);
					break;
				case R.id.denoise:
					imgSDK.Denoise(bm, 20, 0);
					break;
				case R.id.whitepaper:
					imgSDK.Whitepaper(bm, 50, 25, 0);
					break;
				case R.id.adaptivethreshold:
					imgSDK.ApplyThreshold(bm, 10, 0, 1);
					doConvertToGrey = true;
					break;
				case R.id.invert:
					imgSDK.Invert(bm);
					break;
				case R.id.rgb2gray:
					imgSDK.ToGreyscale(bm, 0);
					doConvertToGrey = true;
					break;
				case R.id.bw1:
					imgSDK.BlackWhiteDocument(bm);
					doConvertToGrey = true;
					break;
				case R.id.bw2:
					// bw2 is bw1 followed by the same CleanBackground call that the
					// clean_background item makes.
					imgSDK.BlackWhiteDocument(bm);
					imgSDK.CleanBackground(bm, 125);
					doConvertToGrey = true;
					break;
				case R.id.bw3:
					imgSDK.Denoise(bm, 20, 0);
					imgSDK.BrightnessContrast(bm, 5, 50);
					break;
				case R.id.receipt:
					imgSDK.Receipt(bm);
					doConvertToGrey = true;
					break;
				case R.id.autocolor_clbg:
					imgSDK.BrightnessContrast(bm, 5, 50);
					imgSDK.AutoEnhanceColor(bm, 20, 50, 0);
					imgSDK.CleanBackground(bm, 200);
					break;
				case R.id.clbg_bright:
					imgSDK.BrightnessContrast(bm, 10, 5);
					imgSDK.CleanBackground(bm, 125);
					break;
				case R.id.clbg_ocr:
					imgSDK.BrightnessContrast(bm, 10, 30);
					break;
				case R.id.grey1:
					imgSDK.BrightnessContrast(bm, 10, 100);
					doConvertToGrey = true;
					break;
				case R.id.grey_chalkboard:
					imgSDK.LightTextsOnBlackBoard(bm);
					doConvertToGrey = true;
					break;
				case R.id.spy_shot:
					imgSDK.SpyShot(bm);
					break;
				}
				if (doConvertToGrey && !page.isGrey())
					page.setGrey(true);
			}
		};
	}

	/**
	 * Maps the chosen row of R.array.process_as to a menu id by position, so the array and arr
	 * must list the same ten entries in the same order. For example, the third row (which == 2)
	 * runs enhance(R.id.bw3).
	 */
	private void process_as() {
		new AlertDialog.Builder(getActivity())
				.setItems(R.array.process_as,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								int arr[] = new int[]{R.id.bw1, R.id.bw2,
										R.id.bw3, R.id.autocolor_clbg,
										R.id.grey_chalkboard, R.id.spy_shot,
										R.id.grey1, R.id.receipt,
										R.id.clbg_bright, R.id.clbg_ocr};
								enhance(arr[which]);
							}
						}).show();
	}

	/**
	 * Moves the current page's history forward, then reloads its view and the menu so the
	 * undo/redo items follow canUndo and canRedo again.
	 */
	private void redo() {
		int index = Document.getCurPage();
		Page page = Document.getDoc().getPage(index);
		page.redo();
		updateCurPage();
		updateMenu();
	}

	/**
	 * Exports the current page as a JPEG. On API 19 and above, without the export-folder
	 * preference, the system document picker creates the target, and the copy happens later in
	 * onActivityResult under IMAGE_WRITE_CODE. Otherwise a dialog asks for a file name inside the
	 * pages folder and copies the file directly.
	 */
	private void saveImg() {
		if ((Build.VERSION.SDK_INT >= 19)
				&& !Prefs.getUseExportFolder(getActivity())) {
			// The page number is shown one-based: with current index 2 the suggested title is the
			// project name plus " Page 3.jpg".
			String fileNameToCopy = Document.getDoc()
					.getNormalizedProjectName()
					+ " Page "
					+ Integer.toString(Document.getCurPage() + 1) + ".jpg";
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_TITLE, fileNameToCopy);
			startActivityForResult(intent, Globals.IMAGE_WRITE_CODE);
		} else {
			final Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.dialog_imgfilename);
			CheckBox cb = (CheckBox) dialog
					.findViewById(R.id.do_not_use_default_folder);
			cb.setChecked(Prefs.getDoNotUseDefaultFolder(getActivity()));
			// The checkbox is filled from preferences but never shown.
			cb.setVisibility(View.GONE);
			dialog.setTitle(getActivity().getString(R.string.dialog_title));

			String defaultFileName = Document.getDoc()
					.getNormalizedProjectName()
					+ " Page "
					+ Integer.toString(Document.getCurPage() + 1);
			EditText editText;
			editText = (EditText) dialog.findViewById(R.id.to);
			editText.setText(defaultFileName);
			String folderName = getActivity().getString(R.string.in) + "\n"
					+ Globals.pagesFolder(getActivity());
			TextView tv = (TextView) dialog.findViewById(R.id.in);
			tv.setText(folderName);

			// set up button
			View cancelButton = dialog.findViewById(R.id.CancelBtn);
			cancelButton
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			// set up button
			View okButton = dialog.findViewById(R.id.OKBtn);
			okButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText editText = (EditText) dialog
							.findViewById(R.id.to);
					String fileNameToCopy = editText.getText().toString();
					// The typed name is normalized and ".jpg" is appended. The folder is read
					// again at click time, so a folder picked with btnChoose after the dialog
					// opened is the one used.
					String fileNameDst = Globals.pagesFolder(getActivity()) + "/"
							+ Utils.normalizeFName(fileNameToCopy) + ".jpg";
					String fileNameSrc = Document.getDoc()
							.getPage(Document.getCurPage()).getPageFileName();
					dialog.dismiss();
					// The media scan and the toast follow only a successful copy; a failed copy
					// gives no message.
					if (Utils.copyFile(fileNameSrc, fileNameDst)) {
						File f = new File(fileNameDst);
						new SingleMediaScanner(getActivity(), f);
						String text = getString(R.string.folder_file_saved_to)
								+ " " + fileNameDst;
						Toast toast = Toast.makeText(getActivity(), text,
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			});
			// set up button
			View mBtn = dialog.findViewById(R.id.btnChoose);
			mBtn.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {

					OnHandleFileListener onHandleFileListener = new OnHandleFileListener() {
						@Override
						public void handleFile(final String filePath, final boolean ownProvider) {
							// The chosen folder is stored as the pages directory, and the dialog's
							// label is rewritten to show it.
							new Utils.SetDirWithOwnedAlert(getActivity(), ownProvider) {
								@Override
								void setDir(Activity activity) {
									Prefs.setPagesDir(getActivity(), filePath);
									String folderName = getActivity().getString(
											R.string.in)
											+ "\n"
											+ Globals.pagesFolder(getActivity());
									TextView tv = (TextView) dialog
											.findViewById(R.id.in);
									tv.setText(folderName);
								}
							};
						}
					};

					FileSelector fileSelector = new FileSelector(getActivity(),
							FileOperation.FOLDER_SAVE_IMG,
							onHandleFileListener, null);
					fileSelector.show();
				}
			});

			dialog.show();
		}
	}

	private void saveJPEGs() {
		JPEGsSaver.saveJPEGs(this);
	}

	private void undo() {
		int index = Document.getCurPage();
		Page page = Document.getDoc().getPage(index);
		page.undo();
		updateCurPage();
		updateMenu();
	}

	/**
	 * Reloads every page view that currently exists in the container, found by its string tag;
	 * pages with no live view are skipped. It passes false to getPageBitmap, whereas updateCurPage
	 * passes true.
	 */
	private void updateAllPages() {
		int c = Document.getDoc().numPages();
		for (int i = 0; i < c; i++) {
			String ind = Integer.toString(i);
			if (pagerContainer != null) {
				ZoomImageView tmp = (ZoomImageView) pagerContainer
						.findViewWithTag(ind);
				if (tmp != null) {
					tmp.setImageBitmap(Document.getDoc().getPage(i)
							.getPageBitmap(false));
				}
			}
		}
	}

	/**
	 * With no pages the pager is hidden. Otherwise it is shown, and only the view for the current
	 * index is reloaded. The non-empty branch uses pager and mAdapter without a null check, so it
	 * needs onCreateView to have run.
	 */
	final void updateCurPage() {
		if (mAdapter.getCount() == 0) {
			if (pager != null) {
				pager.setVisibility(View.INVISIBLE);
			}
		} else {
			pager.setVisibility(View.VISIBLE);
			int i = Document.getCurPage();
			String ind = Integer.toString(i);
			if (pagerContainer != null) {
				ZoomImageView tmp = (ZoomImageView) pagerContainer
						.findViewWithTag(ind);
				if (tmp != null) {
					Page page = Document.getDoc().getPage(i);
					// A null page blanks the view rather than leaving the previous bitmap on
					// screen.
					if (page != null)
						tmp.setImageBitmap(page.getPageBitmap(true));
					else
						tmp.setImageBitmap(null);
				}
			}
		}
	}

	final void updateMenu() {
		superUpdateMenu();
	}

	/**
	 * Each item is null-checked because the menu passed in may not contain it. With no current
	 * page both items are hidden.
	 */
	private void updateUndoRedo(final Menu menu) {
		if (menu != null) {
			int index = Document.getCurPage();
			final Page page = Document.getDoc().getPage(index);
			if (page == null) {
				if (menu.findItem(R.id.undo) != null)
					menu.findItem(R.id.undo).setVisible(false);
				if (menu.findItem(R.id.redo) != null)
					menu.findItem(R.id.redo).setVisible(false);
			} else {
				if (menu.findItem(R.id.undo) != null)
					menu.findItem(R.id.undo).setVisible(page.canUndo());
				if (menu.findItem(R.id.redo) != null)
					menu.findItem(R.id.redo).setVisible(page.canRedo());
			}
		}
	}

	/**
	 * Opens AdjustmentActivity for a result; RESULT_OK under ADJUSTMENT_CODE reloads the current
	 * page and the menu in onActivityResult.
	 */
	void adjustment() {
		String ind = Integer.toString(Document.getCurPage());
		float zoom = 1;
		if (pagerContainer != null) {
			ZoomImageView tmp = (ZoomImageView) pagerContainer
					.findViewWithTag(ind);
			if (tmp != null)
				zoom = tmp.getCurrentZoom();
		}

		Intent intent = new Intent(getActivity(), AdjustmentActivity.class);
		startActivityForResult(intent, Globals.ADJUSTMENT_CODE);
	}

	public void collapse() {
		expanded = false;
		updateMenu();
	}

	/**
	 * Reached through RotateCallback, which the adapter registers on each page view. It refreshes
	 * the host list's icons in two-pane mode, then the menu.
	 */
	@Override
	public void curPageRotated() {
		if (twoPaneMode) {
			((PagesListActivity) getActivity()).updateIcons();
		}
		updateMenu();
	}

	/**
	 * The adapter is notified first, so the pager sees the new page count before the current page
	 * is redrawn.
	 */
	public void docChanged() {
		mAdapter.notifyDataSetChanged();
		updateCurPage();
	}

	/**
	 * The rename prompt appears at most once per document: the flag is set before the dialog
	 * opens, so even dismissing it without a button skips the prompt next time. Both buttons save
	 * and go back to PagesListActivity with CLEAR_TOP, and OK with an empty name stores the system
	 * "untitled" string. Once the prompt has been shown, later calls only navigate, without saving
	 * here.
	 */
	protected void done() {
		Document doc = Document.getDoc();
		if (!doc.askedForChangeName()) {
			Document.getDoc().setAskedForChangeName(true);
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle(getString(R.string.set_document_name));

			final EditText input = new EditText(getActivity());
			input.setText(Document.getDoc().getProjectName());
			alert.setView(input);

			alert.setPositiveButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int whichButton) {
							String name = input.getText().toString();
							if (name.length() == 0)
								name = getActivity().getString(
										android.R.string.untitled);
							Document.getDoc().setProjectName(name);
							Document.getDoc().save();
							Intent intent = new Intent(getActivity(),
									PagesListActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
			alert.setNegativeButton(getString(android.R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int whichButton) {
							Document.getDoc().save();
							Intent intent = new Intent(getActivity(),
									PagesListActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
			alert.show();
		} else {
			Intent intent = new Intent(getActivity(), PagesListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

	}

	/**
	 * Hands the current view's zoom to DrawActivity, or 1 when the container or view is missing;
	 * the result returns under DRAW_CODE.
	 */
	void draw() {
		String ind = Integer.toString(Document.getCurPage());
		float zoom = 1;
		if (pagerContainer != null) {
			ZoomImageView tmp = (ZoomImageView) pagerContainer
					.findViewWithTag(ind);
			if (tmp != null)
				zoom = tmp.getCurrentZoom();
		}

		Intent intent = new Intent(getActivity(), DrawActivity.class);
		intent.putExtra("com.jetscanlite.view_fitscale", zoom);
		startActivityForResult(intent, Globals.DRAW_CODE);
	}

	public void expand() {
		expanded = true;
		updateMenu();
	}

	/**
	 * Only draw support decides this menu; two-pane mode plays no part.
	 */
	@Override
	public int getABarMenuID() {
		if (Customization.supportDraw()) {
			return R.menu.abar_menu;
		} else {
			return R.menu.abar_menu_nodraw;
		}
	}

	/**
	 * Four possible resources: draw support picks the draw or nodraw variant, and twoPaneMode
	 * picks the two-pane or single-pane one.
	 */
	@Override
	public int getMenuID() {
		if (Customization.supportDraw()) {
			if (twoPaneMode)
				return R.menu.page_twopane;
			else
				return R.menu.page;
		} else {
			if (twoPaneMode)
				return R.menu.page_twopane_nodraw;
			else
				return R.menu.page_nodraw;
		}
	}

	@Override
	public int getTBarMenuID() {
		if (Customization.supportDraw()) {
			return R.menu.tbar_menu;
		} else {
			return R.menu.tbar_menu_nodraw;
		}

	}

	/**
	 * Handlers are tried in order: JPEGsSaver, then CameraUtils, each returning early when it
	 * claims the result. The remaining request codes are matched one by one. Every branch requires
	 * RESULT_OK, so a cancelled result changes nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK)
			if (JPEGsSaver.ProcessResult(getActivity(), requestCode,
					resultCode, data))
				return;
		if (resultCode == Activity.RESULT_OK
				&& CameraUtils.ProcessResult(getActivity(), requestCode,
				resultCode, data, false, "")) {
			// Camera pages change the page count, so the adapter is notified before moving on to
			// SelectAreaActivity. With auto-select on, a bounds calculation is started first.
			mAdapter.notifyDataSetChanged();
			if (Prefs.getAutoSelect(getActivity()))
				Globals.startProcess(getActivity(), Processor.PROCESS.PROCESS_CALCBOUNDS,
						false, false);
			Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		}
		if ((requestCode == Globals.DRAW_CODE || requestCode == Globals.ADJUSTMENT_CODE)
				&& resultCode == Activity.RESULT_OK) {
			updateCurPage();
			updateMenu();
		}

		if (requestCode == Globals.ADDSIGN_CODE
				&& resultCode == Activity.RESULT_OK) {
			updateAllPages();
		}
		// Creating the first signature leads straight into placing it; that ADDSIGN result then
		// reloads all pages through the branch above.
		if (requestCode == Globals.NEWSIGN_CODE
				&& resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent(getActivity(), AddSignActivity.class);
			startActivityForResult(intent, Globals.ADDSIGN_CODE);
		}

		if (requestCode == Globals.PDF_WRITE_CODE
				&& resultCode == Activity.RESULT_OK) {
			PDFUtils.ProcessResult(this, requestCode, resultCode, data);
		}
		if (requestCode == Globals.IMAGE_WRITE_CODE
				&& resultCode == Activity.RESULT_OK) {
			// The current page file is copied into the stream opened on the picker's URI.
			// uri.getPath is used only for the media scan (when such a file exists) and the toast
			// text.
			String fileNameSrc = Document.getDoc()
					.getPage(Document.getCurPage()).getPageFileName();
			Uri uri = data.getData();
			String filePathDst;
			try {
				if (Utils.copyFile(fileNameSrc, getActivity()
						.getContentResolver().openOutputStream(uri))) {
					filePathDst = uri.getPath();
					if (filePathDst != null) {
						File f = new File(filePathDst);
						if (f.exists()) {
							new SingleMediaScanner(getActivity(), f);
						}
						String text = getString(R.string.folder_file_saved_to)
								+ " " + filePathDst;
						Toast toast = Toast.makeText(getActivity(), text,
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			} catch (FileNotFoundException e) {
				// openOutputStream throws this when the URI cannot be opened for writing.
				Toast.makeText(getActivity(), R.string.file_not_saved, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Recomputes two-pane mode. The custom share view is built only in single-pane mode, and only
	 * when an action bar exists.
	 */
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Cleared so the automatic adjustment in onStateChanged can fire again after this attach.
		adjustmentStarted = false;

		if (activity instanceof PagesListActivity)
			twoPaneMode = true;
		else
			twoPaneMode = false;

		// The host must be an ActionBarActivity. With no support action bar the share setup is
		// skipped, but twoPaneMode is already set.
		ActionBar ab = ((ActionBarActivity) activity).getSupportActionBar();
		if (ab == null)
			return;

		if (!twoPaneMode) {
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP
					| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

			View v;

			// Before Ice Cream Sandwich the activity itself is the inflation context instead of
			// the action bar's themed context.
			v = View.inflate(
					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? ab
							.getThemedContext() : getActivity()),
					R.layout.cool_menu_popup, null);

			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(Gravity.RIGHT);
			ab.setCustomView(v, lp);

			myShareActionProvider = new ShareActionProvider(getActivity());
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("application/pdf");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, Document.getDoc()
					.getProjectName());
			// The share intent points at a file path that may not exist yet; the listener below
			// writes the whole document as a PDF there when a target is chosen.
			pathToSend = Utils.tmpPdfFile(activity, Document.getDoc()
					.getNormalizedProjectName());

			File file = new File(pathToSend);
			Uri uri = Uri.fromFile(file);

			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

			myShareActionProvider.setShareIntent(shareIntent);

			shareListener = new ShareActionProvider.OnShareTargetSelectedListener() {

				@Override
				public boolean onShareTargetSelected(ShareActionProvider provider,
						Intent intent) {
					PDFUtils.saveDocAsPDF(Document.getDoc(), activity,
							pathToSend);
					return false;
				}
			};

			myShareActionProvider.setOnShareTargetSelectedListener(shareListener);

			ActivityChooserView chooserView = (ActivityChooserView) v.findViewById(R.id.activity_chooser_view);
			chooserView.setProvider(myShareActionProvider);
			// Share history is kept in "share_history.xml" through ActivityChooserModel.
			chooserView.setActivityChooserModel(ActivityChooserModel
					.get(activity, "share_history.xml"));

			// Set expand icon
			TypedValue outTypedValue = new TypedValue();
			// The expand icon is resolved from the theme's actionModeShareDrawable attribute.
			activity.getTheme()
					.resolveAttribute(R.attr.actionModeShareDrawable,
							outTypedValue, true);
			Drawable drawable = activity.getResources().getDrawable(
					outTypedValue.resourceId);
			chooserView.setExpandActivityOverflowButtonDrawable(drawable);
			chooserView.setDefaultActionButtonContentDescription(R.string.abc_shareactionprovider_share_with);
			chooserView.setExpandActivityOverflowButtonContentDescription(R.string.abc_shareactionprovider_share_with_application);

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for the framework to call onCreateOptionsMenu and onOptionsItemSelected on this
		// fragment.
		setHasOptionsMenu(true);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		superOnCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.page_fragment, container, false);

		// The ad area stays only in the lite build with ads enabled; if either condition fails, it
		// is hidden when the layout has it.
		if ((!Customization.liteVersion(getActivity(), R.id.lite_version))
				|| (AdsManager.useAds == 0)) {
			if (view.findViewById(R.id.layout_for_ads) != null)
				view.findViewById(R.id.layout_for_ads).setVisibility(View.GONE);
		}

		pager = (ViewPager) view.findViewById(R.id.view_pager);

		// A new adapter is created for each view, bound to this fragment, so its pages can reach
		// pagerContainer and the rotate callback.
		mAdapter = new MyPagerAdapter(this);
		pager.setAdapter(mAdapter);

		// The processor gets the activity once the adapter exists: a job that already ended is
		// reported at once.
		Processor processor = Globals.getProcessor();
		if (processor != null) {
			processor.setActivity(getActivity());
		}

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// The page being left loses its undo/redo history before the current index moves, so
			// history does not carry over to another page. The host activity is then told, and
			// twoPaneMode decides which activity type it is cast to.
			public void onPageSelected(int position) {
				Document.getDoc().getPage(Document.getCurPage())
						.deleteUndoRedo();
				Document.setCurPage(position);
				updateMenu();
				if (twoPaneMode)
					((PagesListActivity) getActivity()).setCurPage();
				else
					((PageActivity) getActivity()).setCurPage();
			}
		});

		return view;
	}

	/**
	 * Also discards the history of whichever page is current when the fragment is destroyed; a
	 * null page from getPage is skipped.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		int index = Document.getCurPage();
		Page page = Document.getDoc().getPage(index);
		if (page != null)
			Document.getDoc().getPage(index).deleteUndoRedo();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return processCommand(item.getItemId());
	}

	/**
	 * Several captured pictures lead to the page list; a single picture goes to cropping
	 * (onPictureTaken).
	 */
	@Override
	public void onMultiplePicturesTaken() {
		startActivity(new Intent(getActivity(), PagesListActivity.class));
	}

	/**
	 * Ids not claimed by processCommand go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (processCommand(item.getItemId())) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPictureTaken() {
		startActivity(new Intent(getActivity(), SelectAreaActivity.class));
	}

	/**
	 * Reloads every live view, so the pages are current again after onStop released their bitmaps.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateAllPages();
	}

	/**
	 * Unless the preset maps to PROCESS_CROP, every state change reloads the current page; with
	 * PROCESS_CROP only STATE_PROCESSED does. With preset 0, the first such reload after attach
	 * also opens the adjustment screen, and adjustmentStarted keeps it from opening again.
	 */
	public void onStateChanged(Processor.STATE newState) {
		Processor.PROCESS proc = Processor.presetIndexToProcess(Prefs.getPreset(getActivity()));
		if (proc != Processor.PROCESS.PROCESS_CROP
				|| newState == Processor.STATE.STATE_PROCESSED) {
			updateCurPage();
			if (!adjustmentStarted && Prefs.getPreset(getActivity()) == 0) {
				adjustmentStarted = true;
				adjustment();
			}
		}
	}

	/**
	 * Releases the bitmaps of all live page views while the fragment is stopped; onResume loads
	 * them again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (mAdapter != null)
			mAdapter.freeAll();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Moves the pager to Document's current index once the view exists.
		setCurPage();

		if (Customization.showAds) {
			AdsManager.startAdsInView(getActivity());
			AdsManager.showFullScreenAd(getActivity());
		}
	}

	/**
	 * Shared by options-menu and popup-menu clicks. It returns true for every id it handles and
	 * false otherwise, so callers can fall back.
	 */
	@Override
	public boolean processCommand(int item) {
		int index;
		Page page;
		switch (item) {

			// handled elsewhere; only consumed here
			case R.id.next:
			case R.id.prev:
			case R.id.page_menu:
				return true;
			case R.id.camera:
				PageFragment.this.camera();
				return true;
			case R.id.crop:
				Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			case R.id.adjust:
				PageFragment.this.adjustment();
				return true;
			case R.id.done:
				PageFragment.this.done();

				return true;
			case R.id.undo:
				PageFragment.this.undo();
				return true;
			case R.id.redo:
				PageFragment.this.redo();
				return true;
			case R.id.process_as:
				PageFragment.this.process_as();
				return true;
			// Each filter id is passed on unchanged, so each needs a matching case in enhance's
			// switch.
			case R.id.clean_background:
			case R.id.adaptivethreshold:
			case R.id.bw1:
			case R.id.bw2:
			case R.id.bw3:
			case R.id.grey1:
			case R.id.autocolor_clbg:
			case R.id.grey_chalkboard:
			case R.id.spy_shot:
			case R.id.clbg_bright:
			case R.id.clbg_ocr:
			case R.id.receipt:
			case R.id.bright1:
			case R.id.invert:
			case R.id.auto_enhance:
			case R.id.bright4:
			case R.id.denoise:
			case R.id.whitepaper:
			case R.id.rgb2gray:
				PageFragment.this.enhance(item);
				return true;
			case R.id.draw:
				draw();
				return true;
			case R.id.add_sign:
				sign();
				return true;
			case R.id.pdf_multiimg:
				PDFUtils.saveDocAsPDF(this);
				return true;
			case R.id.img_multiimg:
				saveJPEGs();
				return true;
			case R.id.pdf_onepage:
				// Sends only when the index names an existing page. The title uses a one-based
				// number: index 0 gives the project name plus " Page 1".
				index = Document.getCurPage();
				if (index != -1 && index < Document.getDoc().numPages()) {
					page = Document.getDoc().getPage(index);
					page.send(
							getActivity(),
							Document.getDoc().getProjectName()
									+ " Page "
									+ Integer.toString(index
									+ 1));
				}
				return true;
			case R.id.img_onepage:
				saveImg();
				return true;
			case R.id.print:
				PDFUtils.printPDF(getActivity());
				return true;
			case R.id.print_page:
				PDFUtils.printCurPage(getActivity());
				return true;
			case R.id.send_doc:
				Document.getDoc().sendzip(getActivity());
				return true;
			case R.id.quickMail:
				new QuickMail(getActivity(), Document.getDoc(), false);
				return true;
		}

		return false;
	}

	/**
	 * Smooth-scrolls to Document's current index, skipped before the view exists; the menu is
	 * refreshed either way.
	 */
	public void setCurPage() {
		if (pager != null)
			pager.setCurrentItem(Document.getCurPage(), true);
		updateMenu();
	}

	/**
	 * With no saved signature the user first creates one under NEWSIGN_CODE, and onActivityResult
	 * then opens AddSignActivity.
	 */
	void sign() {
		if (SignUtils.numSigns(getActivity()) == 0) {
			Intent intent = new Intent(getActivity(), NewSignActivity.class);
			startActivityForResult(intent, Globals.NEWSIGN_CODE);
		} else {
			Intent intent = new Intent(getActivity(), AddSignActivity.class);
			startActivityForResult(intent, Globals.ADDSIGN_CODE);
		}
	}

	/**
	 * Replacing the adapter makes the pager build all page views afresh.
	 */
	public void updateWholePager() {
		mAdapter = new MyPagerAdapter(this);
		pager.setAdapter(mAdapter);
	}

	/**
	 * Page group visibility changes only in two-pane mode, following expanded; single-pane mode
	 * leaves the group as inflated.
	 */
	@Override
	public void updateMenu(final Menu menu) {
		if (menu == null)
			return;

		if (twoPaneMode) {
			if (expanded) {
				menu.setGroupVisible(R.id.page_group, true);
			} else {
				menu.setGroupVisible(R.id.page_group, false);
			}
		}

		updateUndoRedo(menu);
	}
}
