/*
 * Runs the page processing code on pictures drawn in code, whose content is known pixel by pixel,
 * and judges results by luminance histograms and single pixels read back from the page file. Each
 * test makes a fresh document from a JPEG in the cache dir. It then processes pages directly
 * through Processor, or through a page command, the re-edit dialog or the multiple-load dialog.
 * Tests that wait on background work poll the page file or a counter with 100 ms sleeps while
 * idling the main looper, giving up after 300 rounds. Globals are initialised and the processor
 * reset before each test.
 */
package com.zenvetec.jetscanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Page processing (ImageSDK, Croper, Processor) and the adjustment screen, on drawn pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagingTest {


	static Application app() {
		// The current test's Robolectric application, which supplies the cache dir and resources.
		return RuntimeEnvironment.getApplication();
	}

	/** A dark table with a light quadrilateral page: TL, TR, BR, BL. */
	static final int[][] QUAD = { { 80, 60 }, { 320, 70 }, { 330, 240 }, { 70, 230 } };

	static Bitmap table() {
		// 400x300, background luminance 32 and page 240; the corners run in QUAD order, so the
		// path follows the page's outline.
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(0xff202020);
		Path p = new Path();
		p.moveTo(QUAD[0][0], QUAD[0][1]);
		for (int i = 1; i < 4; i++)
			p.lineTo(QUAD[i][0], QUAD[i][1]);
		p.close();
		Paint paint = new Paint();
		paint.setColor(0xfff0f0f0);
		c.drawPath(p, paint);
		return b;
	}

	/** Unevenly lit paper (grey 150 to 210) with dark print bars. */
	static Bitmap paper() {
		// Column x is grey 150 + x/5, from 150 at the left to 209 at the right, with blue 10
		// lower. Five bars of grey 40, each 6 px high, sit at y 30, 60, 90, 120 and 150 and span x
		// 30 to 270.
		Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint paint = new Paint();
		for (int x = 0; x < 300; x++) {
			int g = 150 + x / 5;
			paint.setColor(Color.rgb(g, g, g - 10));
			c.drawLine(x, 0, x, 200, paint);
		}
		paint.setColor(0xff282828);
		for (int y = 30; y < 180; y += 30)
			c.drawRect(30, y, 270, y + 6, paint);
		return b;
	}

	static String jpeg(Bitmap b, String name) throws Exception {
		String path = app().getCacheDir() + "/" + name + ".jpg";
		FileOutputStream out = new FileOutputStream(path);
		// Quality 95 still changes pixels slightly, which the tolerances of a few levels in the
		// checks allow for.
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return path;
	}

	/** A new document whose only page is the given shot. */
	static Page newDoc(Bitmap shot) throws Exception {
		// Always written as drawn.jpg, so each new document's source file replaces the last one's.
		Document.newDoc(app(), jpeg(shot, "drawn"), true, "");
		return Document.getDoc().getPage(0);
	}

	static int lum(int c) {
		// The weights 77 + 150 + 29 sum to 256, so the shift divides by 256 and white gives 255.
		// For example, paper() at x 10, rgb(152, 152, 142), gives 150.
		return (Color.red(c) * 77 + Color.green(c) * 150 + Color.blue(c) * 29) >> 8;
	}

	/** Luminance histogram. */
	static int[] hist(Bitmap b) {
		// One bin per level 0..255; every pixel is counted once, so the bins sum to width times
		// height.
		int[] h = new int[256];
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				h[lum(b.getPixel(x, y))]++;
		return h;
	}

	static int count(int[] h, int lo, int hi) {
		int n = 0;
		// lo is included and hi is not, so count(h, 40, 216) holds the levels strictly between the
		// two B/W tones.
		for (int i = lo; i < hi; i++)
			n += h[i];
		return n;
	}

	@Before
	public void startApp() {
		// What the app's first screen does at start: the watermark text, density, folders.
		Globals.init(Robolectric.buildActivity(Activity.class).setup().get());
		Globals.resetProcessor();
	}

	@Test
	public void autoBoundsFindTheDrawnCornersAndTheCropIsUpright() throws Exception {
		Page page = newDoc(table());
		Processor pr = new Processor();
		pr.processPage(page, 0, 90, Processor.PROCESS.PROCESS_CROP, true, true);

		Point[] k = page.getCorners();
		for (int i = 0; i < 4; i++) {
			// Corners come as parts of 10000 of the width and height: TL (80, 60) is expected at
			// (2000, 2000), within 150, that is 1.5%.
			assertEquals("x" + i, QUAD[i][0] * 10000 / 400, k[i].x, 150);
			assertEquals("y" + i, QUAD[i][1] * 10000 / 300, k[i].y, 150);
		}
		Bitmap out = BitmapFactory.decodeFile(page.getPageFileName());
		// Longer opposite edges: bottom 260, right 170.
		assertEquals(260, out.getWidth(), 8);
		assertEquals(171, out.getHeight(), 8);
		// Only the light page is left, so nearly every pixel is light.
		int[] h = hist(out);
		// More than 95% of the pixels must lie in levels 200..255.
		assertTrue(count(h, 200, 256) > out.getWidth() * out.getHeight() * 95 / 100);
	}

	@Test
	public void presetsChangeThePixelsAsNamed() throws Exception {
		// n is the paper's pixel count, 60000; the bounds below are fractions of it.
		int n = 300 * 200;
		// B/W: two tones.
		Page page = newDoc(paper());
		new Processor().processPage(page, 0, 90, Processor.presetIndexToProcess(1), false, false);
		int[] h = hist(BitmapFactory.decodeFile(page.getPageFileName()));
		// Fewer than 1200 mid-tone pixels remain. Below, more than 2000 must be dark (the bars
		// cover 7200) and more than 30000 light.
		assertTrue(count(h, 40, 216) < n / 50);
		assertTrue(count(h, 0, 40) > n / 30 && count(h, 216, 256) > n / 2);
		assertTrue(page.isGrey());

		// Whiteboard (clean background): the paper turns white, the print stays dark.
		page = newDoc(paper());
		new Processor().processPage(page, 0, 90, Processor.presetIndexToProcess(4), false, false);
		Bitmap out = BitmapFactory.decodeFile(page.getPageFileName());
		// (10, 10) starts near 150 and (290, 10) near 206; both must exceed 245, so the lighting
		// gradient is gone.
		assertTrue(lum(out.getPixel(10, 10)) > 245 && lum(out.getPixel(290, 10)) > 245);
		// (150, 33) lies inside the first bar.
		assertTrue(lum(out.getPixel(150, 33)) < 90);

		// Spy shot: a dark shot is brightened.
		Bitmap dark = paper();
		// Black at alpha 0xb0 over the paper keeps 79/255 of each level, so (10, 10) falls from
		// about 150 to about 46 and must be raised by more than 60.
		new Canvas(dark).drawColor(0xb0000000);
		page = newDoc(dark);
		new Processor().processPage(page, 0, 90, Processor.presetIndexToProcess(6), false, false);
		out = BitmapFactory.decodeFile(page.getPageFileName());
		assertTrue(lum(out.getPixel(10, 10)) > lum(dark.getPixel(10, 10)) + 60);
	}

	/** What a bought opt-out of ads and watermarks would answer; only this test sets it. */
	@Implements(GaussBlur.class)
	public static class AdsOptOut {
		/**
		 * Static so the test can switch it between runs; the shadow reads it each time it is
		 * called.
		 */
		static boolean paid;

		@Implementation
		public boolean gauss(Activity context, int id) {
			// Stands in for GaussBlur.gauss: true only when paid is set and the id asked about is
			// R.id.inapp_adsopout.
			return paid && id == R.id.inapp_adsopout;
		}
	}

	/** Issue 18: a processed page carries the watermark until its opt-out is bought. */
	@Test
	@Config(shadows = AdsOptOut.class, instrumentedPackages = "com.zenvetec.jetscanlite.GaussBlur")
	public void watermarkGoesOnceItsOptOutIsBought() throws Exception {
		// A white 640x480 page: after B/W, any dark pixel can only come from the watermark.
		Bitmap white = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		int[] dark = new int[2];
		// Run 0 is unpaid and run 1 is paid; dark[paid] counts pixels below level 128.
		for (int paid = 0; paid < 2; paid++) {
			AdsOptOut.paid = paid == 1;
			// Each screen follows the purchases as it starts.
			Robolectric.buildActivity(DocumentsActivity.class).setup();
			Page page = newDoc(white);
			new Processor().processPage(page, 0, 90, Processor.presetIndexToProcess(1), false, false);
			dark[paid] = count(hist(BitmapFactory.decodeFile(page.getPageFileName())), 0, 128);
		}
		// The flag is static and outlives this test, so it is put back before the asserts, where a
		// failure would otherwise skip it.
		Customization.waterMark = true;
		assertTrue(dark[0] > 20);
		assertEquals(0, dark[1]);
	}

	/** Runs a page menu command and waits for its background task's result on screen. */
	static int afterCommand(PageActivity pa, Page page, int id, int x, int y) throws Exception {
		// The timestamp is taken before the command; the loop waits up to 30 s for it to change,
		// idling so the task's posted steps run.
		long modified = new File(page.getPageFileName()).lastModified();
		pa.fragment.processCommand(id);
		for (int n = 0; n < 300 && new File(page.getPageFileName()).lastModified() == modified; n++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more second and idle after the change, so a file still being written is finished
		// before it is read.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		return lum(BitmapFactory.decodeFile(page.getPageFileName()).getPixel(x, y));
	}

	@Test
	public void pageMenuFilterInvertsAndUndoRestores() throws Exception {
		Page page = newDoc(paper());
		PageActivity pa = Robolectric.buildActivity(PageActivity.class).setup().get();
		int paper = lum(BitmapFactory.decodeFile(page.getPageFileName()).getPixel(10, 10));
		// Invert takes each level L to 255 - L, e.g. 150 to 105; the tolerance of 6 covers JPEG
		// rounding.
		assertEquals(255 - paper, afterCommand(pa, page, R.id.invert, 10, 10), 6);
		assertTrue(page.canUndo());
		// Undo brings back the first level and redo inverts again, each waiting for the file to
		// change.
		assertEquals(paper, afterCommand(pa, page, R.id.undo, 10, 10), 6);
		assertEquals(255 - paper, afterCommand(pa, page, R.id.redo, 10, 10), 6);
	}

	/** Pixels of the page file between the two B/W tones (all of them while it is not readable). */
	static int greys(Page page) {
		Bitmap b = BitmapFactory.decodeFile(page.getPageFileName());
		// A null decode while the file is being replaced counts as all grey, which keeps the
		// polling loops waiting.
		return b == null ? Integer.MAX_VALUE : count(hist(b), 40, 216);
	}

	@Test
	public void reeditProcessesTheSelectedPagesWithThePresetChosen() throws Exception {
		Page first = newDoc(paper());
		Document.getDoc().addPage(jpeg(paper(), "second"), true);
		PagesListActivity pl = Robolectric.buildActivity(PagesListActivity.class).setup().get();
		// One flag per page: only the first page is selected.
		new ReeditSettingsDlg(pl, new ArrayList<Object>(Arrays.asList(true, false)));
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.filter_preset)).setSelection(1);
		((CheckBox) d.findViewById(R.id.enable_autocrop)).setChecked(false);
		d.findViewById(R.id.save_settings).performClick();
		int grey = 0;
		// Polls up to 30 s until the first page has fewer than 1200 mid-tone pixels.
		for (int n = 0; n < 300 && (grey = greys(first)) >= 300 * 200 / 50; n++)
			Thread.sleep(100);
		assertTrue(grey < 300 * 200 / 50);
		int[] h = hist(BitmapFactory.decodeFile(Document.getDoc().getPage(1).getPageFileName()));
		// The unselected second page keeps its greys: more than half its pixels are still
		// mid-tone.
		assertTrue(count(h, 40, 216) > 300 * 200 / 2);
	}

	/** The pages list, counting the batch's reports to it. */
	public static class CountingPagesList extends PagesListActivity {
		/**
		 * The number of onStateChangedBatch calls; the base class still handles each one.
		 */
		int batchEnds;

		@Override
		public void onStateChangedBatch(Processor.STATE state) {
			batchEnds++;
			super.onStateChangedBatch(state);
		}
	}

	/** Re-edits all n pages with the B/W preset from the given pages list; returns its progress dialog. */
	static ProgressDialog reeditAll(PagesListActivity pl, int n) {
		// Every one of the n pages is selected.
		new ReeditSettingsDlg(pl, new ArrayList<Object>(java.util.Collections.nCopies(n, true)));
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.filter_preset)).setSelection(1);
		((CheckBox) d.findViewById(R.id.enable_autocrop)).setChecked(false);
		d.findViewById(R.id.save_settings).performClick();
		// The newest dialog once saving has run, taken as the batch's progress dialog.
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	static void idleWhile(java.util.function.BooleanSupplier running) throws InterruptedException {
		// Stops when the condition turns false or after 300 rounds of 100 ms, idling the main
		// looper so work the batch posts there runs.
		for (int n = 0; n < 300 && running.getAsBoolean(); n++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void batchReportsItsEndOnceAndCancelEndsIt() throws Exception {
		newDoc(paper());
		for (int i = 1; i < 6; i++)
			Document.getDoc().addPage(jpeg(paper(), "page" + i), true);
		CountingPagesList pl = Robolectric.buildActivity(CountingPagesList.class).setup().get();
		reeditAll(pl, 6);
		idleWhile(() -> pl.batchEnds == 0);
		// Another half second: a second end report within it would make batchEnds 2.
		long end = System.currentTimeMillis() + 500;
		idleWhile(() -> System.currentTimeMillis() < end);
		assertEquals(1, pl.batchEnds);
		// After the end, the list's requested orientation is back to unspecified.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, pl.getRequestedOrientation());

		// Cancel: the pages under way are finished, the rest are left, and the batch still ends.
		reeditAll(pl, 6).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		idleWhile(() -> pl.batchEnds == 1);
		assertEquals(2, pl.batchEnds);
		// Some pages are still waiting to be processed after the cancel.
		assertTrue(Document.getDoc().numPageToProcess() > 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, pl.getRequestedOrientation());
	}

	/** Imports two drawn pages at once with the B/W preset, opens the pages list as a tap does, answers. */
	static void importTwoAndAnswer(boolean newDoc, String name, int button) throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new MultipleLoadDlg(host, null, new ArrayList<Object>(Arrays.asList(Uri.fromFile(new File(jpeg(paper(), name + 1))),
				Uri.fromFile(new File(jpeg(paper(), name + 2))))), newDoc, "");
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.spinner1)).setSelection(1);
		((CheckBox) d.findViewById(R.id.checkBox1)).setChecked(false);
		d.findViewById(R.id.button1).performClick();
		// Waits until a document exists and both imported pages wait to be processed.
		for (int n = 0; n < 300 && (Document.getDoc() == null || Document.getDoc().numPageToProcess() < 2); n++)
			Thread.sleep(100);
		// Starting the pages list brings up the question dialog, which the given button answers.
		Robolectric.buildActivity(PagesListActivity.class).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void askToProcessAfterAMultipleImportProcessesOnOkAndForgetsOnCancel() throws Exception {
		// The first import makes a new document and is refused, after which no page waits.
		importTwoAndAnswer(true, "cancel", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, Document.getDoc().numPageToProcess());

		// The second import adds to the same document as pages 2 and 3 and is accepted.
		importTwoAndAnswer(false, "ok", AlertDialog.BUTTON_POSITIVE);
		int grey = 0;
		for (int n = 0; n < 300 && (grey = Math.max(greys(Document.getDoc().getPage(2)),
				greys(Document.getDoc().getPage(3)))) >= 300 * 200 / 50; n++)
			Thread.sleep(100);
		assertTrue(grey < 300 * 200 / 50);
		// Page 0, from the refused import, was never processed.
		assertTrue(greys(Document.getDoc().getPage(0)) > 300 * 200 / 2);
	}

	@Test
	public void adjustmentSavesABrighterPage() throws Exception {
		// A uniform grey 100, so any point shows the adjustment.
		Bitmap grey = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		grey.eraseColor(Color.rgb(100, 100, 100));
		Page page = newDoc(grey);
		ActivityController<AdjustmentActivity> c = Robolectric.buildActivity(AdjustmentActivity.class).setup();
		AdjustmentActivity a = c.get();
		((SeekBar) a.findViewById(R.id.adjust_brightness)).setProgress(140);
		// Done goes through the activity's menu handling.
		shadowOf(a).clickMenuItem(R.id.done);

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		Bitmap out = BitmapFactory.decodeFile(page.getPageFileName());
		// The middle pixel must go from 100 to about 202, within 6.
		assertEquals(100 + 102, lum(out.getPixel(100, 75)), 6);
		assertTrue(page.canUndo());
	}
}
