/*
 * Drives each export path of the pages list under Robolectric with native graphics, on a fresh app
 * holding a two-page document made from drawn JPEGs. Each test clicks a menu item on
 * PagesListActivity or PageActivity, then answers what the app raises: a picker result, a dialog
 * button or a print callback. It polls with waitFor until the background write lands, then checks
 * the output with PDFBox, a byte compare or a zip entry count. PrintService captures the adapter
 * passed to PrintManager.print so a test can call onLayout and onWrite by hand, and PickedFolder
 * serves a document tree backed by a plain directory. Both keep static fields that persist between
 * tests, so a test that relies on a new adapter clears the old one first.
 */
package com.zenvetec.jetscanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.widget.ActivityChooserModel;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Output jobs (issue 11) from the pages list, on a document of two pages the test draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OutputTest.PrintService.class)
public class OutputTest {

    /** Plays the print service: keeps the adapter the app hands to PrintManager. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * The last adapter handed to print; being static, it keeps an earlier test's value until a
         * test clears it.
         */
        static PrintDocumentAdapter adapter;

        /**
         * Replaces PrintManager.print for every test in this class, so no system print dialog
         * opens.
         */
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            // No PrintJob is made; the tests read only the stored adapter.
            return null;
        }
    }

    Application app;
    PagesListActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test starts from the app state MainTest.freshApp gives.
        app = MainTest.freshApp();
        // Clears Document's shared state before the test builds its own document.
        Document.free();
    }

    /** A page photo: white paper with a line of large black words. */
    static String drawPage(File dir, String name, String words) throws Exception {
        // A 1200x1600 portrait page; the text at baseline y=300 and the filled block from (80,500)
        // to (1100,1400) give the export real dark content to carry.
        Bitmap bm = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(90);
        c.drawText(words, 80, 300, p);
        c.drawRect(80, 500, 1100, 1400, p);
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // Saved as JPEG at quality 90, the form the capture path stores pages in.
        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getPath();
    }

    /** The app's folders, a two-page document as captures make it, and its pages list. */
    static PagesListActivity openDocument(Application app, String words1, String words2) throws Exception {
        // Globals.init needs a live activity before any Document call; a bare Activity is enough
        // here.
        Globals.init(Robolectric.buildActivity(Activity.class).setup().get());
        File dir = app.getCacheDir();
        // The first page creates the document and the second is appended, so page 0 shows words1
        // and page 1 shows words2.
        Document.newDoc(app, drawPage(dir, "a.jpg", words1), false, "");
        Document.getDoc().addPage(drawPage(dir, "b.jpg", words2), false);
        Document.setCurPage(0);
        PagesListActivity activity = Robolectric.buildActivity(PagesListActivity.class).setup().get();
        // Drains activities started during setup, so a test's next getNextStartedActivity sees
        // only what its own click starts.
        while (shadowOf(app).getNextStartedActivity() != null)
            ;
        return activity;
    }

    /**
     * Polls up to 400 times, each sleeping 25 ms of real time for worker threads and advancing the
     * main looper 100 ms so their posted results run; that is about 10 s of wall time before the
     * final assert fails with "timed out".
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Checks the page count and that every page lists at least one XObject, i.e. an image was
     * placed on it; the caller must close the returned document.
     */
    static PDDocument pdf(File f, int pages) throws Exception {
        PDDocument doc = Loader.loadPDF(f);
        assertEquals(pages, doc.getNumberOfPages());
        for (PDPage page : doc.getPages())
            assertTrue(page.getResources().getXObjectNames().iterator().hasNext());
        return doc;
    }

    /** An installed app that takes shared files of this type. */
    static void shareTarget(Application app, String type) throws Exception {
        // Registers an exported activity with a SEND filter for the given MIME type, so the share
        // chooser has a target to offer.
        ComponentName mailer = new ComponentName("org.example.mail", "org.example.mail.Send");
        ActivityInfo info = new ActivityInfo();
        info.packageName = mailer.getPackageName();
        info.name = mailer.getClassName();
        info.exported = true;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailer, filter);
    }

    /**
     * A4 at 300 dpi, with no margins and in color, for the onLayout and onWrite calls.
     */
    static PrintAttributes a4() {
        return new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "300", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
    }

    void click(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    static void pref(Application app, String key, boolean value) {
        // commit writes synchronously, so the value is in place before the activity opened next
        // reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    @Test
    public void savePdfThroughDocumentPickerWritesBothPages() throws Exception {
        activity = openDocument(app, "FIRST PAGE", "SECOND PAGE");
        // With the default settings, sending opens the system create-document picker.
        click(R.id.action_send);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        final File out = new File(app.getCacheDir(), "picked.pdf");
        // Returns a file Uri as the picked location, so the PDF lands in a file the test can read.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // A non-empty file alone could still be mid-write, so the test also waits for
        // Globals.error to report success.
        waitFor(() -> out.length() > 0 && Globals.error == Globals.ERROR.ERROR_OK);
        // Waits for the progress dialog, if there is one, to close before reading the file.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        pdf(out, 2).close();
    }

    @Test
    public void oldWriterThroughFolderDialogWritesBothPages() throws Exception {
        // These two settings route sending to the folder dialog and the older PDF writer.
        pref(app, "use_export_folders", true);
        pref(app, "use_new_pdf_converter", false);
        activity = openDocument(app, "ONE", "TWO");
        click(R.id.action_send);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.set_filename_edit)).setText("exported");
        dialog.findViewById(R.id.set_filename_save).performClick();
        // The typed name gets ".pdf" appended and goes into the app's PDFs folder.
        final File out = new File(Globals.pdfsFolder(app), "exported.pdf");
        waitFor(() -> out.length() > 0 && !dialog.isShowing());
        // The file can already have bytes while the writer is still going; the pause lets it
        // finish before PDFBox reads it.
        Thread.sleep(200);
        pdf(out, 2).close();
    }

    @Test
    public void printAdapterWritesRequestedPagesAndStops() throws Exception {
        activity = openDocument(app, "PRINT ONE", "PRINT TWO");
        click(R.id.action_print_pdf);
        PrintDocumentAdapter adapter = PrintService.adapter;
        assertNotNull(adapter);
        PrintAttributes attrs = a4();
        final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // Passing null as the old attributes makes this the first layout; the callback stores the
        // reported info.
        adapter.onLayout(null, attrs, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
                info[0] = i;
            }
        }, null);
        assertEquals(2, info[0].getPageCount());
        // Runs twice: ALL_PAGES expects 2 pages, and PageRange(1,1), which is zero-based and so
        // the second page only, expects 1.
        for (PageRange[] ranges : new PageRange[][] { { PageRange.ALL_PAGES }, { new PageRange(1, 1) } }) {
            File out = File.createTempFile("print", ".pdf", app.getCacheDir());
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE);
            final CountDownLatch written = new CountDownLatch(1);
            adapter.onWrite(ranges, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    written.countDown();
                }
            });
            // onWrite reports through the callback, so the latch shows when the file descriptor
            // may be closed.
            waitFor(() -> written.getCount() == 0);
            fd.close();
            PDDocument doc = pdf(out, ranges[0] == PageRange.ALL_PAGES ? 2 : 1);
            // A4 in points, the printable area given in inches
            assertEquals(595, Math.round(doc.getPage(0).getMediaBox().getWidth()));
            doc.close();
        }
    }

    @Test
    public void shareWidgetSendsThePdf() throws Exception {
        shareTarget(app, "application/pdf");
        activity = openDocument(app, "SHARE ONE", "SHARE TWO");
        // Index 0 chooses the first target offered, the one shareTarget registered for PDFs; the
        // returned send intent carries the file Uri.
        Intent chosen = ActivityChooserModel.get(activity, "share_history.xml").chooseActivity(0);
        Uri stream = chosen.getParcelableExtra(Intent.EXTRA_STREAM);
        pdf(new File(stream.getPath()), 2).close();
    }

    @Test
    public void quickMailStoresSetupAndMailsThePdf() throws Exception {
        activity = openDocument(app, "MAIL ONE", "MAIL TWO");
        click(R.id.action_send_qmail);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.home_mail)).setText("me@example.org");
        ((EditText) dialog.findViewById(R.id.mail_text)).setText("scan attached");
        dialog.findViewById(R.id.ok).performClick();
        // The address is stored as soon as OK is pressed, before the mail intent starts.
        assertEquals("me@example.org", Prefs.getHomeMail(app));
        // The PDF is built in the background, so the mail activity starts only later.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent mail = shadowOf(app).getNextStartedActivity();
        // a send with the address, as mail apps take attachments; the selector offers only mail apps
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("me@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(Intent.ACTION_SENDTO, mail.getSelector().getAction());
        assertEquals("me@example.org", mail.getSelector().getData().getSchemeSpecificPart());
        assertEquals("scan attached", mail.getStringExtra(Intent.EXTRA_TEXT));
        pdf(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()), 2).close();
    }

    /** A folder the system's folder picker hands back: one document tree, its files kept in dir. */
    public static class PickedFolder extends ContentProvider {
        /**
         * Set by the test before the provider opens any file.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the id "root" is answered as a folder; any other id is answered as a JPEG.
            // Every query returns one row with create and write flags, so the tree is accepted as
            // writable.
            boolean root = DocumentsContract.getDocumentId(uri).equals("root");
            MatrixCursor c = new MatrixCursor(projection);
            MatrixCursor.RowBuilder row = c.newRow();
            row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, root ? DocumentsContract.Document.MIME_TYPE_DIR : "image/jpeg");
            row.add(DocumentsContract.Document.COLUMN_FLAGS,
                    DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE | DocumentsContract.Document.FLAG_SUPPORTS_WRITE);
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Answers any call as a create-document request: the new document's id is the display
            // name plus ".jpg", e.g. "Doc Page 2" becomes "Doc Page 2.jpg".
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent,
                    extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME) + ".jpg"));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps a document id straight to a file of that name in dir, so created documents
            // become plain files the test can list.
            return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void jpegsToPickedFolderHoldThePages() throws Exception {
        // Registers the provider under the authority that the tree Uri below uses.
        Robolectric.setupContentProvider(PickedFolder.class, "org.example.folders");
        PickedFolder.dir = new File(app.getCacheDir(), "picked");
        PickedFolder.dir.mkdirs();
        activity = openDocument(app, "TREE ONE", "TREE TWO");
        click(R.id.action_save_jpeg);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("org.example.folders", "root");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        // Pages are named after the normalized project name and numbered from 1.
        final File second = new File(PickedFolder.dir, Document.getDoc().getNormalizedProjectName() + " Page 2.jpg");
        // Equal lengths show the second page's file was copied across in full.
        waitFor(() -> second.length() == new File(Document.getDoc().getPage(1).getPageFileName()).length());
        // Exactly two files: one per page, nothing extra.
        assertEquals(2, PickedFolder.dir.list().length);
    }

    @Test
    public void pageViewSavesAndSendsTheCurrentPage() throws Exception {
        openDocument(app, "PAGE ONE", "PAGE TWO");
        // Selects the second page, the one the page view opens on and exports.
        Document.setCurPage(1);
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        byte[] second = Files.readAllBytes(new File(Document.getDoc().getPage(1).getPageFileName()).toPath());
        shadowOf(page).clickMenuItem(R.id.img_onepage);
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("image/jpeg", pick.getType());
        File out = new File(app.getCacheDir(), "page.jpg");
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // The saved JPEG is the page file byte for byte, not re-encoded.
        assertTrue(Arrays.equals(second, Files.readAllBytes(out.toPath())));

        // Drains earlier starts so the next started activity is the share chooser.
        while (shadowOf(app).getNextStartedActivity() != null)
            ;
        shadowOf(page).clickMenuItem(R.id.pdf_onepage);
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        File sent = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(Arrays.equals(second, Files.readAllBytes(sent.toPath())));

        // printing the current page hands the print service a one-page document
        PrintService.adapter = null;
        shadowOf(page).clickMenuItem(R.id.print_page);
        waitFor(() -> PrintService.adapter != null);
        final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        PrintService.adapter.onLayout(null, a4(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
                info[0] = i;
            }
        }, null);
        waitFor(() -> info[0] != null);
        assertEquals(1, info[0].getPageCount());
    }

    @Test
    public void jpegsToDefaultFolderAndZipHoldThePages() throws Exception {
        pref(app, "use_export_folders", true);
        activity = openDocument(app, "JPEG ONE", "JPEG TWO");
        click(R.id.action_save_jpeg);
        // Choosing the default folder writes into Globals.pagesFolder without a picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_use_default).performClick();
        String name = Document.getDoc().getNormalizedProjectName();
        final File second = new File(Globals.pagesFolder(app), name + " Page 2.jpg");
        waitFor(() -> second.length() == new File(Document.getDoc().getPage(1).getPageFileName()).length());
        assertTrue(new File(Globals.pagesFolder(app), name + " Page 1.jpg").exists());

        click(R.id.action_ship_jpegs_qmail);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The pages are shipped as one zip, wrapped in a chooser like the single page above.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        ZipFile zip = new ZipFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // One entry per page.
        assertEquals(2, zip.size());
        zip.close();
    }
}
