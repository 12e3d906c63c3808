/*
 * Drives the capture and import screens end to end under Robolectric with native graphics, with
 * Robolectric shadows answering for the camera hardware with one JPEG encoded in setUp. The old
 * Camera shadow answers takePicture with those bytes. For camera2, the session shadow's capture
 * fires the listener that the reader shadow recorded, and acquireLatestImage wraps the same bytes
 * in a JPEG Image. setUp grants camera and storage permissions, registers a back-facing camera,
 * encodes the picture and resets the processor so no test sees an earlier test's job. Each test
 * starts screens from the intents they send, feeds results back with returnResult or
 * receiveResult, and checks the pages of Document.getDoc().
 */
package com.zenvetec.jetscanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.content.ClipData;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Capture and import: the camera activities, the system camera, batch, gallery, select-area Done. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CaptureTest.PictureCamera.class)
public class CaptureTest {

	/** The host's camera stand-in, its picture the one the test drew. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * Set in setUp before every test; PictureReader's plane buffer reads it too, so both
		 * camera APIs deliver the same bytes.
		 */
		static byte[] picture;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			// Only the jpeg callback is called, with a null camera; the shutter and raw callbacks
			// are ignored.
			jpeg.onPictureTaken(picture, null);
		}
	}

	/** The camera2 stand-in's still capture: the drawn JPEG arrives in the session's reader. */
	@Implements(ImageReader.class)
	public static class PictureReader extends ShadowNativeImageReader {
		/**
		 * Static so that PictureSession, a different shadow instance, can reach the reader the
		 * activity built and the listener it registered.
		 */
		static ImageReader reader;
		static ImageReader.OnImageAvailableListener listener;

		@Implementation
		protected synchronized void nativeInit(Object self, int w, int h, int format, long usage, int max, int ds) {
			// self arrives as a WeakReference to the ImageReader being built; only the most
			// recently built reader is kept, so capture delivers to that one.
			reader = ((java.lang.ref.WeakReference<ImageReader>) self).get();
		}

		@Implementation
		protected Surface getSurface() {
			// Each call hands back a new Surface over a detached SurfaceTexture, giving the
			// camera2 code an output surface without a native reader behind it.
			return new Surface(new SurfaceTexture(false));
		}

		/**
		 * Empty because nativeInit set up no native state that would need closing.
		 */
		@Implementation
		protected void nativeClose() {
		}

		@Implementation
		protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener l, Handler h) {
			// The handler is dropped, so PictureSession.capture invokes the listener directly on
			// its own thread.
			listener = l;
		}

		@Implementation
		protected Image acquireLatestImage() {
			// A new Image on every call; it reports 400 by 300, the width camera2ShotAddsAPage
			// checks, and its one plane wraps the picture bytes.
			return new Image() {
				public int getFormat() { return ImageFormat.JPEG; }
				public int getWidth() { return 400; }
				public int getHeight() { return 300; }
				public long getTimestamp() { return 0; }
				public int getTransform() { return 0; }
				public int getScalingMode() { return 0; }
				public void close() { }
				public Plane[] getPlanes() {
					return new Plane[] { new Plane() {
						public int getRowStride() { return 0; }
						public int getPixelStride() { return 0; }
						public ByteBuffer getBuffer() { return ByteBuffer.wrap(PictureCamera.picture); }
					} };
				}
			};
		}
	}

	@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
	public static class PictureSession extends ShadowCameraCaptureSessionImpl {
		@Implementation
		protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
			// The shot completes inside the shoot click: the stored listener gets the stored
			// reader at once. This requires that the activity built a reader and set its listener
			// first; otherwise listener or reader is null.
			PictureReader.listener.onImageAvailable(PictureReader.reader);
			return 1;
		}
	}

	/** What a completed purchase of PDF reading would answer; only this test sets it. */
	@Implements(GaussBlur.class)
	public static class Purchase {
		@Implementation
		public boolean gauss(Activity context, int id) {
			// Answers true for any activity and id; it applies only to tests that name Purchase in
			// their Config and instrument GaussBlur.
			return true;
		}
	}

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Granted up front so the screens go straight to the camera and files rather than asking
		// for permission.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The camera command needs a device that reports some camera before it starts a capture
		// screen.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera id 0 facing back is what the old Camera API finds when the activity opens a
		// camera.
		ShadowCamera.addCameraInfo(0, info);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The table image, JPEG-encoded at quality 95, becomes the picture every capture path
		// returns.
		ImagingTest.table().compress(Bitmap.CompressFormat.JPEG, 95, out);
		PictureCamera.picture = out.toByteArray();
		// Globals is initialised from a bare Activity built and set up only for this purpose.
		Globals.init(Robolectric.buildActivity(Activity.class).setup().get());
		// No finished job left from an earlier test for the next screen to pick up.
		Globals.resetProcessor();
	}

	/** The activity the caller started for a result, built from its intent. */
	static <T extends Activity> T started(Activity caller, Class<T> cls) {
		// peek leaves the intent queued, so returnResult can later consume it; the class check
		// fails fast if another screen was started.
		Intent i = shadowOf(caller).peekNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// setup runs create, start and resume, so the activity's views exist for clicks.
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static void returnResult(Activity caller, Activity started) {
		Intent i = shadowOf(caller).getNextStartedActivityForResult().intent;
		// getNext removes the queued intent. The result code is whatever the started activity set,
		// and the data is null.
		shadowOf(caller).receiveResult(i, shadowOf(started).getResultCode(), null);
	}

	SelectAreaActivity selectArea() throws Exception {
		// Gives SelectAreaActivity a one-page document to show, built from the paper image.
		Document.newDoc(app, ImagingTest.jpeg(ImagingTest.paper(), "first"), true, "");
		return Robolectric.buildActivity(SelectAreaActivity.class).setup().get();
	}

	@Test
	public void eachCapturePathAddsAPageFromThePicture() throws Exception {
		SelectAreaActivity sa = selectArea();
		// The first page is turned; the next shot must not be.
		sa.processCommand(R.id.rotate_forward);

		// Own camera.
		sa.processCommand(R.id.camera);
		// The system-camera preference is not set yet, so the app's own CameraActivity is the
		// screen expected.
		CameraActivity cam = started(sa, CameraActivity.class);
		cam.findViewById(R.id.camera_shoot).performClick();
		assertTrue(cam.isFinishing());
		returnResult(sa, cam);
		assertEquals(2, Document.getDoc().numPages());
		// mAngle back at 0 shows that the rotation applied to page 0 did not carry over to the new
		// shot.
		assertEquals(0, sa.mAngle);
		// Index 1 is the page just added; its 400 by 300 size is that of the encoded picture.
		Bitmap shot = Document.getDoc().getPage(1).getShotBitmap(false);
		assertEquals(400, shot.getWidth());
		assertEquals(300, shot.getHeight());

		// System camera: the camera app writes the file it is given.
		Prefs.setUseSystemCamera(app, true);
		sa.processCommand(R.id.camera);
		// getNext consumes the intent, so receiveResult below answers this request.
		Intent i = shadowOf(sa).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, i.getAction());
		// The EXTRA_OUTPUT Uri names the file the app will read; writing the picture there plays
		// the camera app's part.
		FileOutputStream out = new FileOutputStream(((Uri) i.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out.write(PictureCamera.picture);
		out.close();
		shadowOf(sa).receiveResult(i, Activity.RESULT_OK, null);
		assertEquals(3, Document.getDoc().numPages());
	}

	@Test
	@Config(shadows = { PictureReader.class, PictureSession.class })
	public void camera2ShotAddsAPage() throws Exception {
		CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(cc).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", cc);
		// commit writes synchronously, so the flag that selects CameraActivity2 is set before the
		// camera command reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("usecamera2api", true).commit();
		SelectAreaActivity sa = selectArea();
		sa.processCommand(R.id.camera);
		CameraActivity2 cam = started(sa, CameraActivity2.class);
		// Idling the main looper runs the camera-open and session callbacks; shooting before them
		// would find no session.
		shadowOf(Looper.getMainLooper()).idle();
		cam.findViewById(R.id.camera_shoot).performClick();
		assertTrue(cam.isFinishing());
		returnResult(sa, cam);
		assertEquals(2, Document.getDoc().numPages());
		assertEquals(400, Document.getDoc().getPage(1).getShotBitmap(false).getWidth());
	}

	@Test
	public void galleryImportsOneImageThenSeveral() throws Exception {
		DocumentsActivity da = Robolectric.buildActivity(DocumentsActivity.class).setup().get();
		DocumentsFragment f = (DocumentsFragment) da.getSupportFragmentManager().findFragmentById(R.id.documents_container);
		f.processCommand(R.id.photos_gallery);
		Intent pick = shadowOf(da).getNextStartedActivityForResult().intent;
		// The gallery request is a chooser whose EXTRA_INTENT carries the ACTION_GET_CONTENT
		// request.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri one = Uri.fromFile(new File(ImagingTest.jpeg(ImagingTest.table(), "one")));
		// One image comes back as the result's data Uri and is imported without a dialog, making a
		// one-page document.
		shadowOf(da).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(one));
		assertEquals(1, Document.getDoc().numPages());
		assertEquals(400, Document.getDoc().getPage(0).getShotBitmap(false).getWidth());

		f.processCommand(R.id.photos_gallery);
		pick = shadowOf(da).getNextStartedActivityForResult().intent;
		Intent several = new Intent();
		// Several images come back as ClipData: the first item reuses "one", the second is the
		// paper image.
		ClipData clip = ClipData.newRawUri("", one);
		clip.addItem(new ClipData.Item(Uri.fromFile(new File(ImagingTest.jpeg(ImagingTest.paper(), "two")))));
		several.setClipData(clip);
		shadowOf(da).receiveResult(pick, Activity.RESULT_OK, several);
		// More than one image opens a settings dialog. Preset 0 and no autocrop are chosen before
		// its button is clicked.
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.spinner1)).setSelection(0);
		((CheckBox) d.findViewById(R.id.checkBox1)).setChecked(false);
		d.findViewById(R.id.button1).performClick();
		// The import finishes on another thread, so this polls every 100 ms for up to 300 rounds,
		// 30 seconds in all.
		for (int n = 0; n < 300 && Document.getDoc().numPages() < 2; n++)
			Thread.sleep(100);
		assertEquals(2, Document.getDoc().numPages());
		// Page 1 is 300 wide, not 400, which shows it came from the second clip item.
		assertEquals(300, Document.getDoc().getPage(1).getShotBitmap(false).getWidth());
	}

	@Test
	@Config(shadows = Purchase.class, instrumentedPackages = "com.zenvetec.jetscanlite.GaussBlur")
	public void pdfImportMakesADocumentOfItsPages() throws Exception {
		File pdf = new File(app.getCacheDir(), "two.pdf");
		// A two-page PDF is written with PDFBox into the cache directory for the import to read.
		PDDocument two = new PDDocument();
		two.addPage(new PDPage());
		two.addPage(new PDPage());
		two.save(pdf);
		two.close();
		DocumentsActivity da = Robolectric.buildActivity(DocumentsActivity.class).setup().get();
		DocumentsFragment f = (DocumentsFragment) da.getSupportFragmentManager().findFragmentById(R.id.documents_container);
		f.processCommand(R.id.PDF);
		Intent pick = shadowOf(da).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		// A one-page document is open first. The asserts below show that the import made a new
		// document of two pages named after the file.
		Document.newDoc(app, ImagingTest.jpeg(ImagingTest.paper(), "before"), true, "");
		shadowOf(da).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
		for (int n = 0; n < 300 && Document.getDoc().numPages() < 2; n++)
			Thread.sleep(100);
		assertEquals(2, Document.getDoc().numPages());
		assertEquals("two.pdf", Document.getDoc().getProjectName());
	}

	@Test
	@Config(shadows = Purchase.class, instrumentedPackages = "com.zenvetec.jetscanlite.GaussBlur")
	public void pdfImportOfAFileThatIsNoPdfShowsTheError() throws Exception {
		File pdf = new File(app.getCacheDir(), "notes.pdf");
		// The file has a .pdf name but plain text inside, so reading it fails.
		Files.write(pdf.toPath(), "plain notes".getBytes());
		DocumentsActivity da = Robolectric.buildActivity(DocumentsActivity.class).setup().get();
		DocumentsFragment f = (DocumentsFragment) da.getSupportFragmentManager().findFragmentById(R.id.documents_container);
		f.processCommand(R.id.PDF);
		Intent pick = shadowOf(da).getNextStartedActivityForResult().intent;
		shadowOf(da).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
		// The error toast is posted from the background import, so the test waits for one to
		// appear before reading its text.
		OutputTest.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.s_ERROR_FILE), ShadowToast.getTextOfLatestToast());
	}

	/** The home screen's Batch scan, started from its settings dialog with nothing to process. */
	static CameraActivity startBatch(MainActivity main) {
		main.findViewById(R.id.main_batch).performClick();
		// The batch button opens a settings dialog; preset 0 and no autocrop are picked, and
		// batch_start then starts the camera.
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.batch_preset)).setSelection(0);
		((CheckBox) d.findViewById(R.id.batch_autocrop)).setChecked(false);
		d.findViewById(R.id.batch_start).performClick();
		return started(main, CameraActivity.class);
	}

	@Test
	public void batchOfTwoShotsMakesOneDocument() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		CameraActivity cam = startBatch(main);
		cam.findViewById(R.id.camera_shoot).performClick();
		cam.findViewById(R.id.camera_shoot).performClick();
		// Two shots and Done: the camera finishes with RESULT_OK and the two shots as one
		// document.
		cam.findViewById(R.id.camera_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
		returnResult(main, cam);
		assertEquals(2, Document.getDoc().numPages());
		// The pages list opens at the end, with no select-area screen over it.
		assertEquals(PagesListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Issue 17: Back ends a batch as Done does; Back before the first shot, on a fresh install, stays home. */
	@Test
	public void batchEndedByBackOpensThePagesListAndBackBeforeAShotStaysHome() throws Exception {
		// No current document, as on a fresh install.
		Document.setDoc(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		CameraActivity cam = startBatch(main);
		// Back is pressed before any shot in this first batch.
		cam.onBackPressed();
		returnResult(main, cam);
		// Nothing opened after the camera, and no empty document was made.
		assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The private static field is read by reflection, so the check sees the stored value
		// itself rather than what getDoc returns.
		Field doc = Document.class.getDeclaredField("doc");
		doc.setAccessible(true);
		assertNull(doc.get(null));

		// A second batch on the same home screen, this time with two shots before Back.
		cam = startBatch(main);
		cam.findViewById(R.id.camera_shoot).performClick();
		cam.findViewById(R.id.camera_shoot).performClick();
		cam.onBackPressed();
		// Back leaves RESULT_CANCELED, yet the two shots still make a document and the pages list
		// still opens.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cam).getResultCode());
		returnResult(main, cam);
		assertEquals(2, Document.getDoc().numPages());
		assertEquals(PagesListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void selectAreaDoneWritesTheCroppedPageAndThePageViewOpenedAfterwardsShowsIt() throws Exception {
		Document.newDoc(app, ImagingTest.jpeg(ImagingTest.table(), "table"), true, "");
		// Preset 0 and layout 0 fix how Done processes the page and which screen follows.
		Prefs.setPreset(app, 0);
		Prefs.setLayout(app, 0);
		SelectAreaActivity sa = Robolectric.buildActivity(SelectAreaActivity.class).setup().get();
		sa.processCommand(R.id.calc_bounds);
		// The bounds are computed in the background; up to 600 rounds of 100 ms, idling the main
		// looper each time, wait for reset_state to reach RESET.
		for (int n = 0; n < 600 && sa.reset_state != SelectAreaActivity.RESET_STATE.RESET; n++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		sa.processCommand(R.id.done);
		// The page view intent is kept but not built yet, so the processor's job is still running
		// when the page view is created later.
		Intent pageView = shadowOf(sa).getNextStartedActivity();
		// The page file is read only after the processor reports STATE_PROCESSED, up to 60
		// seconds.
		for (int n = 0; n < 600 && Globals.getProcessor().getState() != Processor.STATE.STATE_PROCESSED; n++)
			Thread.sleep(100);
		Bitmap page = BitmapFactory.decodeFile(Document.getDoc().getPage(0).getPageFileName());
		// The cropped page is about 260 by 171, within 8 pixels either way.
		assertEquals(260, page.getWidth(), 8);
		assertEquals(171, page.getHeight(), 8);

		// The page view is built only now: the ended job is reported to it, and the processor goes.
		PageActivity pa = Robolectric.buildActivity(PageActivity.class, pageView).setup().get();
		// Idling lets the ended job be reported to the new page view, after which Globals holds no
		// processor.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Globals.getProcessor());
		// The pager's view tagged "0" shows page 0; its bitmap width must match the written page
		// file.
		Bitmap shown = ((BitmapDrawable) ((ZoomImageView) pa.fragment.pagerContainer.findViewWithTag("0")).getDrawable()).getBitmap();
		assertEquals(page.getWidth(), shown.getWidth());
		// Preset 0 then opens adjustment on the processed page.
		assertEquals(AdjustmentActivity.class.getName(), shadowOf(pa).getNextStartedActivity().getComponent().getClassName());
	}
}
