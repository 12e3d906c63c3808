/*
 * Static helpers for stream copies, UTF-8 text files, file-name cleaning and uniqueness, cache
 * paths, and bitmap sizing and decoding bounded by GL_MAX_SIZE. They also cover grey detection and
 * conversion, EXIF orientation, screen-orientation locking, and the about, help, free-version and
 * purchase dialogs. copyFile, readStringFromFile, writeStringToFile and resizeBitmapForGL report
 * an I/O failure as false, an empty string or the original path, and do not throw. purchase, and
 * notInFreeMessage through it, need the activity to implement InAppData.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File, bitmap and screen helpers the screens share. */
public class Utils {

    /** Largest side of an image OpenGL takes as one texture. */
    static final int GL_MAX_SIZE = 2048;

    // ---- files ----

    static boolean copyFile(String src, String dst) {
        try {
            return copyFile(src, new FileOutputStream(dst));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Both streams are closed once copying ends, so the caller's out must not be written
     * afterwards. The loop stops at end of file, where read returns -1.
     */
    static boolean copyFile(String src, OutputStream out) {
        try {
            InputStream in = new FileInputStream(src);
            try {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void deleteFolder(String path) {
        deleteRecursive(new File(path));
    }

    /**
     * Deletes depth first, children before their folder, because File.delete removes only empty
     * directories. listFiles gives null for a plain file, which ends the recursion. Deletion
     * failures are ignored.
     */
    static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteRecursive(c);
        f.delete();
    }

    static String readStringFromFile(String path) {
        try {
            InputStream in = new FileInputStream(path);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                bos.write(buf, 0, n);
            in.close();
            // The bytes are collected first and decoded once, so a multi-byte UTF-8 character
            // split across two reads still decodes correctly. A read failure, including a missing
            // file, gives an empty string, the same as an empty file.
            return bos.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    static boolean writeStringToFile(String text, String path) {
        try {
            OutputStream out = new FileOutputStream(path);
            out.write(text.getBytes("UTF-8"));
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A name usable as one file name: separators and reserved characters become '_'. */
    static String normalizeFName(String name) {
        // Backslash, slash, colon, asterisk, question mark, quote, angle brackets, bar and control
        // characters become '_', then outer spaces are trimmed. For example "a/b: c " gives "a_b_
        // c". A name that trims to nothing becomes "_".
        String s = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return s.length() == 0 ? "_" : s;
    }

    /** A bare name (without ext) that names no file of folder yet. */
    static String uniqueFileName(String folder, String base, String ext) {
        String name = base;
        // Tries base, then "base (1)", "base (2)" and so on. With scan.pdf and scan (1).pdf
        // present, base "scan" and ext ".pdf" give "scan (2)".
        for (int i = 1; new File(folder, name + ext).exists(); i++)
            name = base + " (" + i + ")";
        return name;
    }

    private static String tmpFile(Context context, String name, String ext) {
        // Prefers the external cache folder and falls back to the internal cache when external
        // storage is unavailable. The same name always gives the same path, so a new write
        // replaces the earlier temporary file.
        File dir = context.getExternalCacheDir();
        if (dir == null)
            dir = context.getCacheDir();
        dir.mkdirs();
        return dir.getPath() + "/" + name + ext;
    }

    static String tmpImageFile(Context context, String name) {
        return tmpFile(context, name, ".jpg");
    }

    static String tmpPdfFile(Context context, String name) {
        return tmpFile(context, name, ".pdf");
    }

    static String tmpTxtFile(Context context, String name) {
        return tmpFile(context, name, ".txt");
    }

    static String tmpZipFile(Context context, String name) {
        return tmpFile(context, name, ".zip");
    }

    // ---- bitmaps ----

    static Point getBitmapSize(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated. For an undecodable file, width
        // and height come back as -1.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return new Point(o.outWidth, o.outHeight);
    }

    static Point getBitmapSize(InputStream in) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, o);
        // This overload closes the stream itself, so the caller needs a fresh stream for any later
        // decoding.
        try {
            in.close();
        } catch (IOException e) {
        }
        return new Point(o.outWidth, o.outHeight);
    }

    /** Decodes a mutable bitmap; scale halves it until its larger side fits GL_MAX_SIZE. */
    static Bitmap decodeFile(String path, boolean scale) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inMutable = true;
        if (scale) {
            Point size = getBitmapSize(path);
            int sample = 1;
            // The sample size doubles until the larger side divided by it is at most GL_MAX_SIZE.
            // For a 5000 x 3000 image, 5000/2 = 2500 is still too big and 5000/4 = 1250 fits, so
            // the sample size is 4.
            while (Math.max(size.x, size.y) / sample > GL_MAX_SIZE)
                sample *= 2;
            o.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(path, o);
    }

    static boolean isGrey(Bitmap bm) {
        if (bm == null)
            return false;
        // Checks a grid whose step is one 64th of each side, at least 1. A 3000 x 2000 page is
        // sampled every 46 pixels across and every 31 down. The first pixel whose channels differ
        // pairwise by more than 8 counts as coloured and ends the scan. A null bitmap counts as
        // not grey.
        int stepX = Math.max(1, bm.getWidth() / 64);
        int stepY = Math.max(1, bm.getHeight() / 64);
        for (int y = 0; y < bm.getHeight(); y += stepY)
            for (int x = 0; x < bm.getWidth(); x += stepX) {
                int c = bm.getPixel(x, y);
                // Alpha is ignored; only red, green and blue are unpacked from the ARGB int.
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                if (Math.abs(r - g) > 8 || Math.abs(g - b) > 8 || Math.abs(r - b) > 8)
                    return false;
            }
        return true;
    }

    static Bitmap convertToGrey(Bitmap bm) {
        Bitmap grey = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns each pixel into a luminance-weighted grey. The result is always a new
        // ARGB_8888 bitmap, and bm itself is only read.
        cm.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(grey).drawBitmap(bm, 0, 0, paint);
        return grey;
    }

    /** Turns the JPEG's pixels as its orientation tag says and writes it back without the tag. */
    static void removeExif(String path) {
        try {
            // Only the 90, 180 and 270 degree tags rotate the pixels. Flips, transposes and a
            // missing tag leave the pixels unturned, but the file is still re-encoded.
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            float rotation;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
                default: rotation = 0;
            }
            // Decoding is at full size. An OutOfMemoryError here or while rotating is caught like
            // any other failure, and the file stays as it was, since no output stream has been
            // opened yet.
            Bitmap bm = BitmapFactory.decodeFile(path);
            if (bm == null)
                return;
            if (rotation != 0) {
                Matrix mx = new Matrix();
                mx.postRotate(rotation);
                Bitmap r = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mx, true);
                bm.recycle();
                bm = r;
            }
            // The decoded bitmap carries no EXIF data. Writing it back as JPEG at quality 95 over
            // the same path is what removes the tag.
            FileOutputStream out = new FileOutputStream(path);
            bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            bm.recycle();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
    }

    /** Path of the image, or of a copy scaled down so its larger side fits GL_MAX_SIZE. */
    static String resizeBitmapForGL(Context context, String path) {
        Point size = getBitmapSize(path);
        int max = Math.max(size.x, size.y);
        // An image already within the limit is returned as it is, without being decoded.
        if (max <= GL_MAX_SIZE)
            return path;
        Bitmap bm = decodeFile(path, true);
        if (bm == null)
            return path;
        // decodeFile aims the larger side at GL_MAX_SIZE, but the decoder can round up. A
        // 4097-pixel side gets sample 2, because 4097/2 = 2048 in integer division, yet may decode
        // to 2049; k = 2048/2049 then scales it to 2048.
        float k = (float) GL_MAX_SIZE / Math.max(bm.getWidth(), bm.getHeight());
        if (k < 1) {
            Bitmap s = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * k), Math.round(bm.getHeight() * k), true);
            bm.recycle();
            bm = s;
        }
        // The copy always goes to the same cache file, gl.jpg, so each call replaces the previous
        // copy.
        String out = tmpImageFile(context, "gl");
        try {
            FileOutputStream os = new FileOutputStream(out);
            bm.compress(Bitmap.CompressFormat.JPEG, 95, os);
            os.close();
        } catch (IOException e) {
            // On a write failure the original path comes back, and the finally block still
            // recycles the bitmap.
            return path;
        } finally {
            bm.recycle();
        }
        return out;
    }

    // ---- screen ----

    static boolean isPortrait(Activity activity) {
        // Any orientation other than landscape, including square or undefined, counts as portrait.
        return activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    static void lockScreenOrientation(Activity activity) {
        // Locks to plain portrait or landscape as the current configuration shows, never to the
        // reverse variants. unLockScreenOrientation hands the choice back to the system.
        activity.setRequestedOrientation(isPortrait(activity)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    static void unLockScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // ---- dialogs ----

    static void about(Activity activity) {
        // A failed package lookup or a null versionName leaves the title as the app name followed
        // by one space.
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name) + " " + (version == null ? "" : version))
                .setMessage(R.string.about_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    static void help(Activity activity, String page) {
        Intent intent = new Intent(activity, HelpActivity.class);
        intent.putExtra(HelpActivity.KEY_PAGE, page);
        activity.startActivity(intent);
    }

    /**
     * Says the feature is not in the free version; id is the feature's message or its id. For the
     * full version's id it offers the market page, for an in-app feature's id its purchase.
     */
    static void notInFreeMessage(final Activity activity, final int id) {
        String msg;
        try {
            // An id of resource type string is shown as its own text. Any other id, or one the
            // resources do not know (getResourceTypeName throws then), gives the generic
            // not-in-free text.
            msg = "string".equals(activity.getResources().getResourceTypeName(id))
                    ? activity.getString(id) : activity.getString(R.string.not_in_free);
        } catch (Exception e) {
            msg = activity.getString(R.string.not_in_free);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null);
        // Only the full-version id and the three in-app ids get a Buy button; other ids get just
        // OK.
        if (id == R.id.full_version || id == R.id.inapp_adsopout || id == R.id.inapp_readpdf || id == R.id.inapp_ocr)
            builder.setNegativeButton(R.string.buy, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (id == R.id.full_version)
                        Payment.goToMarket(activity);
                    else
                        purchase(activity, id);
                }
            });
        builder.show();
    }

    /** Starts the purchase of an R.id.inapp_* feature through the screen's in-app helper. */
    static void purchase(Activity activity, int feature) {
        // The screen's helper is already the one Customization.PAYMENT selects.
        Object inApp = ((InAppData) activity).GetInAppData();
        // An activity that does not implement InAppData makes the cast throw ClassCastException. A
        // null helper matches neither branch, and nothing happens.
        if (inApp instanceof GoogleInapp) {
            GoogleInapp google = (GoogleInapp) inApp;
            if (!google.canInApp(activity))
                return;
            // In both branches canInApp is checked first and a false result ends the call
            // silently. Any feature other than OCR and read-PDF, including inapp_adsopout, starts
            // the ads opt-out purchase.
            if (feature == R.id.inapp_ocr)
                google.OCRPurchase(activity);
            else if (feature == R.id.inapp_readpdf)
                google.readPDFPurchase(activity);
            else
                google.adsOpoutPurchase(activity);
        } else if (inApp instanceof SamsungInApp) {
            SamsungInApp samsung = (SamsungInApp) inApp;
            if (!samsung.canInApp(activity))
                return;
            if (feature == R.id.inapp_ocr)
                samsung.OCRPurchase(activity);
            else if (feature == R.id.inapp_readpdf)
                samsung.readPDFPurchase(activity);
            else
                samsung.adsOpoutPurchase(activity);
        }
    }

    /** The PDF writer places the recognised text under the page image. */
    static boolean canTextInPDF() {
        return true;
    }

    /** Warns when the chosen folder is not the app's own, then calls setDir. */
    static abstract class SetDirWithOwnedAlert {

        SetDirWithOwnedAlert(final Activity activity, boolean owned) {
            // For an owned folder, setDir runs at once, inside this constructor. Otherwise it runs
            // only after OK on a warning that cannot be cancelled and has no other button.
            if (owned) {
                setDir(activity);
                return;
            }
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.not_own_folder)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setDir(activity);
                        }
                    })
                    .show();
        }

        abstract void setDir(Activity activity);
    }
}
