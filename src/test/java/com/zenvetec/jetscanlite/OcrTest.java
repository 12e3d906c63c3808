/*
 * Drives OCR through the app's screens: languages are installed from a local language server and
 * removed in settings, then pages drawn with printed words are recognised from the pages list and
 * the text is viewed, shared, saved, copied, put in a PDF and translated. The Purchase shadow
 * replaces GaussBlur.gauss with a static flag, so each test picks the free or paid path by setting
 * that flag before acting. setUp resets the flag, reuses OutputTest's setup and clears the static
 * list of known languages. English data comes from Debian's tesseract folder, and each server
 * starts on port 0 and is reached through its real port.
 */
package com.zenvetec.jetscanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.widget.ActivityChooserModel;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** OCR and text jobs (issue 12) from the pages list, on pages the test draws with printed words. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OcrTest.Purchase.class, instrumentedPackages = "com.zenvetec.jetscanlite.GaussBlur")
public class OcrTest {

    /** What a completed purchase would answer; only these tests set it. */
    @Implements(GaussBlur.class)
    public static class Purchase {
        /**
         * Static because the shadow instance is created by Robolectric, not by the tests; setUp
         * puts it back to false, so a test that sets nothing runs as the free version.
         */
        static boolean paid;

        @Implementation
        public boolean gauss(Activity context, int id) {
            // Ignores the activity and id: every purchase check answers the same flag.
            return paid;
        }
    }

