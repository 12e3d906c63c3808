/*
 * Drives the documents screen, the pages list and the page view through Robolectric with native
 * graphics on a 360x640 dp xhdpi screen. makeDoc saves a document of solid-color JPEGs under
 * "Common", open sets the layout and clicks that document's row, and start builds whichever
 * activity the click started, so each test reaches its screen through the app's own intents.
 * Results are read from page widths through widths(), so any reorder, delete or paste shows up as
 * a changed width list. Thumbnails, dialogs and document jobs are posted to the main looper, so
 * helpers call idle after each interaction, and waitFor polls for work on other threads. The
 * documents and the current document live in Document's static state across calls within a test.
 */
package com.zenvetec.jetscanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pages list and the page view, opened from the documents screen on documents made of drawn
 * images. Page i of a document is 100 + 10 * i pixels wide, so a page's width tells which it is.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PagesTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Restates an existing comment's point only as context: the reset must come before any
        // screen is built.
        Globals.resetProcessor(); // a finished job of an earlier test would be handed to the next screen
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    // ---- helpers ----

    /** Writes a document of n drawn pages into the "Common" folder; returns its directory. */
    String makeDoc(String name, int n) throws Exception {
        // Globals.init needs an activity before any Document call.
        Globals.init(Robolectric.buildActivity(Activity.class).create().get());
        for (int i = 0; i < n; i++) {
            // Page i is 100 + 10 * i pixels wide and 80 high, e.g. i = 2 gives 120x80; the red
            // part of the color also changes per page.
            Bitmap bm = Bitmap.createBitmap(100 + 10 * i, 80, Bitmap.Config.ARGB_8888);
            bm.eraseColor(Color.rgb(40 * i, 100, 200));
            File f = new File(app.getCacheDir(), "shot" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The first page creates the document in the "Common" folder, and each later one is
            // appended, so the page order matches i.
            if (i == 0)
                Document.newDoc(app, f.getPath(), false, "Common");
            else
                Document.getDoc().addPage(f.getPath(), false);
        }
        Document.getDoc().setProjectName(name);
        // Saving puts the name and pages on disk, so the documents screen lists the document and
        // loadDocument can read it back.
        Document.getDoc().save();
        // The directory name is what the documents list holds per row, and open matches on it.
        return Document.getDoc().dirName;
    }

    /** Sets the layout, opens the documents screen and clicks the document in directory dir. */
    <T extends Activity> T open(int layout, String dir, Class<T> expected) {
        // Layout 0 gives the list on its own; layout 1 gives the two-pane screen with the page
        // pager beside the list.
        Prefs.setLayout(app, layout);
        Activity docs = Robolectric.buildActivity(DocumentsActivity.class,
                new Intent(app, DocumentsActivity.class).putExtra("folder_id", "Common")).setup().get();
        // The documents list is filled by posted work, so the looper must run before rows are
        // read.
        idle();
        ListView lv = (ListView) docs.findViewById(android.R.id.list);
        int row = 0;
        // Scans rows until one's item equals dir.
        while (!dir.equals(lv.getItemAtPosition(row)))
            row++;
        lv.performItemClick(lv.getChildAt(row), row, row);
        return start(docs, expected);
    }

    <T extends Activity> T start(Activity from, Class<T> expected) {
        // Takes the intent the click started, checks its target class, then builds that activity
        // from the same intent so its extras reach it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T a = Robolectric.buildActivity(expected, next).setup().get();
        idle();
        return a;
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 50 ms real sleep, each followed by idle, about 5 s of wall time,
        // then asserts the condition.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void idle() {
        // Advances the main looper's clock 500 ms, running tasks posted or delayed within that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static PagesListFragment list(Activity a) {
        return (PagesListFragment) ((PagesListActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.pages_list);
    }

    /** Clicks an item of the split toolbar. */
    static void tbar(Activity a, int id) {
        Toolbar t = (Toolbar) a.findViewById(R.id.split_toolbar);
        // performIdentifierAction returns true only when an item with this id exists and is
        // handled, so a missing item fails here.
        assertTrue(t.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /** Long-presses a list row and clicks an item of its context menu. */
    static void ctx(ListView lv, int row, int id) {
        // getChildAt counts visible rows only, so the row's position is offset by the first
        // visible one, e.g. row 5 with row 3 at the top is child 2.
        assertTrue(lv.showContextMenuForChild(lv.getChildAt(row - lv.getFirstVisiblePosition())));
        // The context menu appears as an AlertDialog whose list items are the MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == id) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no such context item");
    }

    /** Answers the latest dialog: types text into its field when given, then presses OK / yes. */
    static void ok(String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null)
            ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event with down and event time equal, followed by idle so the list's
        // reaction runs.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle();
    }

    /** The widths of the current document's page images, in page order. */
    static List<Integer> widths() {
        List<Integer> w = new ArrayList<>();
        for (int i = 0; i < Document.getDoc().numPages(); i++) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Reads only the image header: decodeFile returns no bitmap but fills outWidth, so the
            // order check costs no full decode.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(Document.getDoc().getPage(i).getPageFileName(), o);
            w.add(o.outWidth);
        }
        return w;
    }

    // ---- jobs ----

    @Test
    public void listsPagesOpensAndBrowsesThem() throws Exception {
        Activity a = open(0, makeDoc("Trip", 3), PagesListActivity.class);
        // The title joins the project name and the page count.
        assertEquals("Trip, 3 " + a.getString(R.string.pages), a.getTitle().toString());
        ListView lv = (ListView) a.findViewById(android.R.id.list);
        // Thumbnails load after the list shows, so the test waits until row 1's icon holds a
        // bitmap.
        waitFor(() -> ((ImageView) lv.getChildAt(1).findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
        View row = lv.getChildAt(1);
        // Row labels count from 1, so row 1 reads as page 2.
        assertEquals(a.getString(R.string.lPage) + "2", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Row 1 is page 1, 100 + 10 * 1 = 110 pixels wide.
        assertTrue(((TextView) row.findViewById(R.id.size)).getText().toString().endsWith(", 110x80"));
        assertTrue(((TextView) row.findViewById(R.id.description)).getText().toString().startsWith(a.getString(R.string.lModified)));

        lv.performItemClick(row, 1, 1);
        PageActivity p = start(a, PageActivity.class);
        ViewPager pager = (ViewPager) p.findViewById(R.id.view_pager);
        // The pager opens on the clicked page, and the title counts from 1 as "2/3".
        assertEquals(1, pager.getCurrentItem());
        assertEquals(p.getString(R.string.app_name) + " 2/3", p.getTitle().toString());
        pager.setCurrentItem(2);
        idle();
        // Paging in the pager updates Document's current page.
        assertEquals(2, Document.getCurPage());
        assertEquals(p.getString(R.string.app_name) + " 3/3", p.getTitle().toString());

        // Two fingers spread on the page zoom it in.
        ZoomImageView z = pager.findViewWithTag("2");
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        z.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0));
        for (int s = 0; s <= 8; s++) {
            pc[0].x = 300 - 40 * s; pc[0].y = 400;
            pc[1].x = 400 + 40 * s; pc[1].y = 400;
            // Step 0 adds the second finger, with pointer index 1 shifted into the action; later
            // steps move both. The gap grows from 100 px to 740 px at step 8 (fingers at -20 and
            // 720), far past the 1.5 zoom asserted.
            int act = s == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            z.onTouchEvent(MotionEvent.obtain(t, t + 20 * s, act, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertTrue(z.getCurrentZoom() > 1.5f);
    }

    @Test
    public void editModeSelectsAndDeletesPages() throws Exception {
        Activity a = open(0, makeDoc("Bills", 5), PagesListActivity.class);
        // In edit mode a row click toggles its selection instead of opening the page.
        shadowOf(a).clickMenuItem(R.id.action_edit);
        idle();
        ListView lv = (ListView) a.findViewById(android.R.id.list);
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        lv.performItemClick(lv.getChildAt(3), 3, 3);
        idle();
        // Rows 1 and 3 selected out of 5, as the title reports.
        assertEquals("Bills, " + a.getString(R.string.selected) + " 2/5", a.getTitle().toString());
        assertEquals(View.VISIBLE, lv.getChildAt(3).findViewById(R.id.mark).getVisibility());
        tbar(a, R.id.action_select_all);
        assertEquals(5, list(a).mAdapter.getNumSelected());
        tbar(a, R.id.action_select_none);
        assertEquals(0, list(a).mAdapter.getNumSelected());

        lv.performItemClick(lv.getChildAt(1), 1, 1);
        lv.performItemClick(lv.getChildAt(3), 3, 3);
        tbar(a, R.id.action_delete);
        // Delete asks first; confirming removes pages 1 and 3 (widths 110 and 130), leaving 100,
        // 120, 140.
        ok(null);
        assertEquals(Arrays.asList(100, 120, 140), widths());

        // Outside edit mode: one page from its context menu, one swiped away.
        shadowOf(a).clickMenuItem(R.id.action_edit_done);
        idle();
        // Row 0 is the 100-wide page.
        ctx(lv, 0, R.id.action_delete);
        ok(null);
        assertEquals(Arrays.asList(120, 140), widths());
        View row = lv.getChildAt(1);
        // The swipe runs at the vertical middle of row 1, the 140-wide page, from x = 20 to 10 px
        // short of the right edge, in two moves.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(lv, MotionEvent.ACTION_DOWN, 20, y);
        touch(lv, MotionEvent.ACTION_MOVE, 120, y);
        touch(lv, MotionEvent.ACTION_MOVE, lv.getWidth() - 10, y);
        touch(lv, MotionEvent.ACTION_UP, lv.getWidth() - 10, y);
        // The swipe only asks; confirming deletes, leaving the 120-wide page.
        ok(null);
        assertEquals(Arrays.asList(120), widths());
        assertEquals("Bills, 1 " + a.getString(R.string.pages), a.getTitle().toString());
    }

    @Test
    public void dragsAPageByItsGrabber() throws Exception {
        Activity a = open(0, makeDoc("Notes", 4), PagesListActivity.class);
        shadowOf(a).clickMenuItem(R.id.action_edit);
        idle();
        ListView lv = (ListView) a.findViewById(android.R.id.list);
        // Dragging starts only from the row's grabber, so the press is aimed at its center.
        View grabber = lv.getChildAt(0).findViewById(R.id.grabber);
        int[] g = new int[2], l = new int[2];
        grabber.getLocationInWindow(g);
        lv.getLocationInWindow(l);
        // getLocationInWindow gives window coordinates, and subtracting the list's own position
        // turns them into the list-relative coordinates touch events need.
        float x = g[0] - l[0] + grabber.getWidth() / 2f;
        touch(lv, MotionEvent.ACTION_DOWN, x, g[1] - l[1] + grabber.getHeight() / 2f);
        View target = lv.getChildAt(2);
        // Move to just inside row 2 and drop at its middle: the 100-wide page lands at index 2,
        // giving 110, 120, 100, 130.
        touch(lv, MotionEvent.ACTION_MOVE, x, target.getTop() + 5);
        touch(lv, MotionEvent.ACTION_UP, x, target.getTop() + target.getHeight() / 2f);
        assertEquals(Arrays.asList(110, 120, 100, 130), widths());
        // The new order is on disk.
        Document.getDoc().save();
        // Reloading from disk shows the new order was saved, not just shown.
        Document.loadDocument(a, "Common", Document.getDoc().dirName);
        assertEquals(Arrays.asList(110, 120, 100, 130), widths());
    }

    @Test
    public void copiesPastesAndPreviewsPages() throws Exception {
        // Made first because makeDoc switches the current document, so "Main" is current when the
        // list opens.
        String other = makeDoc("Other", 2);
        Activity a = open(0, makeDoc("Main", 3), PagesListActivity.class);
        ListView lv = (ListView) a.findViewById(android.R.id.list);
        ctx(lv, 1, R.id.ctx_view_source);
        // View source shows the page's source as a toast with a custom view rather than plain
        // text.
        assertNotNull(ShadowToast.getLatestToast().getView());

        shadowOf(a).clickMenuItem(R.id.action_edit);
        idle();
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        // Copying takes the selected rows 0 and 1, the 100- and 110-wide pages.
        ctx(lv, 0, R.id.ctx_copy);
        shadowOf(a).clickMenuItem(R.id.action_edit_done);
        idle();
        // Pasting on row 2 outside edit mode puts the two copied pages after it: 100, 110, 120
        // becomes 100, 110, 120, 100, 110.
        ctx(lv, 2, R.id.ctx_paste);
        assertEquals(Arrays.asList(100, 110, 120, 100, 110), widths());
        assertEquals("Main, 5 " + a.getString(R.string.pages), a.getTitle().toString());

        // Into the other document, after its first page.
        a.finish();
        Activity b = open(0, other, PagesListActivity.class);
        assertEquals("Other", Document.getDoc().getProjectName());
        // The copied pages are still held after the first list closes; pasting on row 1 of the
        // 100, 110 document adds them after that row.
        ctx((ListView) b.findViewById(android.R.id.list), 1, R.id.ctx_paste);
        assertEquals(Arrays.asList(100, 110, 100, 110), widths());
    }

    @Test
    public void makesADocumentFromSelectedPagesAndRenamesIt() throws Exception {
        Activity a = open(0, makeDoc("Big", 3), PagesListActivity.class);
        shadowOf(a).clickMenuItem(R.id.action_edit);
        idle();
        ListView lv = (ListView) a.findViewById(android.R.id.list);
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        // Selects the 110- and 120-wide pages to form the new document.
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        tbar(a, R.id.action_create_new_doc);
        ok("Part");
        // The new document is built in the background, so the test waits until it becomes current
        // under the typed name.
        waitFor(() -> "Part".equals(Document.getDoc().getProjectName()));
        assertEquals(Arrays.asList(110, 120), widths());
        assertEquals("Part, 2 " + a.getString(R.string.pages), a.getTitle().toString());

        tbar(a, R.id.action_rename);
        ok("Renamed");
        assertEquals("Renamed, 2 " + a.getString(R.string.pages), a.getTitle().toString());
        Document d = Document.getDoc();
        // Reloading from disk shows the new name was saved.
        Document.loadDocument(a, "Common", d.dirName);
        assertEquals("Renamed", Document.getDoc().getProjectName());
    }

    @Test
    public void pageViewRecropsAndDoneAsksTheNameOnce() throws Exception {
        Activity a = open(0, makeDoc("Scan", 2), PagesListActivity.class);
        ListView lv = (ListView) a.findViewById(android.R.id.list);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        PageActivity p = start(a, PageActivity.class);
        tbar(p, R.id.crop);
        // Crop hands the page to the area selection screen.
        assertEquals(SelectAreaActivity.class.getName(),
                shadowOf(p).getNextStartedActivity().getComponent().getClassName());

        shadowOf(p).clickMenuItem(R.id.done);
        idle();
        // The first done asks for the document's name; answering it renames the document and goes
        // on to the pages list.
        ok("Receipt");
        assertEquals("Receipt", Document.getDoc().getProjectName());
        assertEquals(PagesListActivity.class.getName(),
                shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        Object asked = ShadowDialog.getLatestDialog();
        shadowOf(p).clickMenuItem(R.id.done);
        idle();
        // A second done shows no new dialog, so the name is asked only once, and it goes straight
        // on to the pages list.
        assertTrue(asked == ShadowDialog.getLatestDialog());
        assertEquals(PagesListActivity.class.getName(),
                shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageItemsHandOnToTheirScreens() throws Exception {
        Activity a = open(0, makeDoc("Form", 1), PagesListActivity.class);
        ListView lv = (ListView) a.findViewById(android.R.id.list);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        PageActivity p = start(a, PageActivity.class);
        // Parallel arrays: toolbar item i must start screen i.
        int[] items = {R.id.adjust, R.id.draw, R.id.add_sign};
        Class<?>[] screens = {AdjustmentActivity.class, DrawActivity.class, NewSignActivity.class};
        for (int i = 0; i < items.length; i++) {
            tbar(p, items[i]);
            assertEquals(screens[i].getName(),
                    shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void twoPanesShowThePageBesideTheListAndExpand() throws Exception {
        PagesListActivity a = open(1, makeDoc("Wide", 3), PagesListActivity.class);
        ListView lv = (ListView) a.findViewById(android.R.id.list);
        ViewPager pager = (ViewPager) a.findViewById(R.id.view_pager);
        // In two panes a row click moves the pager beside the list instead of starting a page
        // screen.
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        idle();
        assertEquals(2, pager.getCurrentItem());
        // The title counts the shown page from 1 in this layout.
        assertEquals("Wide, " + a.getString(R.string.menu_page) + " 3/3", a.getTitle().toString());

        // actionBarMenu is the activity's field, read so item visibility can be checked after each
        // click.
        Menu m = a.actionBarMenu;
        assertTrue(m.findItem(R.id.menu_expand).isVisible());
        assertFalse(m.findItem(R.id.menu_collapse).isVisible());
        shadowOf(a).clickMenuItem(R.id.menu_expand);
        idle();
        // Expand hides the page pane and swaps which of the two menu items is visible; collapse
        // undoes both.
        assertEquals(View.GONE, a.findViewById(R.id.pageview).getVisibility());
        assertFalse(m.findItem(R.id.menu_expand).isVisible());
        assertTrue(m.findItem(R.id.menu_collapse).isVisible());
        shadowOf(a).clickMenuItem(R.id.menu_collapse);
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pageview).getVisibility());
        assertTrue(m.findItem(R.id.menu_expand).isVisible());

        // Edit mode hides the page pane; a new document from the selection shows it again.
        shadowOf(a).clickMenuItem(R.id.action_edit);
        idle();
        // Edit mode hides the page pane.
        assertEquals(View.GONE, a.findViewById(R.id.pageview).getVisibility());
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        shadowOf(a).clickMenuItem(R.id.action_create_new_doc);
        ok("Half");
        waitFor(() -> "Half".equals(Document.getDoc().getProjectName()));
        // The new document from the single selected row (width 100) shows the pane again, with one
        // page in the pager.
        assertEquals(View.VISIBLE, a.findViewById(R.id.pageview).getVisibility());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(Arrays.asList(100), widths());
    }

    // ---- rules ----

    @Test
    public void dropMovesAPageUpWithItsSelection() throws Exception {
        Activity a = open(0, makeDoc("Order", 4), PagesListActivity.class);
        PagesListAdapter ad = list(a).mAdapter;
        ad.select(3);
        // Calls the adapter directly: the last of 4 pages (width 130) moves to the top.
        ad.drop(3, 0);
        assertEquals(Arrays.asList(130, 100, 110, 120), widths());
        // The selection moves with the page, so only index 0 is selected afterwards.
        assertEquals(Arrays.asList(true, false, false, false), ad.getSelected());
    }
}
