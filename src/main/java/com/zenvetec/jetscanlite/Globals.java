/*
 * Holds process-wide static state for the app. init runs once per process and is guarded by
 * maxTextureSize staying -1 until it completes. It resolves the storage folders from Prefs,
 * defaulting them under external storage, creates them, and copies the folder icons. It also
 * records the heap classes, processor count, tablet flag, theme color and maximum camera image
 * size. Any folder failure sets the static error field, which showError reports once as a toast
 * and then resets. The class also keeps the latest foreground and batch Processor, replaced by
 * each startProcess or startBatchProcess call.
 */
package com.zenvetec.jetscanlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Globals {

    private static String LOG_TAG = "myLogs";

    /**
     * Activity request codes, numbered consecutively from 13090 to 13103 so that results can be
     * told apart.
     */
    public static int SETTINGS_CODE = 13090;
    public static int CAMERA_CODE = 13091;
    public static int GETIMAGE_CODE = 13092;
    public static final int OCR_CODE = 13093;
    public static int DRAW_CODE = 13094;
    public static int NEWSIGN_CODE = 13095;
    public static int ADDSIGN_CODE = 13096;
    public static int IMAGE_WRITE_CODE = 13097;
    public static int PDF_WRITE_CODE = 13098;
    public static int TEXT_WRITE_CODE = 13099;
    public static int INAPP_CODE = 13100;
    public static int ADJUSTMENT_CODE = 13101;
    public static int JPEGS_WRITE_CODE = 13102;
    public static int PDF_LOAD_CODE = 13103;

    /**
     * showError shows the same file message for ERROR_FOLDERS and ERROR_FILE.
     */
    enum ERROR {
        ERROR_OK,
        ERROR_FOLDERS,
        ERROR_FILE,
        ERROR_MEMORY,
        ERROR_LANG
    }

    public static ERROR error = ERROR.ERROR_OK;

    /**
     * Read only when error is ERROR_LANG, to build the toast text.
     */
    static public String errorString;

    /**
     * Stays -1 until init completes; init checks it to skip repeated runs, and the getters return
     * -1 before then.
     */
    private static int maxTextureSize = -1;
    private static int heapSize = -1;
    private static int heapSizeLarge = -1;
    private static int numProcessors = -1;
    /**
     * The default equals the color that setActivityColor(Activity) assigns for theme 0.
     */
    private static int activityColor = 0xFF444444;
    private static boolean isTablet = false;

    private static String strWaterMark;

    private static Processor processor = null;
    private static Processor batchProcessor = null;


    private static float displayDensity = 1;

    /**
     * Returns false at the first folder it cannot create. maxTextureSize is still -1 in that case,
     * so a later call retries the whole setup.
     */
    @SuppressLint("NewApi")
    static boolean init(Activity parent) {

        Log.d(LOG_TAG, "Globals.java init " + parent);

        if (maxTextureSize != -1) return true;

        new Customization();

        strWaterMark = parent.getString(R.string.water_mark);

        displayDensity = parent.getResources().getDisplayMetrics()
                .density;

        String MDScanDir = Prefs.getMDScanDir(parent);

        Log.d(LOG_TAG, "Globals.java init Prefs.getMDScanDir " + MDScanDir);

        // An empty preference means the folder is unset; the default is saved so later runs and
        // docsFolder use the same path.
        if (MDScanDir.length() == 0) {
            MDScanDir = Environment.getExternalStorageDirectory().toString()
                    + "/" + "MDScan3";

            Prefs.setMDScanDir(parent, MDScanDir);
        }
        final File dirMDSc = new File(MDScanDir);
        if (!dirMDSc.exists()) {
            Log.d(LOG_TAG, "Globals.java init mkdirs dir not exists " + dirMDSc);
            if (!dirMDSc.mkdirs()) {
                error = ERROR.ERROR_FOLDERS;
                Log.d(LOG_TAG, "Globals.java init mkdirs ERROR_FOLDERS " + dirMDSc);
                return false;
            }
            else
                Log.d(LOG_TAG, "Globals.java init mkdirs " + dirMDSc);

        }
        String docsDir = MDScanDir + "/.Projects";
        final File dirDocs = new File(docsDir);
        if (!dirDocs.exists()) {
            if (!dirDocs.mkdirs()) {
                error = ERROR.ERROR_FOLDERS;
                Log.d(LOG_TAG, "Globals.java init mkdirs ERROR_FOLDERS " + dirDocs);
                return false;
            }
            else
                Log.d(LOG_TAG, "Globals.java init mkdirs " + dirDocs);

        }

        // Copies the bundled icon into .Projects on every full init, overwriting any earlier copy;
        // copy errors are ignored.
        String pathIcon = docsDir + "/icon.png";
        File file = new File(pathIcon);

        InputStream ins = parent.getResources().openRawResource(
                R.drawable.docs);

        // Try-with-resources closes both the resource stream and the file stream even when the
        // copy fails.
        try (ins; OutputStream out = new FileOutputStream(file)) {

            byte buf[] = new byte[1024];
            int len;
            while ((len = ins.read(buf)) > 0) out.write(buf, 0, len);
        } catch (Exception e) {
        }

        // The result is ignored here, so a folder failure inside sets error but init still
        // continues and can return true.
        createDocsFolders(parent);

        String PDFsDir = Prefs.getPDFsDir(parent);

        if (PDFsDir.length() == 0) {
            PDFsDir = Environment.getExternalStorageDirectory().toString()
                    + "/" + parent.getString(R.string.app_name) + " PDFs";

            Prefs.setPDFsDir(parent, PDFsDir);
        }
        final File dirPDFs = new File(PDFsDir);
        if (!dirPDFs.exists()) {
            if (!dirPDFs.mkdirs()) {
                error = ERROR.ERROR_FOLDERS;
                Log.d(LOG_TAG, "Globals.java init mkdirs ERROR_FOLDERS " + dirPDFs);
                return false;
            }
            else
                Log.d(LOG_TAG, "Globals.java init mkdirs " + dirPDFs);
        }

        String pgsDir = Prefs.getPagesDir(parent);

        if (pgsDir.length() == 0) {

            pgsDir = Environment.getExternalStorageDirectory().toString()
                    + "/" + parent.getString(R.string.app_name) + " pages";

            Prefs.setPagesDir(parent, pgsDir);
        }
        final File dirPgs = new File(pgsDir);
        if (!dirPgs.exists()) {
            if (!dirPgs.mkdirs()) {
                error = ERROR.ERROR_FOLDERS;
                Log.d(LOG_TAG, "Globals.java init mkdirs ERROR_FOLDERS " + dirPgs);
                return false;
            }
            else
                Log.d(LOG_TAG, "Globals.java init mkdirs " + dirPgs);
        }

        // A fixed value, not queried from the device; setting it also marks init as done.
        maxTextureSize = 16777216;

        final ActivityManager activityManager = (ActivityManager) parent.getSystemService(Context.ACTIVITY_SERVICE);
        heapSize = activityManager.getMemoryClass();
        try {
            // getLargeMemoryClass does not exist before API 11, so NoSuchMethodError leaves
            // heapSizeLarge at 0.
            heapSizeLarge = activityManager.getLargeMemoryClass();
        } catch (NoSuchMethodError e) {
            heapSizeLarge = 0;
        }

        numProcessors = Runtime.getRuntime().availableProcessors();

        DisplayMetrics metrics = new DisplayMetrics();
        parent.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int h = metrics.heightPixels;
        int w = metrics.widthPixels;
        // The device counts as a tablet when its shorter side is at least 600dp. Example: at
        // density 2 that is 1200 px, so a 1080x1920 screen is not a tablet.
        float ww = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 600, metrics);
        if (ww > Math.min(h, w)) isTablet = false;
        else isTablet = true;

        // -1 means the layout was never chosen; the default is 1 for tablets and 0 otherwise, and
        // it is set only once.
        if (Prefs.getLayout(parent) == -1) {
            Prefs.setLayout(parent, isTablet ? 1 : 0);
        }

        setActivityColor(parent);

        calculateMaxRes(parent);

        return true;
    }
    /**
     * Runs only while the stored max is 0. It opens the default camera and stores the largest side
     * of any supported picture size; for sizes 4032x3024 and 1920x1080 it stores 4032. With no
     * camera or an empty size list, it stores 4000.
     */
    private static void calculateMaxRes(Context parent) {
        final int fallbackMax = 4000;

        if (Prefs.getMaxImageSize(parent) == 0) {
            int max = 0;
            android.hardware.Camera camera = null;
            try {
                camera = android.hardware.Camera.open();
            } catch (Exception e) {

            }
            if (camera != null) {
                List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
                int n = sizes == null ? 0 : sizes.size();
                if (n > 0) {
                    for (int i = 0; i < n; i++) {
                        max = Math.max(max, Math.max(sizes.get(i).width, sizes.get(i).height));
                    }
                } else {
                    max = fallbackMax;
                }

                camera.release();
            } else {
                max = fallbackMax;
            }

            Prefs.setMaxImageSize(parent, max);
        }
    }

    static int maxTextureSize() {
        return maxTextureSize;
    }

    static int heapSize() {
        return heapSize;
    }

    static int heapSizeLarge() {
        return heapSizeLarge;
    }

    static int numProcessors() {
        return numProcessors;
    }

    /**
     * Rebuilt from Prefs on each call, so it matches the .Projects path that init creates.
     */
    static String docsFolder(Context parent) {
        return Prefs.getMDScanDir(parent) + "/" + ".Projects";
    }

    static String pdfsFolder(Context parent) {
        return Prefs.getPDFsDir(parent);
    }

    static String pagesFolder(Context parent) {
        return Prefs.getPagesDir(parent);
    }

    public static String getWaterMark() {
        return strWaterMark;
    }

    public static float getDisplayDensity() {
        return displayDensity;
    }

    public static int activityColor() {
        return Globals.activityColor;
    }

    static void setActivityColor(int color) {
        Globals.activityColor = color;
    }

    public static void resetProcessor() {
        processor = null;
        batchProcessor = null;
    }

    /**
     * Replaces any earlier processor, so getProcessor returns only the most recent one.
     */
    public static void startProcess(Context context, Processor.PROCESS op, boolean create, boolean animate) {
        processor = new Processor();
        processor.startProcess(context, op, create, animate);
    }

    public static void startBatchProcess(Context context, boolean transfer, int folder) {
        batchProcessor = new Processor();
        batchProcessor.startBatchProcess(context, transfer, folder);
    }


    public static Processor getProcessor() {
        return processor;
    }
    public static Processor getBatchProcessor() {
        return batchProcessor;
    }

    /**
     * Returns without a toast for ERROR_OK; after showing a toast it resets error, so each error
     * is reported once.
     */
    static public void showError(Activity context) {

        String text = "";

        switch (error) {
            case ERROR_OK:
                return;

            case ERROR_FOLDERS:
            case ERROR_FILE:
                text = context.getString(R.string.s_ERROR_FILE);
                break;

            case ERROR_MEMORY:
                text = context.getString(R.string.s_ERROR_MEMORY);
                break;

            case ERROR_LANG:
                text = "Error: " + errorString;
                break;
        }

        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        error = ERROR.ERROR_OK;
    }

    /**
     * Only themes 0 to 4 are mapped; any other value leaves the current color unchanged.
     */
    static void setActivityColor(Activity parent) {
        final int theme = Prefs.getTheme(parent);

        switch (theme) {
            case 0:
                setActivityColor(0xFF444444);
                break;

            case 1:
                setActivityColor(0xFFCCCCCC);
                break;

            case 2:
                setActivityColor(0xFF0D3A4F);
                break;

            case 3:
                setActivityColor(0xFF000000);
                break;

            case 4:
                setActivityColor(0xFFFFFFFF);
                break;
        }
    }

    /**
     * Common is checked on every call and is renamed only when newly created. Home, Office, Trip
     * and all four icons are handled only until the Prefs flag is set, and the flag is set only
     * after all of them succeed, so a failure is retried on the next init.
     */
    private static boolean createDocsFolders(Activity parent) {
        String docsDir = docsFolder(parent) + "/Common";

        File dir = new File(docsDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                error = ERROR.ERROR_FOLDERS;
                Log.d(LOG_TAG, "Globals.java init mkdirs ERROR_FOLDERS " + dir);
                return false;
            }
            else
                Log.d(LOG_TAG, "Globals.java init mkdirs " + dir);
            Folder.setFolderName(parent, "Common", parent
                    .getString(R.string.folder_default_name));
        }


        if (Prefs.getFoldersCreateted(parent)) return true;

        createFolderIcon(parent, docsDir, R.drawable.docs_common);

        docsDir = docsFolder(parent) + "/Home";

        dir = new File(docsDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                error = ERROR.ERROR_FOLDERS;
                Log.d(LOG_TAG, "Globals.java init mkdirs ERROR_FOLDERS " + dir);
                return false;
            }
            else
                Log.d(LOG_TAG, "Globals.java init mkdirs " + dir);
            Folder.setFolderName(parent, "Home", parent
                    .getString(R.string.folder_default_home));
        }

        createFolderIcon(parent, docsDir, R.drawable.docs_home);

        docsDir = docsFolder(parent) + "/Office";

        dir = new File(docsDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                error = ERROR.ERROR_FOLDERS;
                Log.d(LOG_TAG, "Globals.java init mkdirs ERROR_FOLDERS " + dir);
                return false;
            }
            else
                Log.d(LOG_TAG, "Globals.java init mkdirs " + dir);
            Folder.setFolderName(parent, "Office", parent
                    .getString(R.string.folder_default_office));
        }

        createFolderIcon(parent, docsDir, R.drawable.docs_office);

        docsDir = docsFolder(parent) + "/Trip";

        dir = new File(docsDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                error = ERROR.ERROR_FOLDERS;
                Log.d(LOG_TAG, "Globals.java init mkdirs ERROR_FOLDERS " + dir);
                return false;
            }
            else
                Log.d(LOG_TAG, "Globals.java init mkdirs " + dir);
            Folder.setFolderName(parent, "Trip",
                    parent.getString(R.string.folder_default_trip));
        }
        createFolderIcon(parent, docsDir, R.drawable.docs_trip);

        Prefs.setFoldersCreateted(parent);

        return true;

    }

    /**
     * Overwrites docsDir/icon.png with the raw resource; a missing folder or a write error is
     * silently ignored.
     */
    private static void createFolderIcon(Activity parent, String docsDir, int resource){
        String pathIcon = docsDir + "/icon.png";

        File file = new File(pathIcon);

        InputStream ins = parent.getResources().openRawResource(resource);

        try (ins; OutputStream out = new FileOutputStream(file)) {
            byte buf[] = new byte[1024];
            int len;
            while ((len = ins.read(buf)) > 0) out.write(buf, 0, len);
        } catch (Exception e) {
        }
    }

}