    Application app;
    PagesListActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reset before OutputTest's setup so no test inherits a paid state from the one before.
        Purchase.paid = false;
        new OutputTest().setUp();
        // a fresh start knows no language yet
        Ocr.ocrsData = new ArrayList();
    }

    static File engData() {
        // Where a finished download puts English; tests copy into it, check its length and check
        // it is gone after removal.
        return new File(Environment.getExternalStorageDirectory(), Customization.OCR_DATA_FOLDER + "/tessdata/eng.traineddata");
    }

    /** The traineddata Debian's tesseract-ocr-eng installs, which the language server hands out. */
    static File debianEnglish() {
        // Returns the first version folder, in listing order, that holds English data, or null
        // when none does.
        for (File version : new File("/usr/share/tesseract-ocr").listFiles())
            if (new File(version, "tessdata/eng.traineddata").isFile())
                return new File(version, "tessdata/eng.traineddata");
        return null;
    }

    /** The English data as a download leaves it. */
    static void installEnglish() throws Exception {
        engData().getParentFile().mkdirs();
        // A byte-for-byte copy, so its length equals the server's file, as the install test
        // checks.
        Files.copy(debianEnglish().toPath(), engData().toPath());
    }

    /** The settings' list of languages to install, as the language server offers them. */
    AlertDialog installList(HttpServer server) throws Exception {
        // The server was started on port 0, so the URL must carry the port it actually bound.
        Customization.OCR_URL = "http://localhost:" + server.getAddress().getPort() + "/ocr/";
        OutputTest.openDocument(app, "A", "B");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference install = settings.findPreference("install_ocr");
        // Calls the click listener directly instead of clicking the settings row.
        install.getOnPreferenceClickListener().onPreferenceClick(install);
        // The list only appears once the offer has arrived, so this polls rather than reading the
        // dialog at once.
        OutputTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void languageInstalledFromServerAndRemovedInSettings() throws Exception {
        Purchase.paid = true;
        HttpServer server = servers.OcrLanguageServer.start(0);
        AlertDialog list = installList(server);
        assertTrue(Arrays.asList(shadowOf(list).getItems()).contains("English"));
        shadowOf(list).clickOnItem(Arrays.asList(shadowOf(list).getItems()).indexOf("English"));
        // getIsoNames can be null while no language is present, hence the empty array in its
        // place.
        OutputTest.waitFor(() -> Arrays.asList(Ocr.getIsoNames() == null ? new CharSequence[0] : Ocr.getIsoNames()).contains("eng"));
        assertEquals(Files.size(debianEnglish().toPath()), engData().length());
        // Stopped before removal, which only deletes local files and needs no server.
        server.stop(0);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference uninstall = settings.findPreference("uninstall_ocr");
        uninstall.getOnPreferenceClickListener().onPreferenceClick(uninstall);
        AlertDialog installed = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(installed).clickOnItem(Arrays.asList(shadowOf(installed).getItems()).indexOf("English"));
        assertTrue(!engData().exists());
        // With its only language removed, the list of names goes back to null rather than empty.
        assertNull(Ocr.getIsoNames());
    }

    /** Danish's code "dan" begins Danish Fraktur's "dan-frak": each language stands alone. */
    @Test
    public void languageWhoseCodeBeginsAnotherIsListedAndRemovedAlone() throws Exception {
        // Two empty files are enough: only their names matter for what the server lists.
        File offered = new File(app.getCacheDir(), "offered");
        offered.mkdirs();
        new File(offered, "dan-frak.traineddata").createNewFile();
        new File(offered, "eng.traineddata").createNewFile();
        // Set only around start and cleared right after, so just this server takes the offered
        // folder and later servers keep the default one.
        System.setProperty("jetscan.tessdata", offered.getPath());
        HttpServer server = servers.OcrLanguageServer.start(0);
        System.clearProperty("jetscan.tessdata");
        AlertDialog list = installList(server);
        server.stop(0);
        // Exactly two names: "dan-frak" shows as Danish Fraktur, and no plain Danish entry appears
        // from the shared "dan" start.
        assertEquals(Arrays.asList("Danish Fraktur", "English"), Arrays.asList(shadowOf(list).getItems()));

        File danish = new File(engData().getParentFile(), "dan.traineddata");
        File fraktur = new File(engData().getParentFile(), "dan-frak.traineddata");
        danish.getParentFile().mkdirs();
        // Both codes are installed side by side so removing one can be checked against the other.
        danish.createNewFile();
        fraktur.createNewFile();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Rescans the folder so both files are known before the removal dialog is built.
        Ocr.InitOcr(settings);
        Preference uninstall = settings.findPreference("uninstall_ocr");
        uninstall.getOnPreferenceClickListener().onPreferenceClick(uninstall);
        AlertDialog installed = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(installed).clickOnItem(Arrays.asList(shadowOf(installed).getItems()).indexOf("Danish"));
        assertTrue(!danish.exists() && fraktur.exists());
        // Only "dan-frak" is left, so removing "dan" neither took the Fraktur file nor kept a
        // stale name.
        assertEquals(Arrays.asList("dan-frak"), Arrays.asList(Ocr.getIsoNames()));
    }

    /** The page shown stays shown when the text view is recreated, e.g. on turning the device. */
    @Test
    public void textViewKeepsItsPageWhenRecreated() throws Exception {
        OutputTest.openDocument(app, "ONE", "TWO");
        ActivityController<ViewAsTextActivity> viewer = Robolectric.buildActivity(ViewAsTextActivity.class).setup();
        // Index 1 is the second page, so keeping it is distinguishable from falling back to the
        // first.
        viewer.get().getSupportActionBar().setSelectedNavigationItem(1);
        viewer.recreate();
        assertEquals(1, viewer.get().mViewPager.getCurrentItem());
        assertEquals(1, viewer.get().getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void installedLanguageFoundAtStartAndLiteUserRefused() throws Exception {
        // Installed before the document opens, so the language must be found at start, not after a
        // download.
        installEnglish();
        activity = OutputTest.openDocument(app, "HELLO WORLD", "SECOND PAGE");
        assertEquals(Arrays.asList("eng"), Arrays.asList(Ocr.getIsoNames()));
        shadowOf(activity).clickMenuItem(R.id.action_ocr);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.not_in_free), shadowOf(dialog).getMessage().toString());
        // Zero recognised pages shows the refusal stopped the job before any page was processed.
        assertEquals(0, Document.getDoc().numRecognized());
        // It offers the full version: its market page, as the home screen's Buy opens it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MainTest.idle();
        MainTest.assertMarket(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageWithoutItsImageIsPassedOverAndOcrStillEnds() throws Exception {
        Purchase.paid = true;
        installEnglish();
        activity = OutputTest.openDocument(app, "HELLO WORLD", "SECOND PAGE");
        // Deletes the second page's image; the job must pass over it and still show its closing
        // dialog.
        new File(Document.getDoc().getPage(1).getPageFileName()).delete();
        shadowOf(activity).clickMenuItem(R.id.action_ocr);
        OutputTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals(app.getString(R.string.ocr)));
        // Only the first page, whose image remains, gets text.
        assertEquals(1, Document.getDoc().numRecognized());
    }

    @Test
    public void recognisedTextIsViewedSavedCopiedAndInThePdf() throws Exception {
        Purchase.paid = true;
        installEnglish();
        // Registers a text/plain receiver so the share widget has a target at index 0.
        OutputTest.shareTarget(app, "text/plain");
        activity = OutputTest.openDocument(app, "HELLO WORLD", "SECOND PAGE");
        shadowOf(activity).clickMenuItem(R.id.action_ocr);
        // Waits for both pages and for the closing dialog titled with the OCR string.
        OutputTest.waitFor(() -> Document.getDoc().numRecognized() == 2 && ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals(app.getString(R.string.ocr)));
        String text = Document.getDoc().getDocAsText();
        assertTrue(text, text.contains("HELLO WORLD") && text.contains("SECOND PAGE"));
        assertEquals("eng", Document.getDoc().getOCRLanguage(activity));

        // view, a tab per page
        shadowOf(activity).clickMenuItem(R.id.action_ocr_txt);
        // The viewer is started from the application, so its intent is read there, not from the
        // pages list.
        Intent view = shadowOf(app).getNextStartedActivity();
        ViewAsTextActivity viewer = Robolectric.buildActivity(ViewAsTextActivity.class, view).setup().get();
        assertEquals(2, viewer.getSupportActionBar().getTabCount());
        // The page's text view is created after setup, so it is polled for.
        OutputTest.waitFor(() -> viewer.findViewById(R.id.txt_page) != null);
        assertTrue(((TextView) viewer.findViewById(R.id.txt_page)).getText().toString().contains("HELLO"));

        // share from the action bar's widget
        Intent shared = ActivityChooserModel.get(viewer, "share_history.xml").chooseActivity(0);
        File sharedFile = new File(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(text, new String(Files.readAllBytes(sharedFile.toPath()), "UTF-8"));

        // save through the document picker, and copy
        shadowOf(viewer).clickMenuItem(R.id.save_txt);
        // Save goes through a document picker started for a result; the test answers as the picker
        // with a file URI.
        Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
        File out = new File(app.getCacheDir(), "text.txt");
        shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // The saved file must equal the whole document text, both pages, in UTF-8.
        assertEquals(text, new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        shadowOf(viewer).clickMenuItem(R.id.copy_txt);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clip.getPrimaryClip().getItemAt(0).getText().toString());

        // the PDF carries the words under the page images
        OutputTest.pref(app, "add_text_to_pdf", true);
        File pdf = new File(app.getCacheDir(), "text.pdf");
        PDFUtils.saveDocAsPDF(Document.getDoc(), activity, pdf.getPath());
        PDDocument doc = OutputTest.pdf(pdf, 2);
        // The stripper reads that text layer, as the page images carry no extractable text.
        String pdfText = new PDFTextStripper().getText(doc);
        doc.close();
        assertTrue(pdfText, pdfText.contains("HELLO") && pdfText.contains("SECOND"));

        // translate to a language picked from the service's list, then save the translation
        HttpServer server = servers.TranslationServer.start(0);
        TextUtils.TRANSLATE_URL = "http://localhost:" + server.getAddress().getPort() + "/";
        // Empties the queue of started activities so the wait below sees only the translation's
        // launch.
        while (shadowOf(app).getNextStartedActivity() != null)
            ;
        shadowOf(viewer).clickMenuItem(R.id.translate_txt);
        // The target language list is fetched from the service first; its dialog is recognised by
        // its title.
        OutputTest.waitFor(() -> app.getString(R.string.translate_select_to_lang)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog targets = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(targets).clickOnItem(Arrays.asList(shadowOf(targets).getItems()).indexOf("Spanish"));
        // Picking a row only selects it; the positive button starts the translation.
        targets.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The translated view is started only when the service answers, so this peeks until it is
        // queued.
        OutputTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        server.stop(0);
        TranslatedTextActivity translated = Robolectric.buildActivity(TranslatedTextActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        String spanish = translated.translatedText;
        // The result must hold the Spanish word and no longer the English one.
        assertTrue(spanish, spanish.contains("HOLA") && !spanish.contains("HELLO"));
        // startsWith, since the view may show more after the translated text.
        assertTrue(((TextView) translated.findViewById(R.id.translated_text)).getText().toString().startsWith(spanish));
        shadowOf(translated).clickMenuItem(R.id.translate_save_file);
        pick = shadowOf(translated).getNextStartedActivityForResult().intent;
        // Answers the picker with the same file as before, which the translation overwrites.
        shadowOf(translated).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertEquals(spanish, new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    }
}
