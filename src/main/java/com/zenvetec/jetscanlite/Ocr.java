/*
 * Manages the OCR language data kept on external storage: it finds which tesseract traineddata
 * files are present, fetches a remote index of downloadable languages, downloads and unpacks a
 * chosen language zip, and deletes installed ones. The shared static list ocrsData holds one
 * OcrItem per installed language, and InitOcr rebuilds it by rescanning the disk after each
 * install or removal. installOcr reads the index in the background and offers a dialog; a pick is
 * mapped from display name back to its code and handed to downloadModule, which prepares the
 * folders, unzips into tessdata and rescans. Every lookup walks the flat languages table in steps
 * of three entries, and the static errorString carries exception text from background work to the
 * UI callbacks.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Every member is static, so all callers share one ocrsData list and one errorString.
 */
public class Ocr {

    static private String[] modules = new String[]{
            "English",
            "http://www.droidbin.com/p191vf1rp8hml1vtkaik178vt7c3",
            "com.mixaimaging.mdscan.ocr.english",
            "com.mixaimaging.mdscan.ocr.english.OCR_SERVICE",
            "\u0452\u0443\u0441\u0441\u043a\u0438\u0439",
            "http://www.droidbin.com/p191vnlsviqb05ocb7e3kr14i23",
            "com.mixaimaging.mdscan.ocr.russian",
            "com.mixaimaging.mdscan.ocr.russian.OCR_SERVICE"
    };

    // Triples of tesseract code, display name and locale code
    static String[]languages = new String[]{
        "ara","Arabic","ar",
        "aze","Azerbauijani","az",
        "bul","Bulgarian","bg",
        "cat","Catalan","ca",
        "ces","Czech","cs",
        "chi_sim","Simplified Chinese","zh",
        "chi_tra","Traditional Chinese","zh",
        "chr","Cherokee","",
        "dan","Danish","da",
        "dan-frak","Danish Fraktur","",
        "deu","German","de",
        "ell","Greek","el",
        "eng","English","en",
        "enm","Old English","",
        "epo","Esperanto","eo",
        "est","Estonian","et",
        "fin","Finnish","fi",
        "fra","French","fr",
        "frm","Old French","",
        "glg","Galician","gl",
        "heb","Hebrew","he",
        "hin","Hindi","hi",
        "hrv","Croatian","hr",
        "hun","Hungarian","hu",
        "ind","Indonesian","id",
        "ita","Italian","it",
        "jpn","Japanese","ja",
        "kor","Korean","ko",
        "lav","Latvian","lv",
        "lit","Lithuanian","lt",
        "nld","Dutch","nl",
        "nor","Norwegian","no",
        "pol","Polish","pl",
        "por","Portuguese","pt",
        "ron","Romanian","ro",
        "rus","Russian","ru",
        "slk","Slovakian","sk",
        "slv","Slovenian","sl",
        "sqi","Albanian","sq",
        "spa","Spanish","es",
        "srp","Serbian","sr",
        "swe","Swedish","sv",
        "tam","Tamil","ta",
        "tel","Telugu","te",
        "tgl","Tagalog","tl",
        "tha","Thai","th",
        "tur","Turkish","tr",
        "ukr","Ukrainian","uk",
        "vie","Vietnamese","vi"
    };


    /**
     * Raw list of OcrItem objects, so readers cast each element. It is replaced by InitOcr and
     * appended to by ProcessResult. getIsoNames and getLanguagesNames both follow its order, and
     * unInstallOcr relies on that to pair a chosen name with its code.
     */
    static ArrayList ocrsData = new ArrayList();
    /**
     * Starts false and InitOcr sets it false again; needInit() only reports this flag.
     */
    static private Boolean needInit = false;

    /**
     * Replaces the whole list with a fresh disk scan, so any item added through ProcessResult is
     * dropped unless a matching traineddata file also exists.
     */
    static void InitOcr(Activity activity) {
        ocrsData = installedOcrs();
        needInit = false;
    }

    /** An item for each language whose data file is on the storage, in the languages' order. */
    static ArrayList installedOcrs() {
        ArrayList items = new ArrayList();
        // Items store this parent folder, not its tessdata subfolder.
        String dataPath = Environment.getExternalStorageDirectory().toString() + "/" + Customization.OCR_DATA_FOLDER;
        int langCount = languages.length / 3;
        for(int i =0; i < langCount; i++) {
            // For the row "eng","English","en" this tests for <dataPath>/tessdata/eng.traineddata.
            if(new File(dataPath + "/tessdata/" + languages[i * 3] + ".traineddata").exists()) {
                // Builds "English#eng#<dataPath>", the '#'-separated form that OcrItem splits back
                // into name, code and folder.
                items.add(new OcrItem(languages[i * 3 + 1] + "#" + languages[i * 3] + "#" + dataPath));
            }
        }
        return items;
    }

