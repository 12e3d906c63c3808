/*
 * Runs image filters on scanned pages on background threads and reports progress to an activity. A
 * single run (startProcess) handles the document's current page on one thread. A batch run
 * (startBatchProcess) starts one to four worker threads that pull pages from the shared Document
 * until none are left or the run is cancelled. Both go through processPage, which can find
 * corners, crop, apply a preset's filter chain and save, recording curState and numPagesProcessed
 * under syncObject. setActivity then shows a progress dialog, and a Timer polling every 100 ms
 * posts to a Handler that updates or dismisses it and calls the Callback.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import com.galdatec.ImageSDK.ImageSDK;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class Processor {

	public enum STATE {
		STATE_NO, STATE_CALCBOUNDS, STATE_CROP, STATE_IMGPROC, STATE_PROCESSED, STATE_ERROR
	}

	public enum PROCESS {
		PROCESS_CALCBOUNDS, PROCESS_CROP, PROCESS_BW, PROCESS_BW_SW, PROCESS_MAG_PAGE, PROCESS_WHITE_BOARD_COL, PROCESS_WHITE_BOARD_BLACK, PROCESS_SPY, PROCESS_BUSINES_CARD, PROCESS_RECEIPT, PROCESS_ID, PROCESS_STREET_SHOT
	}

	/**
	 * onStateChanged is used for single runs and onStateChangedBatch for batch runs; onBatch
	 * decides which one fires.
	 */
	public interface Callback {
		public void onStateChanged(STATE newState);

		public void onStateChangedBatch(STATE newState);
	}

	ProgressDialog progress = null;
	Handler handler = null;
	STATE curState = STATE.STATE_NO;
	/**
	 * The state the single-run timer last posted; comparing it with curState makes the timer post
	 * only on a change.
	 */
	STATE prevState = STATE.STATE_NO;
	Object syncObject = new Object();
	private Object waitObject = new Object();

	Timer timer = null;

	private boolean onBatch;
	private Callback mCallback = null;
	/**
	 * Total shown in the batch dialog; -1 means use the document's page count instead.
	 */
	private int wholeNumToProcess = -1;
	/**
	 * When a worker finds no page and this is true, it exits; otherwise it sleeps and polls again.
	 */
	boolean noMoreWillBeAdded;
	/**
	 * Incremented by workers under syncObject; curNumPagesProcessed is the value last pushed to
	 * the dialog.
	 */
	int numPagesProcessed;
	int curNumPagesProcessed;
	/**
	 * Checked by workers before taking each page, so setting it lets a page in progress finish
	 * first.
	 */
	boolean cancelThreads;

	final void callBack() {
		if (mCallback != null && !onBatch)
			mCallback.onStateChanged(curState);
	}

	final void callBackBatch() {
		if (mCallback != null && onBatch)
			mCallback.onStateChangedBatch(curState);
	}

	/**
	 * Finds the page corners on a copy scaled so the longer side is at most 640 px. For example,
	 * 4000x3000 gives scale 0.16 and a 640x480 frame. Smaller images, or a failed scale, use the
	 * original and its own size.
	 */
	private void DocumentSelection(ImageSDK isdk, Bitmap bmp, Point pt[]) {
		
		int size = Math.max(bmp.getWidth(), bmp.getHeight());
		float scale = 640f / size;
		Bitmap bmScaledFrame = bmp;
		
		int cw = bmp.getWidth();
		int ch = bmp.getHeight();

		if (scale < 1) {

			cw = (int) (scale * bmp.getWidth());
			ch = (int) (scale * bmp.getHeight());

			bmScaledFrame = Bitmap.createScaledBitmap(bmScaledFrame, cw, ch, false);
			if (bmScaledFrame == null) {
				bmScaledFrame = bmp;
				cw = bmp.getWidth();
				ch = bmp.getHeight();
			}
		}
		int coords[] = new int[8];
		isdk.DocumentSelection(bmScaledFrame, coords, 0);

		// Only the scaled copy is recycled; the caller still owns bmp.
		if (bmScaledFrame != bmp) {
			bmScaledFrame.recycle();
		}

		// Maps SDK pixel coordinates to 0..CORNERPRECISION units of the scaled size. Adding half
		// the divisor rounds to the nearest unit, and subtracting it lowers the result: 3.7 units
		// gives 4 with plus and 3 with minus. The SDK's third and fourth points go to pt[3] and
		// pt[2].
		pt[0] = new Point((coords[0] * Page.CORNERPRECISION + cw / 2) / cw, (coords[1] * Page.CORNERPRECISION + ch / 2) / ch);
		pt[1] = new Point((coords[2] * Page.CORNERPRECISION - cw / 2) / cw, (coords[3] * Page.CORNERPRECISION + ch / 2) / ch);
		pt[3] = new Point((coords[4] * Page.CORNERPRECISION - cw / 2) / cw, (coords[5] * Page.CORNERPRECISION - ch / 2) / ch);
		pt[2] = new Point((coords[6] * Page.CORNERPRECISION + cw / 2) / cw, (coords[7] * Page.CORNERPRECISION - ch / 2) / ch);
	}

	final Page findPageToProcess() {
		// The lookup and clearing the page's delayed flag happen under one lock, so no other
		// worker can run between them.
		synchronized (syncObject) {
			Page p = Document.getDoc().findPageToProcess();
			if (p != null) {
				p.setDelayedProcessing(false);
			}
			return p;
		}
	}

	static boolean isGrey(PROCESS process) {
		switch (process) {
		case PROCESS_BW:
		case PROCESS_BW_SW:
		case PROCESS_WHITE_BOARD_BLACK:
		case PROCESS_BUSINES_CARD:
		case PROCESS_RECEIPT:
			return true;
		default:
			break;
		}
		return false;
	}

	final int numPageToProcess() {
		synchronized (syncObject) {
			return Document.getDoc().numPageToProcess();
		}
	}

	/**
	 * Maps preset indexes 0 to 10 in order; any other index falls back to PROCESS_MAG_PAGE, e.g. 7
	 * gives PROCESS_BUSINES_CARD and 42 gives PROCESS_MAG_PAGE.
	 */
	static PROCESS presetIndexToProcess(int presetIndex) {
		PROCESS process = PROCESS.PROCESS_MAG_PAGE;
		switch (presetIndex) {
		case 0:
			process = PROCESS.PROCESS_CROP;
			break;
		case 1:
			process = PROCESS.PROCESS_BW;
			break;
		case 2:
			process = PROCESS.PROCESS_BW_SW;
			break;
		case 3:
			process = PROCESS.PROCESS_MAG_PAGE;
			break;
		case 4:
			process = PROCESS.PROCESS_WHITE_BOARD_COL;
			break;
		case 5:
			process = PROCESS.PROCESS_WHITE_BOARD_BLACK;
			break;
		case 6:
			process = PROCESS.PROCESS_SPY;
			break;
		case 7:
			process = PROCESS.PROCESS_BUSINES_CARD;
			break;
		case 8:
			process = PROCESS.PROCESS_RECEIPT;
			break;
		case 9:
			process = PROCESS.PROCESS_ID;
			break;
		case 10:
			process = PROCESS.PROCESS_STREET_SHOT;
			break;
		}
		return process;
	}

	/**
	 * State moves through STATE_CALCBOUNDS and STATE_CROP when those steps run, then
	 * STATE_PROCESSED; any Throwable, including an out-of-memory error, sets STATE_ERROR instead.
	 */
	final void processPage(Page page, int imageMaxSize, int quality, PROCESS process, boolean doCrop,
			boolean andAutoBounds) {

		try {

			Bitmap pictureBitmap = page.getShotBitmap(false);
			// Reset first, so a page that fails or is only cropped is not left marked grey.
			page.setGrey(false);

			int picWidth = pictureBitmap.getWidth();
			int picHeight = pictureBitmap.getHeight();

			ImageSDK isdk = new ImageSDK(picWidth, picHeight);

			if (process == PROCESS.PROCESS_CALCBOUNDS || andAutoBounds) {
				Point cornersPoint[] = new Point[4];
				DocumentSelection(isdk, pictureBitmap, cornersPoint);
				page.setCorners(cornersPoint);
				setState(STATE.STATE_CALCBOUNDS);
			}

			if (process == PROCESS.PROCESS_CROP || doCrop) {
				// The cropper may hand back the same bitmap, so the shot is recycled only when a
				// new one was made.
				Croper c = new Croper(imageMaxSize, pictureBitmap, page.getCorners());

				Bitmap cropedBitmap = c.getOutputBitmap();
				if (cropedBitmap != pictureBitmap) {
					pictureBitmap.recycle();
				}

				if (pictureBitmap.isRecycled()) {
					int a = 0;
					a++;
				}
				// The two trailing flags are true only for a crop-only run, the one case where
				// this is the last save.
				page.savePageBitmap(cropedBitmap, quality, (process == PROCESS.PROCESS_CROP),
						(process == PROCESS.PROCESS_CROP));

				if (cropedBitmap.isRecycled()) {
					int a = 0;
					a++;
				}

				if (process == PROCESS.PROCESS_CROP) {
					page.save();
				}
				// Later filters work on the cropped image.
				pictureBitmap = cropedBitmap;

				setState(STATE.STATE_CROP);
			}

			if (pictureBitmap.isRecycled()) {
				int a = 0;
				a++;
			}

			picWidth = pictureBitmap.getWidth();
			picHeight = pictureBitmap.getHeight();

			// PROCESS_CROP and PROCESS_CALCBOUNDS match no branch and get no filter.
			if (process == PROCESS.PROCESS_MAG_PAGE) {
				isdk.Denoise(pictureBitmap, 20, 0);
				isdk.BrightnessContrast(pictureBitmap, 5, 50);
			} else if (process == PROCESS.PROCESS_BW_SW) {
				isdk.BlackWhiteDocument(pictureBitmap);
				isdk.CleanBackground(pictureBitmap, 125);
			} else if (process == PROCESS.PROCESS_WHITE_BOARD_COL) {
				isdk.BrightnessContrast(pictureBitmap, 5, 50);
				isdk.AutoEnhanceColor(pictureBitmap, 20, 50, 0);
				isdk.CleanBackground(pictureBitmap, 200);
			} else if (process == PROCESS.PROCESS_BW) {
				isdk.BlackWhiteDocument(pictureBitmap);
			} else if (process == PROCESS.PROCESS_WHITE_BOARD_BLACK) {
				isdk.LightTextsOnBlackBoard(pictureBitmap);
			} else if (process == PROCESS.PROCESS_SPY) {
				isdk.SpyShot(pictureBitmap);
			} else if (process == PROCESS.PROCESS_BUSINES_CARD) {
				isdk.BrightnessContrast(pictureBitmap, 10, 100);
			} else if (process == PROCESS.PROCESS_RECEIPT) {
				isdk.Receipt(pictureBitmap);
			} else if (process == PROCESS.PROCESS_ID) {
				isdk.BrightnessContrast(pictureBitmap, 10, 5);
				isdk.CleanBackground(pictureBitmap, 125);
			} else if (process == PROCESS.PROCESS_STREET_SHOT) {
				isdk.BrightnessContrast(pictureBitmap, 10, 30);
			} 

			// Crop-only runs were saved above, and corner-only runs store just the corners.
			if (process != PROCESS.PROCESS_CROP && process != PROCESS.PROCESS_CALCBOUNDS) {

				if (isGrey(process)) {
					page.setGrey(true);
				} else {
					page.setGrey(false);
				}

				page.savePageBitmap(pictureBitmap, quality, true, true);

				page.save();
			}

			// Frees the working bitmap and asks for collection before the next page is loaded.
			pictureBitmap.recycle();
			System.gc();
			System.runFinalization();
			System.gc();

			setState(STATE.STATE_PROCESSED);

		} catch (Throwable e) {
			setState(STATE.STATE_ERROR);
		}
	}

	private void setBatchActivity(final Activity activity) {

		// Setting this lets workers exit once no page is left to process.
		noMoreWillBeAdded = true;
		final int numPages = wholeNumToProcess == -1 ? Document.getDoc().numPages() : wholeNumToProcess;

		// Everything is already done, so the callback fires at once with no dialog.
		if (numPagesProcessed >= numPages) {
			callBackBatch();
		} else {

			Utils.lockScreenOrientation(activity);

			// Clearing progress when the dialog stops makes later updates skip it.
			progress = new ProgressDialog(activity) {
				@Override
				public void onStop() {
					progress = null;
					super.onStop();
				}
			};
			progress.setMax(numPages);
			progress.setMessage(activity.getString(R.string.msg_processing_label));
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setProgress(0);
			progress.setCancelable(false);

			String cs = activity.getString(android.R.string.cancel);
			progress.setButton(ProgressDialog.BUTTON_NEGATIVE, cs, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only raises the flag; the handler ends the batch on its next message.
					cancelThreads = true;
				}
			});
			progress.show();

			synchronized (syncObject) {
				// Starting from the current count means the timer posts only after a further page
				// completes.
				curNumPagesProcessed = numPagesProcessed;
			}

			// Created on the calling thread, so messages from the timer thread run on that
			// thread's looper.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {

					// A cancelled batch ends here too. A message still queued for a handler that
					// already ended the batch is ignored, so the batch ends once.
					if ((numPagesProcessed >= numPages || cancelThreads) && handler == this) {
						try {
							if (progress != null) {
								progress.dismiss();
							}
						} catch (final Throwable e) {
						}
						Utils.unLockScreenOrientation(activity);
						timer.cancel();
						progress = null;
						handler = null;
						// Also stops any worker still polling for pages to be added.
						cancelThreads = true;
						callBackBatch();
					}

					try {
						if (progress != null)
							progress.setProgress(curNumPagesProcessed);
					} catch (final Throwable e) {
					}
				}
			};

			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {

					// Posts once no page is left to process, so the handler can end the batch even
					// when the count did not change. For example, with 5 pages, after the fifth
					// increment the handler sees 5 >= 5 and closes the dialog.
					if (numPageToProcess() == 0 && handler != null) {
						handler.sendEmptyMessage(0);
					}

					boolean needCallBack = false;

					synchronized (syncObject) {
						if (curNumPagesProcessed != numPagesProcessed) {
							needCallBack = true;
							curNumPagesProcessed = numPagesProcessed;
						}
					}

					if (needCallBack && handler != null) {
						handler.sendEmptyMessage(0);
					}
				}
			}, 0, 100);
		}
	}

	/**
	 * If the run already ended, the callback fires at once; otherwise an indeterminate dialog
	 * waits for the end.
	 */
	private void setSingleActivity(Activity activity) {
		STATE s = getState();
		if (s == STATE.STATE_PROCESSED || s == STATE.STATE_ERROR)
			callBack();
		else {
			progress = ProgressDialog.show(activity, "", activity.getString(R.string.msg_processing_label), true);
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (getState() == STATE.STATE_PROCESSED || getState() == STATE.STATE_ERROR) {
						try {
							progress.dismiss();
						} catch (final Throwable e) {
						}
						progress = null;
						handler = null;
						timer.cancel();
					}
					// Called on every state change, including the intermediate ones, not only at
					// the end.
					callBack();
				}
			};
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (prevState != getState()) {
						handler.sendEmptyMessage(0);
						// Updated after posting, so each change is posted once.
						prevState = curState;
					}
				}
			}, 0, 100);
		}
	}

	public STATE getState() {
		synchronized (syncObject) {
			return curState;
		}
	}

	/**
	 * startProcess or startBatchProcess must come first, because onBatch picks the dialog path.
	 * The callback is kept only when the activity implements Callback.
	 */
	public void setActivity(Activity activity) {
		if (activity instanceof Callback)
			mCallback = (Callback) activity;
		else
			mCallback = null;

		if (onBatch)
			setBatchActivity(activity);
		else
			setSingleActivity(activity);
	}

	public void setState(STATE newState) {
		synchronized (syncObject) {
			curState = newState;
		}
	}

	public void startBatchProcess(Context context, boolean areTherePagesAdded, int numPagesToAdd) {

		onBatch = true;
		wholeNumToProcess = numPagesToAdd;
		noMoreWillBeAdded = areTherePagesAdded;

		// Uses one core fewer than available, clamped to 1..4: 8 cores give 4 threads, 2 or 1 give
		// one.
		int numProc = Math.min(4, Math.max(1, Globals.numProcessors() - 1));
		curState = prevState = STATE.STATE_NO;

		final int imageMaxSize = Prefs.getMaxImageSize(context);
		final int quality = Prefs.getQuality(context);

		cancelThreads = false;

		for (int i = 0; i < numProc; i++) {
			new Thread() {
				Object waitObj = new Object();

				public void run() {
					// An error that escapes processPage still sets STATE_ERROR.
					setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
						@Override
						public void uncaughtException(Thread thread, Throwable ex) {
							setState(STATE.STATE_ERROR);
						}
					});

					while (!cancelThreads) {
						Page pageToProcess = findPageToProcess();
						if (pageToProcess == null) {
							if (noMoreWillBeAdded) {
								break;
							}
							try {
								sleep(500);
							} catch (final InterruptedException e) {
								break;
							}
						} else {
							// The page's delayed auto-crop flag drives both corner detection and
							// cropping.
							processPage(pageToProcess, imageMaxSize, quality,
									presetIndexToProcess(pageToProcess.getDelayedPreset()),
									pageToProcess.getDelayedAutoCrop(), pageToProcess.getDelayedAutoCrop());

							// Counted even when processPage ended in STATE_ERROR, so the batch can
							// still reach its total.
							synchronized (syncObject) {
								numPagesProcessed++;
							}
						}
					}
				}
			}.start();
		}
	}

	public void startProcess(Context context, final PROCESS process, final boolean doCrop, final boolean andAutoBounds) {

		onBatch = false;
		// Resetting prevState makes the timer post the first change of this run.
		curState = prevState = STATE.STATE_NO;

		final int imageMaxSize = Prefs.getMaxImageSize(context);
		final int quality = Prefs.getQuality(context);

		new Thread() {
			public void run() {
				setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						setState(STATE.STATE_ERROR);
					}
				});

				Page p = Document.getDoc().getPage(Document.getCurPage());
				processPage(p, imageMaxSize, quality, process, doCrop, andAutoBounds);
			}
		}.start();
	}

}
