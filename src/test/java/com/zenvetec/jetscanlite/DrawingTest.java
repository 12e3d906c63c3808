/*
 * Drives the page screen through Robolectric with native drawing, the way a user would. Each test
 * that calls openPageView() builds a white 600x800 one-page document, taps toolbar items, and
 * follows the screens the page view starts for a result: drawing, new signature and placing a
 * signature. It hands each result back and then checks the page file and the picture on screen.
 * Touch helpers map points given in picture pixels to view pixels through the image matrix, so the
 * checks hold at any zoom. idle() advances main-looper time after each step, and next() and back()
 * go in pairs: the first only peeks at the started request and the second takes it.
 */
package com.zenvetec.jetscanlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.InputDevice;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdatec.painter.PainterView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drawing on a page, making and placing signatures (issue 13), each started from the page view,
 * with the widgets they use (zoom and twist of a page, the colour picker).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class DrawingTest {
    /**
     * Made fresh for each test by MainTest.freshApp(); pageView and page are set only by
     * openPageView() and stay null in tests that never call it.
     */
    Application app;
    PageActivity pageView;
    Page page;

    @Before
    public void setUp() throws Exception {
        app = MainTest.freshApp();
        // Settings under the empty key belong to the general pen, and "_sign" keys belong to the
        // signature pen: type 0, black, 12 px. The first test's line-width check relies on this
        // 12.
        Prefs.setGeneralBrushType(app, "", 0);
        Prefs.setGeneralBrushColor(app, "", Color.BLACK);
        Prefs.setGeneralBrushSize(app, "", 12);
    }

    static void idle() {
        // Runs every main-looper task due within the next 500 ms of fake clock, so delayed posts
        // and short animations started by a tap are done before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The page view on a one-page document whose page is a white 600x800 picture. */
    void openPageView() throws Exception {
        // 600x800 is the page size that shown() and every picture coordinate in these tests
        // assume.
        Bitmap bm = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.WHITE);
        File img = new File(app.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(img)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Document.newDoc(app, img.getPath(), false, "Common");
        // The first and only page of the new document; tests that add a page keep using this one.
        page = Document.getDoc().getPage(0);
        pageView = start(PageActivity.class, new Intent(app, PageActivity.class));
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume and makes the window visible, so views have sizes;
        // idle() then lets posted layout work finish.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    static void toolbar(Activity a, int id) {
        Toolbar tb = (Toolbar) a.findViewById(R.id.split_toolbar);
        // performIdentifierAction returns false when the menu has no item with that id, so a
        // missing button fails here rather than at a later check.
        assertTrue(tb.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /** Starts the screen the page view asked for. */
    <T extends Activity> T next(Class<T> cls) {
        // Peeking leaves the request in the queue and back() takes it off, so each next() must be
        // matched by one back() before the following request can be read.
        IntentForResult req = shadowOf(pageView).peekNextStartedActivityForResult();
        assertEquals(cls.getName(), req.intent.getComponent().getClassName());
        // Built from the very intent the page view made, so its extras, such as the fit scale,
        // reach the new screen unchanged.
        return start(cls, req.intent);
    }

    /** Hands the finished screen's result back to the page view. */
    void back(Activity done) {
        // The screen must already have finished itself, as after Done or Home, so that its result
        // code and data are set.
        assertTrue(done.isFinishing());
        IntentForResult req = shadowOf(pageView).getNextStartedActivityForResult();
        // Delivers the finished screen's result code and data to the page view for the request it
        // had started.
        shadowOf(pageView).receiveResult(req.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    ZoomImageView pageImage() {
        // Pager pages carry their index as a string tag, and "0" is the first page.
        return (ZoomImageView) pageView.fragment.pagerContainer.findViewWithTag("0");
    }

    /** A pixel of the page view's picture, at a place given in the page's pixels. */
    int shown(int x, int y) {
        Bitmap b = ((BitmapDrawable) pageImage().getDrawable()).getBitmap();
        // The shown bitmap may be smaller than the page, so coordinates are scaled, multiplying
        // before dividing to keep integer math exact. For example, with a 300x400 bitmap, page
        // point (300, 400) reads pixel (150, 200).
        return b.getPixel(x * b.getWidth() / 600, y * b.getHeight() / 800);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event whose down and event times are the same; it is recycled after
        // dispatch, so each call takes a new one from the pool.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger stroke between two points given in the picture's pixels. */
    static void stroke(ImageView v, float x1, float y1, float x2, float y2) {
        float[] p = { x1, y1, x2, y2 };
        // The image matrix maps picture to view coordinates, so the stroke lands on the same
        // picture pixels at any zoom or pan.
        v.getImageMatrix().mapPoints(p);
        touch(v, MotionEvent.ACTION_DOWN, p[0], p[1]);
        // Ten interpolated moves, the last landing exactly on the end point; for example, x from
        // 100 to 500 steps by 40.
        for (int i = 1; i <= 10; i++)
            touch(v, MotionEvent.ACTION_MOVE, p[0] + (p[2] - p[0]) * i / 10, p[1] + (p[3] - p[1]) * i / 10);
        touch(v, MotionEvent.ACTION_UP, p[2], p[3]);
        idle();
    }

    /** Two fingers moving from (a0, b0) to (a1, b1), a the first finger, b the second. */
    static void twoFingers(View v, float[] a0, float[] b0, float[] a1, float[] b1) {
        long t = SystemClock.uptimeMillis();
        // The first finger goes down alone, then the second joins with POINTER_DOWN and pointer
        // index 1 shifted into the action, as on a real screen.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a0[0], a0[1], 0));
        v.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a0, b0, t));
        for (int i = 1; i <= 10; i++) {
            float[] a = { a0[0] + (a1[0] - a0[0]) * i / 10, a0[1] + (a1[1] - a0[1]) * i / 10 };
            float[] b = { b0[0] + (b1[0] - b0[0]) * i / 10, b0[1] + (b1[1] - b0[1]) * i / 10 };
            // Both fingers move together in ten steps 20 ms apart, with event times rising so the
            // gesture detectors see a steady motion.
            v.dispatchTouchEvent(two(t, MotionEvent.ACTION_MOVE, a, b, t + 20 * i));
        }
        // Release runs in reverse order: pointer 1 goes up at t+220 while both are still listed,
        // then pointer 0 ends the gesture with ACTION_UP at t+240.
        v.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a1, b1, t + 220));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, a1[0], a1[1], 0));
        idle();
    }

    static MotionEvent two(long down, int action, float[] a, float[] b, long t) {
        // Pointer ids are 0 and 1, at a and b. The arguments after the coordinates are meta state,
        // button state, x and y precision, device id, edge flags, source and flags.
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = i == 0 ? a[0] : b[0];
            pc[i].y = i == 0 ? a[1] : b[1];
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        return MotionEvent.obtain(down, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    static PainterView painterView(Activity a) {
        // In both the drawing and the new-signature screens, the painter is the first child of the
        // LoadingPanel container.
        return (PainterView) ((ViewGroup) a.findViewById(R.id.LoadingPanel)).getChildAt(0);
    }

    static Bitmap decode(String path) {
        // BitmapFactory returns null for a file it cannot read, so a missing page file fails the
        // test at the first use of the result.
        return BitmapFactory.decodeFile(path);
    }

    @Test
    public void brushStrokeIsSavedIntoThePageAtItsDrawnWidthAndHomeLeavesThePage() throws Exception {
        openPageView();
        // The raw bytes are kept so the Home case can be checked to leave the page file unchanged
        // byte for byte.
        byte[] before = Files.readAllBytes(new File(page.getPageFileName()).toPath());

        toolbar(pageView, R.id.draw);
        DrawActivity draw = next(DrawActivity.class);
        // This first stroke, at y 300, is thrown away by Home; the later check that y 300 is still
        // white depends on that.
        stroke(painterView(draw), 100, 300, 500, 300);
        // Home is the up button, so it is sent to the activity directly rather than through the
        // split toolbar.
        draw.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        back(draw);
        assertArrayEquals(before, Files.readAllBytes(new File(page.getPageFileName()).toPath()));

        toolbar(pageView, R.id.draw);
        draw = next(DrawActivity.class);
        // The second stroke, at y 400 across x 100..500, is the one that Done saves.
        stroke(painterView(draw), 100, 400, 500, 400);
        // Nothing to redo yet: the redo item shows its own dimmed icon.
        MenuItem redo = ((Toolbar) draw.findViewById(R.id.split_toolbar)).getMenu().findItem(R.id.redo);
        assertEquals(R.drawable.ic_action_redo_dim, shadowOf(redo.getIcon()).getCreatedFromResId());
        toolbar(draw, R.id.done);
        back(draw);

        // Read after back(), so this is the file as the page view holds it once it has taken the
        // result.
        Bitmap saved = decode(page.getPageFileName());
        assertEquals(600, saved.getWidth());
        // The 12 px line spans y 394..406 in the picture, whatever the screen's zoom was.
        assertTrue(Color.red(saved.getPixel(300, 400)) < 60);
        assertTrue(Color.red(saved.getPixel(300, 396)) < 60);
        assertTrue(Color.red(saved.getPixel(300, 404)) < 60);
        // y 409 lies three pixels past the line's lower edge and must stay white, which bounds the
        // saved width from above.
        assertTrue(Color.red(saved.getPixel(300, 409)) > 200);
        assertTrue(Color.red(saved.getPixel(300, 300)) > 200);
        // The page view must also show the new picture, not the one it had before drawing.
        assertTrue(Color.red(shown(300, 400)) < 60);
        assertTrue(page.canUndo());
    }

    /** Turned while zoomed in, the painter shows a stroke where it was drawn on the page. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void strokeDrawnAfterTurningTheZoomedPainterIsShownOnItsPlace() throws Exception {
        // At mdpi one density pixel is one view pixel, so the pinch distances below are the same
        // in both units.
        openPageView();
        toolbar(pageView, R.id.draw);
        // A controller is kept, not only the activity, so configurationChange() can be applied to
        // this same screen later.
        ActivityController<DrawActivity> c = Robolectric.buildActivity(DrawActivity.class,
                shadowOf(pageView).peekNextStartedActivityForResult().intent).setup();
        idle();
        PainterView v = painterView(c.get());
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        // The fingers spread from 100 to 200 px apart about the centre, zooming the painter in
        // before the turn.
        twoFingers(v, new float[] { cx - 50, cy }, new float[] { cx + 50, cy },
                new float[] { cx - 100, cy }, new float[] { cx + 100, cy });
        // "+land" adds landscape to the current qualifiers; configurationChange() then hands the
        // new configuration to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        idle();

        // v was taken before the turn and is still used, so the test relies on the activity
        // keeping the same painter through the change. The stroke runs straight down x 300 from y
        // 300 to 500 in picture pixels.
        stroke(v, 300, 300, 300, 500);
        Bitmap screen = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // Renders the painter as it is on screen, zoom included, into an off-screen bitmap.
        v.draw(new Canvas(screen));
        float[] p = { 300, 400 };
        // (300, 400), the middle of the stroke, is mapped to view pixels to find where the stroke
        // must show.
        v.getImageMatrix().mapPoints(p);
        assertTrue(Color.red(screen.getPixel((int) p[0], (int) p[1])) < 60);
    }

    @Test
    public void markerInAPickedColourDrawsTranslucent() throws Exception {
        // The marker has its own size, apart from the brush's 12.
        Prefs.setGeneralMarkerSize(app, "", 16);
        openPageView();
        toolbar(pageView, R.id.draw);
        DrawActivity draw = next(DrawActivity.class);

        toolbar(draw, R.id.settings);
        Dialog settings = ShadowDialog.getLatestDialog();
        // Choosing the marker switches the general pen type to 1 at once, before the settings
        // dialog closes.
        settings.findViewById(R.id.markerButton).performClick();
        assertEquals(1, Prefs.getGeneralBrushType(app, ""));
        // In the settings dialog, R.id.view opens the colour picker as a dialog of its own.
        settings.findViewById(R.id.view).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        View wheel = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The wheel is 240 dp across, which is 720 px at this test's xxhdpi density of 3.
        float size = 240 * app.getResources().getDisplayMetrics().density;
        // Red lies at three o'clock on the ring; a tap on the centre picks it.
        touch(wheel, MotionEvent.ACTION_DOWN, size - size / 16, size / 2);
        // A second DOWN with no UP in between starts the centre tap, and the UP on the centre
        // confirms the colour and closes the picker.
        touch(wheel, MotionEvent.ACTION_DOWN, size / 2, size / 2);
        touch(wheel, MotionEvent.ACTION_UP, size / 2, size / 2);
        assertFalse(picker.isShowing());
        assertEquals(Color.RED, Prefs.getGeneralMarkerColor(app, ""));
        // The settings dialog is closed by hand; the pen choices were already stored as they were
        // tapped.
        settings.dismiss();
        idle();

        stroke(painterView(draw), 100, 400, 500, 400);
        // There is no back() here, because the page file is read as soon as Done is handled.
        toolbar(draw, R.id.done);
        int px = decode(page.getPageFileName()).getPixel(300, 400);
        // Red stays high while green lands between 90 and 170, so white shows through: neither
        // solid red, whose green is near 0, nor plain white.
        assertTrue(Color.red(px) > 200);
        assertTrue(Color.green(px) > 90 && Color.green(px) < 170);
    }

    @Test
    public void firstSignatureIsSavedAsTransparentPngWithTheSignaturePensOwnSize() throws Exception {
        // The signature pen is type 0, blue and 20 px, while the general pen is 5 px, so the PNG's
        // size shows which pen was used.
        Prefs.setGeneralBrushType(app, "_sign", 0);
        Prefs.setGeneralBrushColor(app, "_sign", Color.BLUE);
        Prefs.setGeneralBrushSize(app, "", 5);
        Prefs.setGeneralBrushSize(app, "_sign", 20);
        openPageView();

        toolbar(pageView, R.id.add_sign);
        NewSignActivity sign = next(NewSignActivity.class);
        // Done with nothing drawn saves nothing, not even an empty file that would count as one.
        toolbar(sign, R.id.done);
        assertEquals(app.getString(R.string.file_not_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(0, SignUtils.numSigns(sign));
        // Raw touches in view pixels, not mapped: a straight line from x 50 to 250 at y 100.
        PainterView v = painterView(sign);
        touch(v, MotionEvent.ACTION_DOWN, 50, 100);
        for (int x = 60; x <= 250; x += 10)
            touch(v, MotionEvent.ACTION_MOVE, x, 100);
        touch(v, MotionEvent.ACTION_UP, 250, 100);
        toolbar(sign, R.id.done);
        back(sign);

        // The first signature gets number 1 and becomes the current one.
        assertEquals("sign_1.png", Prefs.getCurSignature(app));
        Bitmap png = decode(new File(app.getFilesDir(), "sign_1.png").getPath());
        // The strokes' bounds padded by the signature pen's size on each side: 200 + 40 by 0 + 40.
        assertEquals(240, png.getWidth());
        assertEquals(40, png.getHeight());
        // A corner outside the strokes stays fully transparent.
        assertEquals(0, Color.alpha(png.getPixel(1, 1)));
        // (120, 20) is the middle of the line and must be exactly the pen's blue. Since back()
        // took the signature request, the next queued request is the placement screen's.
        assertEquals(Color.BLUE, png.getPixel(120, 20));
        // The page view goes on to placing it.
        assertEquals(AddSignActivity.class.getName(),
                shadowOf(pageView).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** A black 200x100 signature, made earlier, is the current one. */
    void blackSignature() throws Exception {
        // Solid black at 200x100, a 2:1 shape, so the default placement is twice as wide as it is
        // tall.
        Bitmap sig = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        new Canvas(sig).drawColor(Color.BLACK);
        // Mode 0 writes a private file into the app's files dir, where the signature test found
        // sign_1.png.
        try (FileOutputStream out = app.openFileOutput("sign_1.png", 0)) {
            sig.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Prefs.setCurSignature(app, "sign_1.png");
    }

    @Test
    public void placedSignatureIsMovedByDragAndDrawnIntoThePage() throws Exception {
        blackSignature();
        openPageView();

        toolbar(pageView, R.id.add_sign);
        AddSignActivity add = next(AddSignActivity.class);
        // The placement screen's pager is a static field, and its pages are tagged by index as in
        // the page view.
        SignImageView iv = (SignImageView) AddSignActivity.pagerContainer.findViewWithTag("0");
        // Placed by default at 80% of the page, its longer side a tenth of the page's.
        assertEquals(new RectF(480, 640, 560, 680), page.getSignature().rect);
        // Delete removes the signature from the page, and add puts it back, so the drag below
        // starts from 480, 640.
        toolbar(add, R.id.action_delsign);
        assertNull(page.getSignature());
        toolbar(add, R.id.action_addsign);

        // Dragging its middle moves it 200 picture pixels up and left.
        float[] p = { 520, 660, 320, 460 };
        // The grab point, the middle (520, 660), and the drop point are both mapped to view
        // pixels.
        iv.getImageMatrix().mapPoints(p);
        touch(iv, MotionEvent.ACTION_DOWN, p[0], p[1]);
        // A midway move gives the drag a step in between, as a real finger would.
        touch(iv, MotionEvent.ACTION_MOVE, (p[0] + p[2]) / 2, (p[1] + p[3]) / 2);
        touch(iv, MotionEvent.ACTION_MOVE, p[2], p[3]);
        touch(iv, MotionEvent.ACTION_UP, p[2], p[3]);
        RectF r = page.getSignature().rect;
        // 480 - 200 = 280 and 640 - 200 = 440, while the unchanged width 80 shows the drag moved
        // the signature without resizing it.
        assertEquals(280, r.left, 0.01);
        assertEquals(440, r.top, 0.01);
        assertEquals(80, r.width(), 0.01);

        toolbar(add, R.id.action_done);
        back(add);
        Bitmap saved = decode(page.getPageFileName());
        // Once Done and back() have run, the signature is part of the page file: dark at its new
        // middle, white at the old one.
        assertTrue(Color.red(saved.getPixel(320, 460)) < 60);
        assertTrue(Color.red(saved.getPixel(520, 660)) > 200);
        assertTrue(Color.red(shown(320, 460)) < 60);
    }

    /** Issue 20: on a document of several pages, a sideways drag of the grabbed signature stays with it. */
    @Test
    public void sidewaysDragOfTheSignatureIsNotTakenByThePager() throws Exception {
        blackSignature();
        openPageView();
        // A second page lets the pager move, so a sideways drag could turn the page instead of
        // moving the signature.
        Document.getDoc().addPage(new File(app.getCacheDir(), "shot.jpg").getPath(), true);
        // The current page is set back to the first so the placement screen opens on page 0.
        Document.setCurPage(0);
        toolbar(pageView, R.id.add_sign);
        AddSignActivity add = next(AddSignActivity.class);
        ViewPager pager = (ViewPager) add.findViewById(R.id.container);
        SignImageView iv = (SignImageView) AddSignActivity.pagerContainer.findViewWithTag("0");
        float[] p = { 520, 660 };
        iv.getImageMatrix().mapPoints(p);
        // The events go to the pager, not the image, so the pager sees them first and may
        // intercept them.
        touch(pager, MotionEvent.ACTION_DOWN, p[0], p[1]);
        for (int i = 1; i <= 10; i++)
            touch(pager, MotionEvent.ACTION_MOVE, p[0] - 20 * i, p[1]);
        touch(pager, MotionEvent.ACTION_UP, p[0] - 200, p[1]);
        idle();
        // Still on page 0: the drag stayed with the signature.
        assertEquals(0, pager.getCurrentItem());
        float[] scale = new float[9];
        iv.getImageMatrix().getValues(scale);
        // The drag is 200 view pixels; dividing by the matrix's x scale gives picture pixels. For
        // example, at scale 2 the left edge goes from 480 to 380.
        assertEquals(480 - 200 / scale[Matrix.MSCALE_X], page.getSignature().rect.left, 0.5);
    }

    @Test
    public void pinchZoomsThePageForDrawingAndATwistTurnsIt() throws Exception {
        openPageView();
        ZoomImageView iv = pageImage();
        // At zoom 1 the page fits the view, so there is nothing to scroll sideways.
        assertEquals(1f, iv.getCurrentZoom(), 0.001f);
        assertFalse(iv.canScrollHorizontallyFroyo(1));

        float cx = iv.getWidth() / 2f, cy = iv.getHeight() / 2f;
        // The fingers spread from 500 to 1060 px apart, a little over twice as far; the zoom is
        // only checked to exceed 1.5.
        twoFingers(iv, new float[] { cx - 250, cy }, new float[] { cx + 250, cy },
                new float[] { cx - 530, cy }, new float[] { cx + 530, cy });
        float zoom = iv.getCurrentZoom();
        assertTrue(zoom > 1.5f);
        assertTrue(iv.canScrollHorizontallyFroyo(1) && iv.canScrollHorizontallyFroyo(-1));
        toolbar(pageView, R.id.draw);
        // The draw request carries the current zoom under VIEW_FITSCALE. It is only peeked and
        // never started, so the next gestures still reach the page.
        assertEquals(zoom, shadowOf(pageView).peekNextStartedActivityForResult().intent
                .getFloatExtra(DrawActivity.VIEW_FITSCALE, 0), 0.001f);

        // A quarter turn clockwise of two fingers turns the page with it, and undo brings it back.
        twoFingers(iv, new float[] { cx - 250, cy }, new float[] { cx + 250, cy },
                new float[] { cx, cy - 250 }, new float[] { cx, cy + 250 });
        // The first finger moves from left of the centre to above it and the second from right to
        // below, so the 600x800 page file becomes 800x600.
        Bitmap turned = decode(page.getPageFileName());
        assertEquals(800, turned.getWidth());
        assertEquals(600, turned.getHeight());
        assertTrue(page.canUndo());

        // So does a twist whose first finger was lifted and put down again.
        float[] a0 = { cx - 250, cy }, b0 = { cx + 250, cy };
        // Both fingers start where the plain twist started.
        long t = SystemClock.uptimeMillis();
        iv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a0[0], a0[1], 0));
        iv.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a0, b0, t));
        // POINTER_UP with no index bits lifts pointer index 0, the first finger; the next
        // POINTER_DOWN puts it back with both pointers listed.
        iv.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_UP, a0, b0, t + 20));
        iv.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN, a0, b0, t + 40));
        for (int i = 1; i <= 10; i++) {
            // The angle r grows from 0 to pi/2 in ten steps. The fingers stay 500 px apart on a
            // circle about the centre, ending as in the plain twist.
            double r = Math.PI / 2 * i / 10;
            float dx = (float) (250 * Math.cos(r)), dy = (float) (250 * Math.sin(r));
            iv.dispatchTouchEvent(two(t, MotionEvent.ACTION_MOVE, new float[] { cx - dx, cy - dy },
                    new float[] { cx + dx, cy + dy }, t + 40 + 20 * i));
        }
        iv.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] { cx, cy - 250 }, new float[] { cx, cy + 250 }, t + 260));
        iv.dispatchTouchEvent(MotionEvent.obtain(t, t + 280, MotionEvent.ACTION_UP, cx, cy - 250, 0));
        idle();
        // A second quarter turn makes the 800x600 file 600 wide again.
        assertEquals(600, decode(page.getPageFileName()).getWidth());
    }

    @Test
    public void pageIsSavedAsImageIntoAFolderMadeAndChosenInTheFileSelector() throws Exception {
        // The export-folders preference is written straight into the default shared preferences
        // before the page view starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_export_folders", true).commit();
        File storage = Environment.getExternalStorageDirectory();
        openPageView();
        toolbar(pageView, R.id.img_onepage);
        Dialog save = ShadowDialog.getLatestDialog();
        // btnChoose in the save dialog opens the file selector, a further dialog.
        save.findViewById(R.id.btnChoose).performClick();

        Dialog selector = ShadowDialog.getLatestDialog();
        TextView path = (TextView) selector.findViewById(R.id.fileSelectorPath);
        // It opens in the pages folder; its first row goes up a level.
        assertEquals(Globals.pagesFolder(app), path.getText().toString());
        ListView list = (ListView) selector.findViewById(R.id.fileSelectorList);
        list.performItemClick(null, 0, 0);
        // Going up one row reaches external storage, so the pages folder sits directly in it.
        assertEquals(storage.getAbsolutePath(), path.getText().toString());
        // The new-folder button opens a name prompt whose view is an EditText.
        selector.findViewById(R.id.fileSelectorNew).performClick();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(name).getView()).setText("Scans");
        // Positive creates the folder and moves the selector into it.
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        File folder = new File(storage, "Scans");
        assertEquals(folder.getAbsolutePath(), path.getText().toString());
        selector.findViewById(R.id.fileSelectorOk).performClick();
        idle();
        // A folder outside the app's own is taken after a warning.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The confirmed folder is stored as the pages directory.
        assertEquals(folder.getAbsolutePath(), Prefs.getPagesDir(app));

        ((EditText) save.findViewById(R.id.to)).setText("Receipt");
        // The page is saved in the chosen folder under the typed name plus ".jpg"; a width of 600
        // shows it is the full page.
        save.findViewById(R.id.OKBtn).performClick();
        idle();
        assertEquals(600, decode(new File(folder, "Receipt.jpg").getPath()).getWidth());
    }
}