    /**
     * Handles only Globals.OCR_CODE and returns false for any other request. It returns true on
     * RESULT_OK even without a Name_path extra. The extra must use the same name#code#path form,
     * or the new item keeps null fields.
     */
    static boolean ProcessResult(Activity activity, int requestCode, int resultCode, Intent data) {
        boolean ok = false;
        switch (requestCode) {
            case Globals.OCR_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    ok = true;
                    String name = data.getStringExtra("Name_path");
                    if (name != null) {
                        ocrsData.add(new OcrItem(name));
                    }
                }
                break;
            default:
                break;
        }

        return ok;
    }

    /**
     * Work runs in an AsyncTask: onPreExecute shows the progress dialog, doInBackground downloads
     * and unpacks, and onPostExecute reports any failure.
     */
    static void downloadModule(final Activity activity, final String path) {
        new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog progress;

            @Override
            protected Boolean doInBackground(Void... args) {
                Boolean ok = false;
                try {
                    // Cleared first so a message left by an earlier download or index fetch is not
                    // shown for this one.
                    errorString = null;
                    URL url = new URL(path);
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("GET");
                    c.connect();
                    // The stream is opened before any folder is made, so an unreachable server
                    // throws here and leaves storage untouched.
                    InputStream inputStream = c.getInputStream();
                    File dataFolder = new File(Environment.getExternalStorageDirectory().toString() + "/" + Customization.OCR_DATA_FOLDER);
                    if (!dataFolder.exists()) {
                        // mkdir creates one level only, so the storage root must already exist. A
                        // failure sets Globals.error, which onPostExecute routes to
                        // Globals.showError.
                        if (!dataFolder.mkdir()) {
                            Globals.error = Globals.ERROR.ERROR_FOLDERS;
                            return false;
                        }
                    }
                    if (!dataFolder.exists()) {
                        Globals.error = Globals.ERROR.ERROR_FOLDERS;
                        return false;
                    }
                    File tessdataFolder = new File(Environment.getExternalStorageDirectory().toString() + "/" + Customization.OCR_DATA_FOLDER + "/tessdata");
                    if (!tessdataFolder.exists()) {
                        if (!tessdataFolder.mkdir()) {
                            Globals.error = Globals.ERROR.ERROR_FOLDERS;
                            return false;
                        }
                    }
                    if (!tessdataFolder.exists()) {
                        Globals.error = Globals.ERROR.ERROR_FOLDERS;
                        return false;
                    }

                    // Entries land directly in tessdata, so a zip holding eng.traineddata at its
                    // root ends up where installedOcrs looks for it.
                    unzip(inputStream, tessdataFolder);
                    // The rescan happens before returning, so the new language is in ocrsData by
                    // the time onPostExecute runs.
                    InitOcr(activity);

                    ok = true;
                } catch (Exception ee) {
                    // Any exception leaves ok false and keeps only its message for the UI thread.
                    errorString = ee.getLocalizedMessage();
                }
                return ok;
            }

            @Override
            protected void onPreExecute() {
                progress = ProgressDialog.show(activity, "",
                        activity.getString(R.string.please_wait), true);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                try {
                    // Any throwable from dismiss is swallowed so the error reporting below still
                    // runs.
                    progress.dismiss();
                } catch (Throwable ee) {
                }
                // A failure is reported through Globals.showError when Globals.error is not
                // ERROR_OK. Otherwise a long Toast shows the exception text, or the fallback text
                // when that text is null or empty.
                if (ok == false) {
                    if(Globals.error != Globals.ERROR.ERROR_OK)
                        Globals.showError(activity);
                    else {
                        if (errorString == null || errorString.length() == 0) {
                            errorString = "Conection error";
                        }
                        Toast.makeText(activity, errorString, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }.execute();
    }

    /**
     * Shared by downloadModule and installOcr: written on the background thread, read and possibly
     * overwritten in onPostExecute.
     */
    static String errorString = null;

    public static String getDataPath(Activity activity) {
        // Items built by installedOcrs all carry the same folder, so the first one stands for all.
        // Returns null when nothing is installed.
        return ocrsData.size() > 0 ? ((OcrItem) ocrsData.get(0)).dataPath : null;
    }

    public static CharSequence[] getIsoNames() {
        // Returns null rather than an empty array when no language is installed.
        if (ocrsData == null || ocrsData.size() == 0) {
            return null;
        } else {
            int n = ocrsData.size();
            CharSequence[] items = new CharSequence[ocrsData.size()];
            for (int i = 0; i < n; i++) {
                OcrItem ocrItem = (OcrItem) ocrsData.get(i);
                items[i] = ocrItem.isoName;
            }
            return items;
        }
    }

    /**
     * Linear search by tesseract code: "deu" gives "de". The empty string comes back both for
     * unknown codes and for rows with no locale, such as "chr".
     */
    public static String getLangLocale(String iso) {
        int langCount =  languages.length / 3;
        for(int i = 0; i < langCount; i++) {
            if(languages[i * 3].equals(iso)) {
                return languages[i * 3 + 2];
            }
        }
        return "";
    }

    /**
     * Same stride-three search returning the display name: "deu" gives "German", and an unknown
     * code gives "".
     */
    public static String getLangName(String iso) {
        int langCount =  languages.length / 3;
        for(int i = 0; i < langCount; i++) {
            if(languages[i * 3].equals(iso)) {
                return languages[i * 3 + 1];
            }
        }
        return "";
    }

    /**
     * Names come in ocrsData order, index for index with getIsoNames, and the result is null when
     * the list is empty.
     */
    public static CharSequence[] getLanguagesNames() {
        if (ocrsData == null || ocrsData.size() == 0) {
            return null;
        } else {
            int n = ocrsData.size();
            CharSequence[] items = new CharSequence[ocrsData.size()];
            for (int i = 0; i < n; i++) {
                OcrItem ocrItem = (OcrItem) ocrsData.get(i);
                items[i] = ocrItem.languageName;
            }
            return items;
        }
    }

    public static void installOcr(final Activity activity) {
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String[] doInBackground(Void... args) {
                String[]languages_installed = null;
                try {
                    errorString = null;

                    // The index is read from OCR_URL + "index.txt"; each line is trimmed before it
                    // is compared with the table codes.
                    String urlStr = Customization.OCR_URL + "index.txt";
                    URL url = new URL(urlStr);
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("GET");
                    c.connect();
                    InputStream inputStream = c.getInputStream();
                    // The index lists one code a line; it is read to its end.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    ArrayList <String> names = new ArrayList<String>();
                    String line;
                    while ((line = reader.readLine()) != null)
                        names.add(line.trim());

                    int langCount =  languages.length / 3;
                    ArrayList <String> active_languages = new ArrayList<String>();
                    // The walk follows table order, so the dialog lists languages in that order
                    // whatever the index order. Codes missing from the table are ignored. Index
                    // lines "fra" and "eng" yield {"English", "French"}.
                    for(int i =0; i < langCount; i++){
                        if(names.contains(languages[i*3])){
                            active_languages.add(languages[i*3 + 1]);
                        }
                    }
                    int count = active_languages.size();
                    // An index with no known codes yields an empty, non-null array, so the dialog
                    // still opens with no items.
                    languages_installed = new String[count];
                    for(int i =0; i < count; i++){
                        languages_installed[i] = active_languages.get(i);
                    }

                } catch (Exception ee) {
                    // On any exception languages_installed stays null, which onPostExecute treats
                    // as failure.
                    errorString = ee.getLocalizedMessage();
                }
                return languages_installed;
            }

            @Override
            protected void onPostExecute(final String[] languages_installed) {

                // Null means the fetch failed: show the stored message, or the fallback text when
                // there is none.
                if (languages_installed == null) {
                    if (errorString == null || errorString.length() == 0) {
                        errorString = "Conection error";
                    }
                    Toast.makeText(activity, errorString, Toast.LENGTH_LONG).show();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.download_language)
                            .setItems(languages_installed, new DialogInterface.OnClickListener() {
                                // Maps the chosen display name back to its code. Each display name
                                // appears once in the table, so the first match is the right row.
                                public void onClick(DialogInterface dialog, int which) {
                                    String isoName = null;
                                    int langCount =  languages.length / 3;
                                    for(int i =0 ; i < langCount; i++){
                                        if(languages_installed[which].equals(languages[i * 3 + 1])) {
                                            isoName = languages[i * 3];
                                            break;
                                        }
                                    }
                                    if(isoName != null) {
                                        // The lite-version check gates the download. Otherwise a
                                        // pick of "French" fetches OCR_URL + "fra.zip".
                                        if (Customization.liteVersion(activity, R.string.no_in_lite_ocr)) {
                                            Utils.notInFreeMessage(activity, R.string.no_in_lite_ocr);
                                        } else {
                                            String path = Customization.OCR_URL + isoName + ".zip";
                                            downloadModule(activity, path);
                                        }
                                    }
                                }
                            });
                    builder.show();
                }
            }
        }.execute();
    }

    public static boolean needInit() {
        return needInit;
    }

    /**
     * True when ocrsData is null or its size differs from the number of traineddata files now on
     * disk. Only counts are compared, so swapping one language for another with the same total
     * gives false.
     */
    public static boolean needInit(Activity activity) {
        return (ocrsData == null || numIstalled(activity) != ocrsData.size()) ? true : false;
    }

    static int numIstalled(Activity activity) {
        return installedOcrs().size();
    }

    static void removeOcr(String iso) {
        String dataPath = Environment.getExternalStorageDirectory().toString() + "/" + Customization.OCR_DATA_FOLDER + "/tessdata";
        File dir = new File(dataPath);
        // The listing is read once; each matching name is then deleted by its full path.
        String []filesStr = dir.list();
        for(String fileName: filesStr) {
            // The dot after the code keeps the match exact: "dan." matches "dan.traineddata" but
            // not "dan-frak.traineddata", and "eng." never matches "enm.traineddata".
            if (fileName.startsWith(iso + ".")) {
                File file = new File(Environment.getExternalStorageDirectory().toString() + "/" +
                        Customization.OCR_DATA_FOLDER + "/tessdata" + "/" + fileName);
                file.delete();
            }
        }

    }


    /**
     * Nothing is shown when no language is installed.
     */
    public static void unInstallOcr(final Activity activity) {
        final CharSequence[] languages = getLanguagesNames();
        if (languages != null && languages.length != 0) {

            // Taken at the same moment as the names, so the index "which" picks the matching code.
            final CharSequence[] isoNames = getIsoNames();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.uninstall_ocr_module)
                    .setItems(languages, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            removeOcr((String)isoNames[which]);
                            // Rescans after deleting so ocrsData drops the removed language.
                            InitOcr(activity);
                        }
                    });
            builder.show();
        }
    }

    public static final void unzip(InputStream sourceStream, File destinationFolder) throws IOException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(sourceStream));
        // Canonical paths resolve "..", so the check below compares real locations.
        String destinationPath = destinationFolder.getCanonicalPath();

        ZipEntry e;
        while ((e = zis.getNextEntry()) != null) {
            File outFile = new File(destinationFolder, e.getName());
            String outPath = outFile.getCanonicalPath();
            // Rejects any entry that resolves outside the destination, such as "../x". The
            // appended separator stops a sibling folder like "tessdata2" from passing as a prefix
            // match.
            if (!outPath.equals(destinationPath) && !outPath.startsWith(destinationPath + File.separator)) {
                zis.close();
                throw new IOException("Invalid zip entry: " + e.getName());
            }
            if (e.isDirectory()) {
                outFile.mkdirs();
            } else {
                // File entries may arrive before their directory entries, so missing parents are
                // created here.
                if (!outFile.getParentFile().exists()) {
                    outFile.getParentFile().mkdirs();
                }

                BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFile));
                byte[] data = new byte[8192];

                int len;
                // read returns -1 at the end of the current entry, not the whole archive, so each
                // file gets only its own bytes.
                while ((len = zis.read(data)) != -1) {
                    outStream.write(data, 0, len);
                }
                outStream.close();
            }
        }
        // Closing the zip stream also closes the wrapped source stream.
        zis.close();

    }

    /**
     * Parses "name#code#folder". With fewer than three parts all fields stay null, and any '#'
     * inside the folder would cut it short.
     */
    public static class OcrItem {
        public OcrItem(String langName) {
            String[]tmp = langName.split("#");
            if(tmp != null && tmp.length >= 3) {
                languageName = tmp[0];
                isoName = tmp[1];
                dataPath = tmp[2];
            }
        }

        public String languageName;
        public String isoName;
        public String dataPath;

    }
}
