/*
 * Checks, under Robolectric, that the start screen's menu backs documents up to external storage
 * or a local Dropbox replacement server and restores them, that old .mds projects become documents
 * at start, and that each screen's help page exists as an asset. Each test builds a MainActivity
 * on a fresh app, makes a document with document, and reads titles back with titles. Backup,
 * restore and conversion finish on worker threads that post to the main looper, so until keeps
 * running that looper while it waits for a result. A document must be saved before its backup, and
 * wipe must run before restore so that the restored title shows the restore worked.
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
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servers.DropboxServer;

/** Backup and restore, old projects, help (issue 14), each started from the start screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Replaced by setUp before each test, so no test sees files left by another.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = MainTest.freshApp();
    }

    /** Runs the main looper until cond holds (worker threads post to it), at most ~10 s. */
    static void until(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // At most 400 rounds of 25 ms real sleep, which makes about 10 s, while each round moves
        // the looper's clock on by 100 ms.
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checking once more after the loop makes a timeout fail the test instead of returning
        // quietly.
        assertTrue(cond.getAsBoolean());
    }

    MainActivity main() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains tasks posted during startup, such as the dialog the old-project test reads.
        shadowOf(Looper.getMainLooper()).idle();
        return m;
    }

    /** A one-page document titled title in folder Common, made as a capture makes it. */
    void document(String title) throws Exception {
        // A 100-byte zero file is enough to act as the captured picture.
        File img = new File(app.getCacheDir(), "shot.jpg");
        Files.write(img.toPath(), new byte[100]);
        Document.newDoc(app, img.getPath(), false, "Common");
        // Sets the title on the document Document.getDoc returns after newDoc, then saves it to
        // disk so a later backup finds it.
        Document.getDoc().setProjectName(title);
        Document.getDoc().save();
    }

    List<String> titles(Activity a) {
        List<String> r = new ArrayList<>();
        String[] docs = new File(Globals.docsFolder(a), "Common").list();
        // list() gives null when Common does not exist. Plain files such as folder.dat are skipped
        // because only subfolders are documents.
        if (docs != null)
            for (String d : docs)
                if (new File(Globals.docsFolder(a) + "/Common/" + d).isDirectory())
                    r.add(Document.getProjectTitle(a, "Common", d));
        return r;
    }

    /** Empties the app's documents, as on a new install. */
    void wipe() {
        // Recreates Common with its folder.dat so the folder stays usable while holding no
        // documents.
        Utils.deleteFolder(Globals.docsFolder(app) + "/Common");
        new File(Globals.docsFolder(app) + "/Common").mkdirs();
        Utils.writeStringToFile("Common", Globals.docsFolder(app) + "/Common/folder.dat");
    }

    static List<String> entries(InputStream zip) throws Exception {
        List<String> r = new ArrayList<>();
        ZipInputStream z = new ZipInputStream(zip);
        // Stops when getNextEntry returns null. Only entry names are read; no content is read.
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) r.add(e.getName());
        return r;
    }

    @Test
    public void backupOnSdRestoresDocumentIntoEmptyApp() throws Exception {
        MainActivity m = main();
        document("Invoice");
        File zip = new File(Environment.getExternalStorageDirectory(), "MDScan3Backup.zip");
        assertTrue(shadowOf(m).clickMenuItem(R.id.backup_store));
        // Waits for a non-empty zip and for the latest dialog to be closed. Together these show
        // the backup ran to its end, not just that the file was started.
        until(() -> zip.length() > 0 && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        List<String> names = entries(new java.io.FileInputStream(zip));
        // Passing the entry names as the message prints them if no project data file is found
        // under .Projects/Common/.
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.startsWith(".Projects/Common/") && n.endsWith(Document.DOC_DAT_FNAME)));
        assertTrue(names.stream().anyMatch(n -> n.endsWith(Document.DOC_DAT_FNAME + "_dt")));

        wipe();
        // Proves the wipe worked, so "Invoice" can only come back through the restore.
        assertTrue(titles(m).isEmpty());
        assertTrue(shadowOf(m).clickMenuItem(R.id.restore_sd));
        until(() -> titles(m).contains("Invoice"));
    }

    @Test
    public void backupOfEmptyScanFolderEndsWithTheErrorNotSuccess() throws Exception {
        MainActivity m = main();
        // Leaves the scan folder existing but empty, so the backup finds no projects.
        Utils.deleteFolder(Prefs.getMDScanDir(app));
        new File(Prefs.getMDScanDir(app)).mkdirs();
        assertTrue(shadowOf(m).clickMenuItem(R.id.backup_store));
        until(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        // The last toast must be the empty-project-list text, not a success message.
        assertEquals(app.getString(R.string.empty_prj_list_txt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupOnDropboxRestoresDocumentIntoEmptyApp() throws Exception {
        HttpServer server = DropboxServer.start(0);
        // Port 0 lets the server take a free port, and the app's Dropbox calls are sent to it.
        DropBoxUtils.CONTENT_URL = "http://localhost:" + server.getAddress().getPort();
        try {
            MainActivity m = main();
            document("Receipt");
            assertTrue(shadowOf(m).clickMenuItem(R.id.backup_dropbox));
            until(() -> DropboxServer.file("/MDScan3Backup.zip") != null);
            assertTrue(entries(new ByteArrayInputStream(DropboxServer.file("/MDScan3Backup.zip")))
                    .stream().anyMatch(n -> n.endsWith(Document.DOC_DAT_FNAME)));

            wipe();
            assertTrue(shadowOf(m).clickMenuItem(R.id.restore_dropbox));
            until(() -> titles(m).contains("Receipt"));
        } finally {
            // Runs in finally so the server stops even when an assertion fails.
            server.stop(0);
        }
    }

    static void chars(DataOutputStream out, String s) throws Exception {
        // Length first, then two bytes per char. For "Letter": 4 + 6 × 2 = 16 bytes.
        out.writeInt(s.length());
        out.writeChars(s);
    }

    @Test
    public void oldProjectBecomesDocumentInCommonAtStart() throws Exception {
        File old = new File(Environment.getExternalStorageDirectory(), "MDScan/Projects");
        old.mkdirs();
        File shot = new File(old, "shot1.jpg");
        Files.write(shot.toPath(), new byte[200]);
        // Twenty .mds files are written, each with one page pointing at the same picture. File 0
        // is "Letter" and the rest are "Note 1" to "Note 19".
        for (int n = 0; n < 20; n++) {
            String title = n == 0 ? "Letter" : "Note " + n;
            DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(old, title + ".mds")));
            out.writeInt(1);                       // version
            out.writeLong(1300000000000L);         // created
            chars(out, title);
            out.writeInt(1);                       // pages
            chars(out, shot.getPath());
            chars(out, shot.getPath());
            // Eight ints: 0, 10, and so on up to 70.
            for (int i = 0; i < 8; i++) out.writeInt(i * 10);
            out.writeInt(0);                       // angle
            out.close();
        }

        MainActivity m = main();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog is the question shown at start. Its positive button accepts the
        // conversion.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs only the posted click, not the work it starts.
        shadowOf(Looper.getMainLooper()).runOneTask();   // the Yes click
        // With fewer than 20 titles right after the click, the conversion cannot have run inside
        // the click.
        assertTrue(titles(m).size() < 20);     // converting goes on off the UI thread
        until(() -> titles(m).size() == 20 && titles(m).contains("Letter"));
        assertTrue(old.exists());  // kept: deleting was not asked
    }

    @Test
    public void eachScreenHelpPageIsAnAsset() throws Exception {
        Class<?>[] screens = {MainActivity.class, FoldersActivity.class, DocumentsActivity.class,
                PagesListActivity.class, PageActivity.class, SelectAreaActivity.class};
        for (Class<?> c : screens) {
            // The activity is built but not set up. getHelpPage is read by reflection because it
            // is declared on each class and may not be public.
            Object a = Robolectric.buildActivity((Class<Activity>) c).get();
            java.lang.reflect.Method hp = c.getDeclaredMethod("getHelpPage");
            hp.setAccessible(true);
            String page = (String) hp.invoke(a);
            // open throws when the asset is missing, which fails the test for that screen.
            app.getAssets().open("help/" + page).close();
        }
        MainActivity m = main();
        assertTrue(shadowOf(m).clickMenuItem(R.id.action_help));
        Intent help = shadowOf(m).getNextStartedActivity();
        assertEquals("screen_main.html", help.getStringExtra(HelpActivity.KEY_PAGE));
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // The page is loaded from the help folder under android_asset.
        assertEquals("file:///android_asset/help/screen_main.html", shadowOf(h.mWebView).getLastLoadedUrl());
    }

    /** Help in a language without help of its own, or asked for no page, shows the English pages. */
    @Test
    @Config(qualifiers = "de")
    public void helpFallsBackToTheEnglishPageAndToItsIndex() {
        // There is no KEY_PAGE extra, so the index page is expected, under the German locale set
        // above.
        Intent help = new Intent(app, HelpActivity.class);
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals("file:///android_asset/help/index.html", shadowOf(h.mWebView).getLastLoadedUrl());
        // The same intent is reused with a page added. That English page loads even though the
        // locale is German.
        help.putExtra(HelpActivity.KEY_PAGE, "screen_main.html");
        h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals("file:///android_asset/help/screen_main.html", shadowOf(h.mWebView).getLastLoadedUrl());
    }
}
