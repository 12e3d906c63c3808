/*
 * Exercises the folders and documents screens against real files in the app's storage: it builds
 * documents with Document.newDoc and addPage, then drives the UI through toolbar items, context
 * menus, dialogs and synthetic touch events. setUp takes a fresh application from MainTest. start
 * records the controller and activity in ctl and act, which refresh, list, docsFragment, titles
 * and toolbar all read, so start or documents must come first in each test. Work posted to the
 * main looper is flushed by idle, which advances 900 ms of looper time. settle also waits in real
 * time while a progress dialog shows. Results are checked as list titles, files and folders on
 * disk, and started intents.
 */
package com.zenvetec.jetscanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Folders and documents screens (issue 7), run as the app joins them, on the app's storage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest {
    Application app;
    /**
     * act and ctl are replaced by every start call, so helpers always act on the screen started
     * last.
     */
    Activity act;
    ActivityController<? extends Activity> ctl;

    @Before
    public void setUp() throws Exception {
        app = MainTest.freshApp();
    }

    // ---- helpers ----

    static void idle() {
        // Three rounds of 300 ms let posts scheduled by earlier posts run as well, for 900 ms of
        // looper time in all.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** Waits for a TaskWithProgress worker: its progress dialog closes when postprocess runs. */
    static void settle() throws InterruptedException {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Waits only while the latest dialog is a showing ProgressDialog, for at most 500 rounds
        // of 10 ms (5 seconds), idling the looper so postprocess can dismiss it; any other dialog
        // skips the wait.
        for (int i = 0; i < 500 && d instanceof android.app.ProgressDialog && d.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
    }

    /**
     * A document on storage: the first page is made by Document.newDoc, as a capture does. Pages
     * are a real JPEG when bytes is 0, else that many bytes that decode to nothing (exact sizes).
     */
    String doc(String folder, String title, int pages, int bytes) throws Exception {
        // Every call overwrites the same cache file, and each page is made from it during this
        // call.
        File img = new File(app.getCacheDir(), "shot.jpg");
        if (bytes > 0) {
            // Zero bytes of the given length. For example, 2048 bytes over 2 pages feeds the
            // "Size: 4.01KB" check in listsSearchesAndOpensDocuments.
            Files.write(img.toPath(), new byte[bytes]);
        } else {
            // A 40 by 30 solid-colour bitmap, JPEG-encoded at quality 90, gives a page that
            // decodes.
            android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
            bm.eraseColor(0xFF336699);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(img)) {
                bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        Document.newDoc(app, img.getPath(), false, folder);
        Document d = Document.getDoc();
        // Starts at 1 because newDoc already made the first page; pages of 0 or 1 add nothing.
        for (int i = 1; i < pages; i++) d.addPage(img.getPath(), false);
        d.setProjectName(title);
        d.save();
        // A 5 ms pause keeps documents made back to back from sharing a creation instant.
        Thread.sleep(5);
        // dirName is the document's directory inside its folder, which tests use to reach
        // document.dat or delete checks.
        return d.dirName;
    }

    File docsDir() {
        return new File(Globals.docsFolder(app));
    }

    <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start and resume before the controller and activity are stored for
        // the helpers.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        ctl = c;
        act = c.get();
        idle();
        return c.get();
    }

    DocumentsActivity documents(String folder) {
        return start(DocumentsActivity.class,
                new Intent(app, DocumentsActivity.class).putExtra("folder_id", folder));
    }

    /** Back to the screen: onResume reloads the list from storage. */
    void refresh() {
        // Pausing and resuming makes onResume reload the list, picking up documents written
        // straight to storage.
        ctl.pause().resume();
        idle();
    }

    ListView list() {
        return docsFragment().getListView();
    }

    DocumentsFragment docsFragment() {
        android.support.v4.app.FragmentManager fm = ((FragmentActivityMDScan) act).getSupportFragmentManager();
        // The documents fragment sits in documents_container on DocumentsActivity and in
        // folders_detail_container otherwise, which is the two-pane FoldersActivity.
        Object f = fm.findFragmentById(act instanceof DocumentsActivity ? R.id.documents_container
                : R.id.folders_detail_container);
        return (DocumentsFragment) f;
    }

    List<String> titles() {
        DocumentsFragment f = docsFragment();
        List<String> r = new ArrayList<>();
        // Titles come in adapter order, each read from storage through Document.getProjectTitle
        // for the fragment's folder.
        for (int i = 0; i < f.mAdapter.getCount(); i++)
            r.add(Document.getProjectTitle(act, f.mFolder, f.mAdapter.getItem(i)));
        return r;
    }

    View row(ListView lv, int pos) {
        idle();
        // getChildAt takes an index among visible rows, so the adapter position is offset by the
        // first visible one; a row scrolled off gives null.
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    /** An item of the split toolbar (or a submenu of it), as a tap does. */
    void toolbar(int id) throws InterruptedException {
        Toolbar tb = (Toolbar) act.findViewById(R.id.split_toolbar);
        // performIdentifierAction is false when no item or submenu item has that id, which fails
        // the test at once.
        assertTrue(tb.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /** Long-press on a row, then the context menu item. */
    void context(ListView lv, int pos, int id) {
        assertTrue(lv.showContextMenuForChild(row(lv, pos)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter a = menu.getListView().getAdapter();
        // The context menu is shown as an AlertDialog list; the entry whose MenuItem has the
        // wanted id is clicked, and a missing id fails the test.
        for (int i = 0; i < a.getCount(); i++) {
            if (((MenuItem) a.getItem(i)).getItemId() == id) {
                menu.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no context item " + id);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(String text) {
        AlertDialog d = dialog();
        // A null text confirms the dialog without touching its view; otherwise the dialog's view
        // must be an EditText.
        if (text != null) ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    void swipe(ListView lv, int pos) {
        View r = row(lv, pos);
        // The gesture runs along the row's vertical middle, from x 5 to the list width less 5, in
        // steps of 40. For a 320-wide list that is moves at 40 to 280 and the release at 315, 400
        // ms after the press.
        float y = r.getTop() + r.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int x = 40; x <= lv.getWidth() - 5; x += 40)
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, lv.getWidth() - 5, y, 0));
        idle();
    }

    // ---- folders ----

    @Test
    public void scansButtonListsFirstRunFoldersAndCreatesRenamesDeletesOne() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        Prefs.setLayout(app, 0);
        main.findViewById(R.id.main_scans).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FoldersActivity.class.getName(), next.getComponent().getClassName());
        start(FoldersActivity.class, next);
        ListView lv = (ListView) act.findViewById(android.R.id.list);
        // A first run lists five rows, with "All documents" in row 0.
        assertEquals(5, lv.getCount());
        assertEquals("All documents", ((TextView) row(lv, 0).findViewById(R.id.title)).getText().toString());

        toolbar(R.id.menuNewFolder);
        ok("Receipts");
        // The new folder is stored as "Custom folder 1" with "Receipts" as its shown name.
        assertEquals("Receipts", Folder.getFolderName(app, "Custom folder 1"));
        assertEquals(6, lv.getCount());

        // Rows sit one below their folder index because row 0 is "All documents".
        int pos = Folder.allFolders(app).indexOf("Custom folder 1") + 1;
        context(lv, pos, R.id.menuRename);
        ok("Bills");
        assertEquals("Bills", Folder.getFolderName(app, "Custom folder 1"));
        assertEquals("Bills", ((TextView) row(lv, pos).findViewById(R.id.title)).getText().toString());

        int last = lv.getCount() - 1;   // rows 0 and 1 offer no delete
        // The last row shows folder index last - 1, for the same one-row offset.
        String gone = Folder.allFolders(app).get(last - 1);
        context(lv, last, R.id.menuDelete);
        assertFalse(new File(docsDir(), gone).exists());
        assertEquals(5, lv.getCount());
        // In one pane, deleting a folder starts no other screen.
        assertEquals(null, shadowOf(act).getNextStartedActivity());   // one pane: the list stays

        pos = Folder.allFolders(app).indexOf("Home") + 1;
        // Tapping a folder opens DocumentsActivity with that folder's id in the "folder_id" extra.
        lv.performItemClick(row(lv, pos), pos, pos);
        next = shadowOf(act).getNextStartedActivity();
        assertEquals(DocumentsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Home", next.getStringExtra("folder_id"));

        // With no dialog or menu left open, Back finishes the folders screen.
        act.onBackPressed();   // the rename above left nothing open
        assertTrue(act.isFinishing());
    }

    @Test
    public void twoPaneShowsFolderDocumentsAndMovesMarkedOnes() throws Exception {
        // Layout 1 puts the folders and their documents side by side.
        Prefs.setLayout(app, 1);
        start(FoldersActivity.class, null);
        doc("Home", "Lease", 1, 100);
        doc("Common", "Invoice", 1, 100);
        // The folder preference is set to a row position, one above Common's folder index, which
        // refresh then opens.
        Prefs.setFolder(app, Folder.allFolders(app).indexOf("Common") + 1);
        refresh();
        assertEquals(Arrays.asList("Invoice"), titles());

        // Manual sorting is entered first, and in that mode an item click marks the document
        // instead of opening it.
        toolbar(R.id.sort_manually);
        list().performItemClick(row(list(), 0), 0, 0);
        toolbar(R.id.movetofolder);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        android.widget.Spinner spin = (android.widget.Spinner) d.findViewById(R.id.spinner_folders);
        // The spinner lists all folders except the one shown, so Home's position is taken from
        // that shorter list.
        ArrayList<String> targets = Folder.allFolders(app);
        targets.remove("Common");
        spin.setSelection(targets.indexOf("Home"));
        d.findViewById(R.id.choosefolder).performClick();
        settle();
        assertEquals(0, Folder.docs(app, "Common").size());
        assertEquals(2, Folder.docs(app, "Home").size());
        // After the move, the pane switches to the target folder and lists both documents.
        assertEquals("Home", docsFragment().mFolder);
        assertEquals(Arrays.asList("Invoice", "Lease"), titles());
    }

    // ---- documents ----

    @Test
    public void listsSearchesAndOpensDocuments() throws Exception {
        documents("Common");
        doc("Common", "Invoice March", 2, 2048);
        doc("Common", "Letter", 1, 100);
        refresh();
        ListView lv = list();
        assertEquals(2, lv.getCount());
        View r = row(lv, titles().indexOf("Invoice March"));
        // The title row appends the page count to the document's name.
        assertEquals("Invoice March, 2 pages", ((TextView) r.findViewById(R.id.txtViewTitle)).getText().toString());
        assertEquals("Size: 4.01KB", ((TextView) r.findViewById(R.id.txtViewSize)).getText().toString());
        assertTrue(((TextView) r.findViewById(R.id.txtViewDescription)).getText().toString().startsWith("Modified: "));

        SearchView sv = (SearchView) ((DocumentsActivity) act).getSupportActionBar().getCustomView()
                .findViewById(R.id.searchView);
        // The lower-case query "lett" still matches "Letter", so the filter ignores case.
        sv.setQuery("lett", false);
        idle();
        assertEquals(Arrays.asList("Letter"), titles());

        // Row 0 of the filtered list is Letter; opening it makes it the current document and
        // starts the pages list.
        lv.performItemClick(row(lv, 0), 0, 0);
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(PagesListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Letter", Document.getDoc().getProjectName());
    }

    @Test
    public void sortKeysAndSecondSortReverses() throws Exception {
        documents("Common");
        String b = doc("Common", "b", 3, 100);
        String a = doc("Common", "a", 1, 900);
        String c = doc("Common", "C", 2, 100);
        File dat = docsDir();
        // The modification times of document.dat give a newest, then C, then b.
        new File(dat, "Common/" + a + "/document.dat").setLastModified(3_000_000_000_000L);
        new File(dat, "Common/" + b + "/document.dat").setLastModified(1_000_000_000_000L);
        new File(dat, "Common/" + c + "/document.dat").setLastModified(2_000_000_000_000L);
        refresh();
        int[] keys = {R.id.sort_by_name, R.id.sort_by_date, R.id.sort_by_moddate, R.id.sort_by_num_pages,
                R.id.sort_by_size};
        List<List<String>> want = Arrays.asList(
                Arrays.asList("a", "b", "C"),   // name, case-insensitive
                Arrays.asList("C", "a", "b"),   // newest created first
                Arrays.asList("a", "C", "b"),   // newest modified first
                Arrays.asList("a", "C", "b"),   // fewest pages first
                Arrays.asList("C", "b", "a"));  // smallest first: 2x100, 3x100, 900
        // Each sort key is pressed twice: the first press gives the listed order and the second
        // reverses it.
        for (int k = 0; k < keys.length; k++) {
            toolbar(keys[k]);
            settle();
            assertEquals(want.get(k), titles());
            toolbar(keys[k]);
            settle();
            List<String> rev = new ArrayList<>(want.get(k));
            java.util.Collections.reverse(rev);
            assertEquals(rev, titles());
        }
    }

    @Test
    public void dragByGrabberSortsManuallyAndSortDatKeepsIt() throws Exception {
        documents("Common");
        doc("Common", "x", 1, 10);
        doc("Common", "y", 1, 10);
        doc("Common", "z", 1, 10);
        refresh();
        toolbar(R.id.sort_by_name);
        settle();
        toolbar(R.id.sort_manually);
        ListView lv = list();
        View g = row(lv, 0).findViewById(R.id.iconGrabber);
        View last = row(lv, 2);
        // The press lands on row 0's grabber icon, in list coordinates, and the drag ends in the
        // middle of row 2. This moves x to the end and gives y, z, x.
        float x = g.getLeft() + g.getWidth() / 2f, y = row(lv, 0).getTop() + g.getTop() + g.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        float y2 = last.getTop() + last.getHeight() / 2f;
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y2, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y2, 0));
        idle();
        assertEquals(Arrays.asList("y", "z", "x"), titles());
        // Finishing manual sorting saves the order, so a newly built screen for the same folder
        // shows it again.
        shadowOf(act).clickMenuItem(R.id.sort_manually_done);
        documents("Common");
        assertEquals(Arrays.asList("y", "z", "x"), titles());
    }

    @Test
    public void selectAllNoneDeleteMarkedAndFromContextMenu() throws Exception {
        documents("Common");
        doc("Common", "one", 1, 0);
        doc("Common", "two", 1, 0);
        doc("Common", "three", 1, 0);
        refresh();
        toolbar(R.id.sort_manually);
        toolbar(R.id.select_all);
        // select_all marks all three, which the share below sends as three streams.
        assertEquals(3, docsFragment().mAdapter.getSelected().size());
        toolbar(R.id.mcroot_share);
        settle();
        Intent send = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        toolbar(R.id.select_none);
        assertEquals(0, docsFragment().mAdapter.getSelected().size());

        int two = titles().indexOf("two");
        // In manual mode a click marks "two"; delete then asks for confirmation, which ok(null)
        // gives.
        list().performItemClick(row(list(), two), two, two);
        toolbar(R.id.mcroot_delete);
        ok(null);
        settle();
        assertEquals(2, Folder.docs(app, "Common").size());
        assertFalse(titles().contains("two"));

        // Outside manual mode, deleting from the context menu still shows a confirmation dialog.
        shadowOf(act).clickMenuItem(R.id.sort_manually_done);
        int one = titles().indexOf("one");
        context(list(), one, R.id.mcroot_delete);
        assertTrue(dialog().isShowing());
        ok(null);
        assertEquals(Arrays.asList("three"), titles());
        assertEquals(1, Folder.docs(app, "Common").size());

        toolbar(R.id.sort_manually);
        toolbar(R.id.select_all);
        // The last document is deleted directly on storage while still marked; after a reload no
        // mark is left behind.
        Document.delete(act, "Common", Folder.docs(app, "Common").get(0));   // the last one, while marked
        refresh();
        assertEquals(0, docsFragment().mAdapter.getSelected().size());
    }

    @Test
    public void truncatedHeaderReadsAsNoPagesInsteadOfHangingOrCrashing() throws Exception {
        documents("Common");
        String torn = doc("Common", "Torn", 1, 10);
        File dat = new File(docsDir(), "Common/" + torn + "/document.dat");
        // document.dat is cut to its first 10 bytes.
        Files.write(dat.toPath(), Arrays.copyOf(Files.readAllBytes(dat.toPath()), 10));
        Object[] icon = {"not read"};
        // The read runs on a daemon thread joined for at most 5 seconds, so a hang leaves "not
        // read" and fails the assert instead of stopping the run.
        Thread t = new Thread(() -> icon[0] = Document.getDocIcon(act, "Common", torn));
        t.setDaemon(true);
        t.start();
        t.join(5000);
        assertEquals(null, icon[0]);
    }

    @Test
    public void swipeDeletesTheSwipedDocumentWhileASearchFilters() throws Exception {
        Prefs.setSwipeToDel(app, true);
        documents("Common");
        String memo = doc("Common", "Memo", 1, 10);
        String na = doc("Common", "Note A", 1, 10);
        String nb = doc("Common", "Note B", 1, 10);
        String nc = doc("Common", "Note C", 1, 10);
        // The saved order puts Memo first, so the filtered row 0 (Note A) is not row 0 of the full
        // list.
        Folder.saveSortOrder(app, "Common", new ArrayList<>(Arrays.asList(memo, na, nb, nc)));
        refresh();
        ((SearchView) ((DocumentsActivity) act).getSupportActionBar().getCustomView()
                .findViewById(R.id.searchView)).setQuery("note", false);
        idle();
        assertEquals(Arrays.asList("Note A", "Note B", "Note C"), titles());
        // The dialog names Note A, so the swiped position is taken from the filtered list, not
        // from the full one where Memo comes first.
        swipe(list(), 0);
        assertEquals("Delete Note A?", shadowOf(dialog()).getMessage().toString());
        ok(null);
        assertFalse(new File(docsDir(), "Common/" + na).exists());
        assertTrue(new File(docsDir(), "Common/" + nb).exists());
        assertEquals(Arrays.asList("Note B", "Note C"), titles());
    }

    @Test
    public void mergesMarkedDocumentsAndCancelLeavesNoEmptyOne() throws Exception {
        documents("Common");
        doc("Common", "p1", 2, 10);
        doc("Common", "p2", 1, 10);
        refresh();
        toolbar(R.id.sort_manually);
        toolbar(R.id.select_all);
        toolbar(R.id.merge);
        // Cancelling the name dialog must leave the two documents and make no empty merged one.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, Folder.docs(app, "Common").size());

        toolbar(R.id.merge);
        ok("Both");
        settle();
        assertEquals(Arrays.asList("Both"), titles());
        // The merged document holds 2 + 1 = 3 pages.
        assertEquals(3, Document.getNumPages(act, "Common", Folder.docs(app, "Common").get(0)));
    }

    @Test
    public void contextMenuRenamesPreviewsPastesSharesAndMails() throws Exception {
        documents("Common");
        String src = doc("Common", "Source", 1, 10);
        doc("Common", "Target", 1, 10);
        refresh();
        ListView lv = list();
        int t = titles().indexOf("Target");

        context(lv, t, R.id.mcroot_contextrename);
        ok("Renamed");
        // The renamed document keeps its position t in the list.
        assertEquals("Renamed", Document.getProjectTitle(act, "Common", docsFragment().mAdapter.getItem(t)));
        assertTrue(((TextView) row(lv, t).findViewById(R.id.txtViewTitle)).getText().toString().startsWith("Renamed"));

        Document s = new Document(act, "Common", src);
        // Page 0 of Source is read from storage and copied to a cleared clipboard; pasting it onto
        // Target gives Target 2 pages.
        s.readPages(s.readHeader());
        Clipboard.clear();
        Clipboard.copyPage(s.getPage(0));
        context(lv, t, R.id.mcroot_paste);
        assertEquals(2, Document.getNumPages(act, "Common", docsFragment().mAdapter.getItem(t)));

        context(lv, t, R.id.mcroot_contextpreview);
        // Preview gives a toast instead of opening a screen.
        assertNotNull(ShadowToast.getLatestToast());

        context(lv, t, R.id.mcroot_share);
        settle();
        // Share starts a chooser whose EXTRA_INTENT carries the document as application/pdf.
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());

        Prefs.setHomeMail(act, "me@localhost");
        context(lv, t, R.id.mcroot_quickmail);
        settle();
        Intent mail = shadowOf(act).getNextStartedActivity();
        // The quick-mail intent carries the home address in its selector's data and a subject that
        // begins with the document's title.
        assertEquals("me@localhost", mail.getSelector().getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Renamed"));
    }

    @Test
    public void cameraGalleryAndPdfItemsHandOnAndImportLandsInTheShownFolder() throws Exception {
        // A camera feature and the system-camera preference make the camera item start
        // ACTION_IMAGE_CAPTURE.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        Prefs.setUseSystemCamera(app, true);
        documents("Home");
        shadowOf(act).clickMenuItem(R.id.camera);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE,
                shadowOf(act).getNextStartedActivityForResult().intent.getAction());
        toolbar(R.id.PDF);
        // In the lite build, PDF import shows the not_in_free message; otherwise it asks for a
        // document with ACTION_OPEN_DOCUMENT.
        if (Customization.liteVersion(act, R.id.inapp_readpdf))
            assertEquals(app.getString(R.string.not_in_free), shadowOf(dialog()).getMessage().toString());
        else
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(act).getNextStartedActivityForResult().intent.getAction());

        toolbar(R.id.photos_gallery);
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        File img = new File(app.getCacheDir(), "picked.jpg");
        Files.write(img.toPath(), new byte[64]);
        // The picked file is 64 zero bytes; importing it still makes one document in Home, the
        // folder the screen shows.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        idle();
        assertEquals(1, Folder.docs(app, "Home").size());
    }
}
