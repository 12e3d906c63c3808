/*
 * Moves pages between the app's Document, a list of page image files, and PDF files, for import,
 * export and printing. Import renders each PDF page with PDFiumCore into a JPEG temp file, which
 * either starts a new Document or is appended as a page. Content URIs without a readable file path
 * are first copied to a temp PDF. Export and printing use PDFWriter or PDFWriterOld, chosen by a
 * preference, or the platform print framework on API 19 and up. Slow work runs in
 * TaskWithProgress.process(), and results travel through the shared Globals.error and
 * Globals.errorString, which postprocess() reads to choose between an error message and a success
 * action.
 */
package com.zenvetec.jetscanlite;

import static com.zenvetec.jetscanlite.Globals.ERROR.ERROR_FILE;
import static com.zenvetec.jetscanlite.Globals.ERROR.ERROR_LANG;
import static com.zenvetec.jetscanlite.Globals.ERROR.ERROR_MEMORY;
import static com.zenvetec.jetscanlite.Globals.ERROR.ERROR_OK;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.support.v4.app.Fragment;
import android.support.v4.print.PrintHelper;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mixaimaging.pdfreader.PDFiumCore;
import com.galdatec.FileSelector.FileOperation;
import com.galdatec.FileSelector.FileSelector;
import com.galdatec.FileSelector.OnHandleFileListener;
import com.galdatec.pdfwriter.PDFWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class PDFUtils {

	/**
	 * Print attributes give sizes in mils, thousandths of an inch, so dpi times mils divided by
	 * this gives pixels; at 300 dpi an 8500-mil width is 2550 pixels.
	 */
	private static final int MILS_IN_INCH = 1000;

	/**
	 * Handles the document picker result that openPDF requests on API 19 and up, importing the
	 * chosen PDF on a background task. On success, an activity implementing
	 * ImageFileUtils.Callbacks is told that pages were added.
	 */
	public static void ProcessOpenPDFResult(final Activity activity, int requestCode, int resultCode, final Intent data,
			final boolean newDoc, final String folder) {
		new TaskWithProgress(activity) {
			@Override
			void process() {
				// Failures are swallowed so that postprocess still runs; it shows the error this
				// import recorded, or else notifies the activity.
				Globals.error = ERROR_OK;
				try {
					loadUriPdf(data.getData(), activity, newDoc, folder);
				} catch (Exception x) {
				}
			}

			@Override
			void postprocess() {
				if (Globals.error != ERROR_OK)
					Globals.showError(activity);
				else if (activity instanceof ImageFileUtils.Callbacks)
					((ImageFileUtils.Callbacks) activity).onMultiplePicturesTaken();
			}
		};
	}

	/**
	 * Handles the create-document result for a PDF export. The output stream for the chosen URI is
	 * opened before the task starts, so a FileNotFoundException ends the export before any
	 * rendering; the open stream is then passed to the OutputStream overload of saveDocAsPDF.
	 */
	public static void ProcessResult(final Fragment fragment, int requestCode, int resultCode, final Intent data) {

		try {
			final Uri uri = data.getData();
			final OutputStream stream = fragment.getActivity().getContentResolver().openOutputStream(uri);
			new TaskWithProgress(fragment.getActivity()) {

				@Override
				void process() {
					saveDocAsPDF(Document.getDoc(), fragment.getActivity(), stream);
				}

				@Override
				void postprocess() {
					if (Globals.error != ERROR_OK) {
						Globals.showError(fragment.getActivity());
					} else {
						// A URI may have no path; the export still succeeded, but no toast is
						// shown.
						String path = uri.getPath();
						if (path != null) {
							String msg = fragment.getActivity().getString(R.string.pdf_saved) + " " + path;

							Toast toast = Toast.makeText(fragment.getActivity(), msg, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}
				}
			};
		} catch (FileNotFoundException x) {
		}
	}

	/**
	 * Imports every page of the PDF at path, each rendered with maxSize as both size arguments and
	 * written as a JPEG at quality 85. One temp file is overwritten for every page, so each page
	 * is handed to Document before the next one is rendered. Any exception stops the import, keeps
	 * the pages already added and records ERROR_FILE.
	 */
	static void loadPDF(Activity activity, boolean newDoc, String path, String folder, String projectName) {
		try {
			PDFiumCore PDFCore = new PDFiumCore(activity, path);
			int numPages = PDFCore.getNumPages();
			int maxSize = Prefs.getMaxImageSize(activity);
			// A stored maximum of 0 falls back to 2048.
			if (maxSize == 0)
				maxSize = 2048;
			String tempFileName = Utils.tmpImageFile(activity, "tmp");
			for (int i = 0; i < numPages; i++) {
				Bitmap b = PDFCore.createBitmap(maxSize, maxSize, i);

				FileOutputStream stream = new FileOutputStream(new File(tempFileName));
				try {
					b.compress(Bitmap.CompressFormat.JPEG, 85, stream);
				} finally {
					stream.close();
				}
				b.recycle();

				// With newDoc, the first page creates the document and later pages are appended; a
				// 3-page PDF gives newDoc for page 1 and addPage for pages 2 and 3. Without
				// newDoc, all pages go into the current document.
				if ((i == 0) && newDoc) {
					Document.newDoc(activity, tempFileName, true, folder);
					// The project name is the caller's file name, e.g. "scan.pdf" as
					// File.getName() returns it, and is saved right away.
					if (projectName != null && projectName.length() > 0) {
						Document.getDoc().setProjectName(projectName);
						Document.getDoc().save();
					}
				} else {
					Document.getDoc().addPage(tempFileName, true);
				}
			}
		} catch (Exception e) {
			Globals.error = ERROR_FILE;
			Globals.errorString = e.getMessage();
		}
	}

	/**
	 * Reads the PDF straight from disk when the URI resolves to an existing file, trying
	 * uri.getPath() and then ImageFileUtils.getPath. Otherwise the content is streamed through the
	 * ContentResolver into a temp PDF, and that copy is loaded.
	 */
	public static void loadUriPdf(Uri uri, Activity activity, boolean newDoc, String folder) {

		// The feature is gated by Customization.liteVersion for this id; when it reports true, the
		// user gets the not-in-free message and nothing is loaded.
		if (Customization.liteVersion(activity, 2131558648)) {
			Utils.notInFreeMessage(activity, 2131558648);
			return;
		}

		String path = uri.getPath();
		if (path == null)
			path = ImageFileUtils.getPath(activity, uri);

		if ((path != null) && (new File(path).exists())) {
			loadPDF(activity, newDoc, path, folder, new File(path).getName());
		} else {
			ContentResolver cr = activity.getContentResolver();
			InputStream file = null;
			try {
				file = cr.openInputStream(uri);
				String tmpPath = writeTmpFile(activity, file);
				if ((tmpPath != null) && (new File(tmpPath).exists())) {
					// A project name is passed only when some path was resolved, even though that
					// path was not a readable file.
					loadPDF(activity, newDoc, tmpPath, folder, path == null ? null : new File(path).getName());
				}
			} catch (Exception e) {
				Globals.error = ERROR_FILE;
				Globals.errorString = e.getMessage();
			}
		}
	}

	/**
	 * On API 19 and up, unless the export-folder preference is set, this opens the system PDF
	 * picker, and the result comes back under Globals.PDF_LOAD_CODE. Otherwise it falls back to
	 * the in-app file selector.
	 */
	public static void openPDF(Activity activity, boolean newDoc, String folder) {
		if (Customization.liteVersion(activity, 2131558648)) {
			Utils.notInFreeMessage(activity, 2131558648);
			return;
		}

		if ((Build.VERSION.SDK_INT >= 19) && !Prefs.getUseExportFolder(activity)) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/pdf");
			intent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.open_pdf));
			activity.startActivityForResult(intent, Globals.PDF_LOAD_CODE);
		} else {
			openPDFOld(activity, newDoc, folder);
		}
	}

	/**
	 * Same as the Activity variant, except that the picker is started from the fragment so the
	 * fragment receives the result.
	 */
	public static void openPDF(Fragment fragment, boolean newDoc, String folder) {
		Activity activity = fragment.getActivity();
		if (Customization.liteVersion(activity, 2131558648)) {
			Utils.notInFreeMessage(activity, 2131558648);
			return;
		}

		if ((Build.VERSION.SDK_INT >= 19) && !Prefs.getUseExportFolder(activity)) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/pdf");
			intent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.open_pdf));
			fragment.startActivityForResult(intent, Globals.PDF_LOAD_CODE);
		} else {
			openPDFOld(activity, newDoc, folder);
		}
	}

	/**
	 * Shows the in-app FileSelector limited to ".pdf". The chosen file's parent directory is
	 * stored as the next initial directory, and the file is then imported on a background task.
	 */
	public static void openPDFOld(final Activity activity, final boolean newDoc, final String folder) {
		OnHandleFileListener listener = new OnHandleFileListener() {
			@Override
			public void handleFile(final String filePath, boolean owned) {
				File path = new File(filePath);
				Prefs.setPDFInitialDir(activity, path.getParent());

				new TaskWithProgress(activity) {
					@Override
					void process() {
						Globals.error = ERROR_OK;
						try {
							loadPDF(activity, newDoc, filePath, folder, new File(filePath).getName());
						} catch (Exception x) {
						}
					}

					@Override
					void postprocess() {
						if (Globals.error != ERROR_OK)
							Globals.showError(activity);
						else if (activity instanceof ImageFileUtils.Callbacks)
							((ImageFileUtils.Callbacks) activity).onMultiplePicturesTaken();
					}
				};
			}
		};

		String[] ext = { ".pdf" };
		FileSelector fsd = new FileSelector(activity, FileOperation.LOAD, listener, ext);
		fsd.show();
	}

	/**
	 * On API 19 and up with print support, this prints the current page image through PrintHelper.
	 * A current page of -1 or one past the end does nothing. Older systems render the page to a
	 * temp PDF named with a 1-based number, so index 0 gives "Page 1", and send it to
	 * PrintDialogActivity.
	 */
	public static void printCurPage(final Activity activity) {
		if ((Build.VERSION.SDK_INT >= 19) && PrintHelper.systemSupportsPrint()) {
			int page = Document.getCurPage();
			if ((page != -1) && (page < Document.getDoc().numPages())) {
				printPageKitKat(activity, page);
			}
		} else {
			String fName = "Page " + Integer.toString(Document.getCurPage() + 1);
			final String path = Utils.tmpPdfFile(activity, fName);
			new TaskWithProgress(activity) {

				@Override
				void process() {
					saveCurPageAsPDF(activity, path);
				}

				@Override
				void postprocess() {
					if (Globals.error != ERROR_OK) {
						Globals.showError(activity);
					} else {
						Intent intent = new Intent(activity, PrintDialogActivity.class);
						intent.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
						intent.putExtra("title", Document.getDoc().getProjectName());
						activity.startActivity(intent);
					}
				}
			};

		}
	}

	/**
	 * Prints the whole document through the print framework on API 19 and up. Older systems write
	 * a temp PDF named after the project and send it to PrintDialogActivity.
	 */
	public static void printPDF(final Activity activity) {
		if (Build.VERSION.SDK_INT >= 19) {
			printPDFKitKat(activity);
		} else {
			final String path = Utils.tmpPdfFile(activity, Document.getDoc().getNormalizedProjectName());
			new TaskWithProgress(activity) {

				@Override
				void process() {
					saveDocAsPDF(Document.getDoc(), activity, path);
				}

				@Override
				void postprocess() {
					if (Globals.error != ERROR_OK) {
						Globals.showError(activity);
					} else {
						Intent intent = new Intent(activity, PrintDialogActivity.class);
						intent.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
						intent.putExtra("title", Document.getDoc().getProjectName());
						activity.startActivity(intent);
					}
				}
			};
		}
	}

	@SuppressLint("NewApi")
	public static void printPDFKitKat(final Activity activity) {
		PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
		String jobName = activity.getString(R.string.app_name);
		PrintDocumentAdapter pda = new PrintDocumentAdapter() {
			private PrintDocumentInfo mDocumentInfo;
			private Context mPrintContext;
			private PrintAttributes mPrintAttributes;
			// Values cached by onLayout: onWrite sizes its pages from them, and onLayout compares
			// against them to report whether the layout changed.
			int mRenderPageWidth, mRenderPageHeight, mRenderDpi;

			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
					CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
				if (cancellationSignal.isCanceled()) {
					callback.onLayoutCancelled();
				} else {
					boolean layoutNeeded = false;
					// The larger of the two resolutions is used, so both axes share one scale.
					int dpi = Math.max(newAttributes.getResolution().getHorizontalDpi(),
							newAttributes.getResolution().getVerticalDpi());
					mRenderDpi = dpi;
					// At 300 dpi, 250-mil side margins are 75 px each, so an 8500-mil Letter width
					// leaves 2550 - 150 = 2400 px.
					int leftMargins = (int) ((dpi * (float) newAttributes.getMinMargins().getLeftMils()) / MILS_IN_INCH);
					int rightMargins = (int) ((dpi * (float) newAttributes.getMinMargins().getRightMils()) / MILS_IN_INCH);
					int renderWidth = (int) ((dpi * (float) newAttributes.getMediaSize().getWidthMils()) / MILS_IN_INCH)
							- leftMargins - rightMargins;
					// The first layout always counts as changed, because the cached sizes start at
					// 0.
					if (mRenderPageWidth != renderWidth) {
						mRenderPageWidth = renderWidth;
						layoutNeeded = true;
					}
					int topMargins = (int) ((dpi * (float) newAttributes.getMinMargins().getTopMils()) / MILS_IN_INCH);
					int bottomMargins = (int) ((dpi * (float) newAttributes.getMinMargins().getBottomMils()) / MILS_IN_INCH);
					int renderHeight = (int) ((dpi * (float) newAttributes.getMediaSize().getHeightMils()) / MILS_IN_INCH)
							- topMargins - bottomMargins;
					if (mRenderPageHeight != renderHeight) {
						mRenderPageHeight = renderHeight;
						layoutNeeded = true;
					}

					// With an unchanged printable size, the previous PrintDocumentInfo is returned
					// with changed set to false.
					if (!layoutNeeded) {
						callback.onLayoutFinished(mDocumentInfo, false);
						return;
					}

					try {

						// The page count is the whole document; onWrite then writes only the
						// ranges the framework asks for.
						PrintDocumentInfo info = new PrintDocumentInfo
								.Builder(Document.getDoc().getNormalizedProjectName())
								.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
								.setPageCount(Document.getDoc().numPages()).build();

						callback.onLayoutFinished(info, true);

						mDocumentInfo = info;
					} catch (Exception e) {
						callback.onLayoutFailed(null);
					}
				}
			}

			@Override
			public void onWrite(final PageRange[] pages, final ParcelFileDescriptor descriptor,
					final CancellationSignal cancellationSignal, final WriteResultCallback callback) {
				if (cancellationSignal.isCanceled()) {
					callback.onWriteCancelled();
				} else {

					// Writing runs on the AsyncTask thread pool. The cancellation signal is wired
					// to cancel(true), so a cancel from the print UI ends in onCancelled and
					// onWriteCancelled.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected void onPreExecute() {
							cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
								@Override
								public void onCancel() {
									cancel(true);
								}
							});
						}

						@Override
						protected Void doInBackground(Void... params) {
							try {
								FileOutputStream outFile = new FileOutputStream(descriptor.getFileDescriptor());

								PDFWriter.setLanguage(Document.getDoc().getOCRLanguage(activity));
								// On this path the PDF page size is the printable area computed in
								// onLayout, in inches, not the paper size from preferences.
								PDFWriter PDF = new PDFWriter(mRenderPageWidth / (float) mRenderDpi,
										mRenderPageHeight / (float) mRenderDpi);

								int nPages = pages.length;
								int maxPage = Document.getDoc().numPages() - 1;
								// Each requested range is walked in turn, with its end clamped to
								// the last page, which also bounds an open-ended range such as
								// PageRange.ALL_PAGES.
								for (int nPage = 0; nPage < nPages; nPage++) {
									for (int nPageNum = pages[nPage].getStart(); nPageNum <= Math.min(maxPage,
											pages[nPage].getEnd()); nPageNum++) {
										int pageNum = Math.max(0, Math.min(maxPage, nPageNum));
										String inPath = Document.getDoc().getPage(pageNum).getPageFileName();

										int box[] = new int[4];
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inJustDecodeBounds = true;
										BitmapFactory.decodeFile(inPath, options);
										PDF.getJPEGCenterImageBox(options.outWidth, options.outHeight, box);

										PDF.addJPEGCenter(inPath);

										// A new page is started after every page below the last
										// range's clamped end. For ranges [0-1] and [3-5] on a
										// 4-page document, pages 0, 1 and 3 are written, with new
										// pages after 0 and 1 but not after 3.
										if (nPageNum < Math.min(maxPage, pages[nPages - 1].getEnd()))
											PDF.newPage();
									}
								}
								// The requested ranges are reported back as written once the PDF
								// is rendered.
								PDF.render(outFile);

								callback.onWriteFinished(pages);
								outFile.close();
							} catch (UnsupportedEncodingException e) {
								Globals.error = ERROR_LANG;
								Globals.errorString = e.getMessage();
								callback.onWriteCancelled();
							} catch (IOException e) {
								Globals.error = ERROR_FILE;
								Globals.errorString = e.getMessage();
								callback.onWriteCancelled();
							} catch (Throwable t) {
								Globals.error = ERROR_MEMORY;
								Globals.errorString = t.getMessage();
								callback.onWriteCancelled();
							}
							return null;
						}

						protected void onCancelled(Void result) {
							callback.onWriteCancelled();
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				}
			}
		};
		printManager.print(jobName, pda, null);
	}

	/**
	 * Prints the stored image of one page through PrintHelper; a missing image file only logs the
	 * stack trace.
	 */
	private static void printPageKitKat(Activity activity, int page) {
		PrintHelper printHelper = new PrintHelper(activity);
		String imageFile = Document.getDoc().getPage(page).getPageFileName();
		Uri imageUri = Uri.fromFile(new File(imageFile));
		try {
			printHelper.printBitmap(activity.getString(R.string.app_name), imageUri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the current page as a one-page PDF at path. With no valid current page it returns
	 * before Globals.error is reset, so the value stays whatever it was. The new-PDF preference
	 * chooses PDFWriter or PDFWriterOld.
	 */
	public static void saveCurPageAsPDF(Activity activity, String path) {
		int page = Document.getCurPage();
		if ((page == -1) || (page >= Document.getDoc().numPages()))
			return;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		Globals.error = ERROR_OK;

		if (!Prefs.getUseNewPDF(activity)) {
			saveCurPageAsPDFOld(activity, path);
			return;
		}

		String inPath = Document.getDoc().getPage(page).getPageFileName();
		BitmapFactory.decodeFile(inPath, options);

		float s[] = new float[2];
		Prefs.getPaperSize(activity, s);
		float w, h;
		// An image wider than it is tall swaps the paper sides, so a paper size of {8.5, 11} with
		// a 3000×2000 image gives w = 11 and h = 8.5.
		if (options.outWidth > options.outHeight) {
			w = s[1];
			h = s[0];
		} else {
			w = s[0];
			h = s[1];
		}

		try {
			PDFWriter PDF = new PDFWriter(w, h);

			PDF.addJPEGCenter(Document.getDoc().getPage(page).getPageFileName());

			FileOutputStream outFile = new FileOutputStream(path);
			PDF.render(outFile);
			outFile.close();
		} catch (UnsupportedEncodingException e) {
			Globals.error = ERROR_LANG;
			Globals.errorString = e.getMessage();
		} catch (IOException e) {
			Globals.error = ERROR_FILE;
			Globals.errorString = e.getMessage();
		} catch (Throwable t) {
			Globals.error = ERROR_MEMORY;
			Globals.errorString = t.getMessage();
		}
	}

	/**
	 * Writes the current page with PDFWriterOld, which streams straight to the file: one JPEG is
	 * added, then finish() writes the rest. The page is sized from the paper preference in the
	 * same way as the caller.
	 */
	private static void saveCurPageAsPDFOld(Activity activity, String path) {
		int page = Document.getCurPage();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		String inPath = Document.getDoc().getPage(page).getPageFileName();
		BitmapFactory.decodeFile(inPath, options);

		float s[] = new float[2];
		Prefs.getPaperSize(activity, s);
		float w, h;
		if (options.outWidth > options.outHeight) {
			w = s[1];
			h = s[0];
		} else {
			w = s[0];
			h = s[1];
		}

		FileOutputStream outFile = null;
		try {
			outFile = new FileOutputStream(path);
			PDFWriterOld PDF = new PDFWriterOld(w, h, outFile);
			PDF.addJpegFile(inPath);
			PDF.finish();
			outFile.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Starts a whole-document export. On API 19 and up without the export-folder preference, this
	 * asks the system for a destination under Globals.PDF_WRITE_CODE. Otherwise a dialog offers a
	 * file name and lets the user change the PDFs folder before saving there on a background task.
	 */
	public static void saveDocAsPDF(final Fragment fragment) {
		final Activity activity = fragment.getActivity();

		if ((Build.VERSION.SDK_INT >= 19) && !Prefs.getUseExportFolder(fragment.getActivity())) {
			String curName = Document.getDoc().getNormalizedProjectName() + ".pdf";

			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/pdf");
			intent.putExtra(Intent.EXTRA_TITLE, curName);
			fragment.startActivityForResult(intent, Globals.PDF_WRITE_CODE);
		} else {

			final Dialog dialog = new Dialog(activity);
			dialog.setContentView(R.layout.set_filename_dialog);
			final CheckBox cbox = (CheckBox) dialog.findViewById(R.id.set_filename_checkbox);
			cbox.setChecked(Prefs.getDoNotUseDefaultFolder(activity));
			cbox.setVisibility(View.GONE);
			String title = activity.getString(R.string.exportPDF);
			dialog.setTitle(title);

			String name = Document.getDoc().getNormalizedProjectName();
			// The suggested name is made unique inside the current PDFs folder.
			String curName = Utils.uniqueFileName(Globals.pdfsFolder(activity), name, ".pdf");
			EditText projectNameEditText = (EditText) dialog.findViewById(R.id.set_filename_edit);
			projectNameEditText.setText(curName);

			String curFolder = activity.getString(R.string.ex_folder) + "\n" + Globals.pdfsFolder(activity);
			TextView tx = (TextView) dialog.findViewById(R.id.set_filename_folder);
			tx.setText(curFolder);

			Globals.error = ERROR_OK;

			View saveButton = dialog.findViewById(R.id.set_filename_save);
			saveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// The path is built when Save is clicked, from the edited name after
					// Utils.normalizeFName and the folder as it is at that moment, so a folder
					// changed in this dialog is used.
					final String path = Globals.pdfsFolder(activity) + "/"
							+ Utils.normalizeFName(
									((EditText) dialog.findViewById(R.id.set_filename_edit)).getText().toString())
							+ ".pdf";

					new TaskWithProgress(activity) {

						@Override
						void process() {
							saveDocAsPDF(Document.getDoc(), activity, path);
						}

						@Override
						void postprocess() {
							if (Globals.error != ERROR_OK) {
								Globals.showError(activity);
							} else {
								String msg = activity.getString(R.string.pdf_saved) + " " + path;

								Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						}
					};

					// The dialog closes at once while the export continues in the task.
					dialog.dismiss();
				}
			});

			View cancelButton = dialog.findViewById(R.id.set_filename_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			View folderButton = dialog.findViewById(R.id.set_filename_folder_edit);
			folderButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					OnHandleFileListener listener = new OnHandleFileListener() {
						@Override
						public void handleFile(final String filePath, boolean owned) {
							// A chosen folder is stored as the PDFs directory, and the dialog's
							// folder label is refreshed to show it.
							new Utils.SetDirWithOwnedAlert(activity, owned) {
								@Override
								void setDir(Activity activity) {
									Prefs.setPDFsDir(activity, filePath);
									String curFolder = activity.getString(R.string.ex_folder) + "\n"
											+ Globals.pdfsFolder(activity);
									TextView tx = (TextView) dialog.findViewById(R.id.set_filename_folder);
									tx.setText(curFolder);
								}
							};
						}
					};

					FileSelector fsd = new FileSelector(activity, FileOperation.FOLDER_SAVE_PDF, listener, null);
					fsd.show();
				}
			});

			dialog.show();
		}
	}

	/**
	 * Writes the document as a PDF to outFile. An empty document returns without writing anything
	 * or resetting Globals.error. The first page's orientation sets the paper orientation for
	 * every page.
	 */
	public static void saveDocAsPDF(Document doc, Activity activity, final OutputStream outFile) {
		if (doc.numPages() == 0)
			return;

		Globals.error = ERROR_OK;

		if (!Prefs.getUseNewPDF(activity)) {
			saveDocAsPDFOld(doc, activity, outFile);
			return;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(doc.getPage(0).getPageFileName(), options);

		float s[] = new float[2];
		Prefs.getPaperSize(activity, s);
		float w, h;
		if (options.outWidth > options.outHeight) {
			w = s[1];
			h = s[0];
		} else {
			w = s[0];
			h = s[1];
		}

		try {
			PDFWriter.setLanguage(doc.getOCRLanguage(activity));
			PDFWriter PDF = new PDFWriter(w, h);
			int nPages = doc.numPages();
			for (int i = 0; i < nPages; i++) {
				Page p = doc.getPage(i);
				String inPath = p.getPageFileName();

				int box[] = new int[4];
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(inPath, options2);
				PDF.getJPEGCenterImageBox(options2.outWidth, options2.outHeight, box);

				PDF.addJPEGCenter(inPath);
				// With the text preference on, the page's text layer is placed inside the image
				// box computed above from the image's pixel size.
				if (Prefs.getAddTextToPdf(activity)) {
					p.addTextLayer(PDF, box);
				}

				// New pages go only between pages, so N pages need N - 1 calls.
				if (i < nPages - 1)
					PDF.newPage();
			}
			PDF.render(outFile);
			outFile.close();
		} catch (UnsupportedEncodingException e) {
			Globals.error = ERROR_LANG;
			Globals.errorString = e.getMessage();
		} catch (IOException e) {
			Globals.error = ERROR_FILE;
			Globals.errorString = e.getMessage();
		} catch (Throwable t) {
			Globals.error = ERROR_MEMORY;
			Globals.errorString = t.getMessage();
		}
	}

	/**
	 * Opens path as a file and delegates to the stream overload. A failure to open or close the
	 * file records ERROR_FILE.
	 */
	public static void saveDocAsPDF(Document doc, Activity activity, String path) {
		FileOutputStream outFile;
		try {
			outFile = new FileOutputStream(path);
			saveDocAsPDF(doc, activity, outFile);
			outFile.close();
		} catch (IOException e) {
			Globals.error = ERROR_FILE;
			Globals.errorString = e.getMessage();
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void saveDocAsPDFKitKat(Activity activity, final OutputStream outFile) {
		Globals.error = ERROR_OK;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(Document.getDoc().getPage(0).getPageFileName(), options);

		float s[] = new float[2];
		Prefs.getPaperSize(activity, s);
		float w, h;
		if (options.outWidth > options.outHeight) {
			// Multiplying by 72 converts to PdfDocument's point units, so 8.5 by 11 becomes 612 by
			// 792.
			w = s[1] * 72f;
			h = s[0] * 72f;
		} else {
			w = s[0] * 72f;
			h = s[1] * 72f;
		}

		try {
			PdfDocument document = new PdfDocument();
			int nPages = Document.getDoc().numPages();
			for (int i = 0; i < nPages; i++) {
				PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo
						.Builder((int) w, (int) h, 1).create());

				Page p = Document.getDoc().getPage(i);
				String fname = p.getPageFileName();
				Bitmap bmap = BitmapFactory.decodeFile(fname);
				// A page whose image cannot be decoded is not drawn or finished.
				if (bmap != null) {
					int width = bmap.getWidth();
					int height = bmap.getHeight();
					int lMargin = 0, tMargin = 0;
					// The image is fitted to whichever side of the paper constrains it. A
					// 2000×1000 image on 612×792 fills the width, giving tMargin = (792 - 306) / 2
					// = 243 and a destination rectangle from (0, 243) to (612, 549).
					if (width * h > height * w) { // flexible margins
						lMargin = 0;
						tMargin = (int) ((h - height * w / width) / 2f);
					} else {
						tMargin = 0;
						lMargin = (int) ((w - width * h / height) / 2f);
					}

					page.getCanvas().drawBitmap(bmap, new Rect(0, 0, bmap.getWidth(), bmap.getHeight()),
							new Rect(lMargin, tMargin, lMargin + (int) (w - 2 * lMargin),
									tMargin + (int) (h - 2 * tMargin)),
							null);

					document.finishPage(page);
				}
			}

			// write the document content
			document.writeTo(outFile);

			// close the document
			document.close();
			outFile.close();
		} catch (UnsupportedEncodingException e) {
			Globals.error = ERROR_LANG;
			Globals.errorString = e.getMessage();
		} catch (IOException e) {
			Globals.error = ERROR_FILE;
			Globals.errorString = e.getMessage();
		} catch (Throwable t) {
			Globals.error = ERROR_MEMORY;
			Globals.errorString = t.getMessage();
		}
	}

	/**
	 * Writes every page through PDFWriterOld at a paper size based on the first page's
	 * orientation. Any Throwable is recorded only as ERROR_MEMORY.
	 */
	private static void saveDocAsPDFOld(Document doc, Activity activity, OutputStream outFile) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(doc.getPage(0).getPageFileName(), options);

		float s[] = new float[2];
		Prefs.getPaperSize(activity, s);
		float w, h;
		if (options.outWidth > options.outHeight) {
			w = s[1];
			h = s[0];
		} else {
			w = s[0];
			h = s[1];
		}

		try {
			PDFWriterOld PDF = new PDFWriterOld(w, h, outFile);
			int nPages = doc.numPages();
			for (int i = 0; i < nPages; i++) {
				PDF.addJpegFile(doc.getPage(i).getPageFileName());
			}
			PDF.finish();
		} catch (Throwable t) {
			Globals.error = ERROR_MEMORY;
		}
	}

	/**
	 * Copies the input stream into a temp PDF named "document" in 16 KiB chunks. Any failure
	 * returns null, and loadUriPdf then loads nothing.
	 */
	private static String writeTmpFile(Activity activity, InputStream input) {
		String fName = null;
		try {
			fName = Utils.tmpPdfFile(activity, "document");
			File outputFile = new File(fName);
			FileOutputStream output = new FileOutputStream(outputFile);
			final byte[] buffer = new byte[16 * 1024];
			int read;
			while ((read = input.read(buffer, 0, buffer.length)) != -1)
				output.write(buffer, 0, read);
			output.close();
		} catch (Exception e) {
			fName = null;
		}
		return fName;
	}

}
