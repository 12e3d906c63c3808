/*
 * Records and checks a per-device marker that unlocks paid features, and falls back to the in-app
 * purchase providers when no marker is found. blur(Activity) builds a short file name from the
 * device identifier, which is the telephony device ID or else ANDROID_ID, passed through compress.
 * It writes the compressed Customization.PACKAGE_ID both to a hidden file at the external storage
 * root and to an app-private file with the same name. gauss repeats that derivation, reads the
 * marker back and returns true only if it decompresses to PACKAGE_ID; otherwise it defers to the
 * private purchase lookup. Both public methods must derive the name the same way, or markers stop
 * being found.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GaussBlur {

    /**
     * Maps a feature menu id to the matching purchase check of the provider chosen by
     * Customization.PAYMENT. Unknown ids and other payment kinds give false; with GoogleInapp as
     * shown, only R.id.inapp_readpdf yields true.
     */
    private boolean blur(Activity context, int id) {
        if (Customization.PAYMENT == Customization.Payment.GOOGLE_INAPP) {
        	
            GoogleInapp googleInApp = new GoogleInapp();

            if (id == R.id.inapp_adsopout){
                return googleInApp.isAdsOpoutPurchased(context);
            }
            if (id == R.id.inapp_readpdf){
                return googleInApp.isReadPDFPurchased(context);
            }
            if (id == R.id.inapp_ocr){
                return googleInApp.isOCRPurchased(context);
            }
        }
        
        if (Customization.PAYMENT == Customization.Payment.SAMSUNG_INAPP) {
            SamsungInApp samsungInApp = new SamsungInApp();

            if (id == R.id.inapp_adsopout){
                return samsungInApp.isAdsOpoutPurchased(context);
            }
            if (id == R.id.inapp_readpdf){
                return samsungInApp.isReadPDFPurchased(context);
            }
            if (id == R.id.inapp_ocr){
                return samsungInApp.isOCRPurchased(context);
            }
        }
        
        return false;
    }

    /**
     * Output is Base64 of a 4-byte little-endian length followed by the gzip of str.getBytes().
     * The length is str.length() in chars, not in encoded bytes, so for "abc" the prefix is 03 00
     * 00 00 followed by the gzip stream.
     */
    private String compress(String str) throws IOException {
        byte[] l = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(str.length()).array();

        ByteArrayOutputStream obj = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzip = new GZIPOutputStream(obj);
        gzip.write(str.getBytes());
        gzip.close();
        obj.close();

        byte[] data = new byte[obj.toByteArray().length+4];

        System.arraycopy(l,0,data,0,4);
        System.arraycopy(obj.toByteArray(),0,data,4,obj.toByteArray().length);

        return Base64.encode(data);
    }

    /**
     * Inverse of compress: it skips the 4-byte length prefix, gunzips the rest and decodes it as
     * UTF-8. Input that decodes to 4 bytes or fewer gives "", invalid Base64 throws
     * Base64DecoderException, and non-gzip data throws IOException.
     */
    public static String decompress(String str) throws Base64DecoderException, IOException {
        String outStr = "";
        int b = 0;

        byte[] data = Base64.decode(str);

        if (data.length > 4){
            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data,4,data.length-4));

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // Copies one byte at a time until read returns -1 at the end of the gzip stream.
            while (b != -1){
                b = gis.read();
                if (b != -1) os.write(b);
            }

            gis.close();
            os.close();

            outStr = new String(os.toByteArray(),"UTF-8");
        }

        return outStr;
    }

    /**
     * Writes the unlock marker for this device; every failure is swallowed, so callers get no
     * signal whether it was stored.
     */
    public void blur(Activity context) {

        String str = null;
        try {
            // getDeviceId can throw when the phone-state permission is missing, so the catch lets
            // the code fall through to ANDROID_ID below.
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Activity.TELEPHONY_SERVICE);
            if (tel != null) str = tel.getDeviceId();
        } catch (Throwable e) {
        }

        if (str == null || str.length() == 0) {
            str = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        try {
            str = compress(str);
            // Keeps at most 11 Base64 characters, which encode the first 8 bytes of compress
            // output, that is, the length prefix and the start of the gzip stream.
            str = str.substring(0, Math.min(11, str.length()));

            // The leading dot makes the marker a hidden file directly in the external storage
            // root.
            String nm = Environment.getExternalStorageDirectory().toString() + "/." + Utils.normalizeFName(str);
            String pkg = compress(Customization.PACKAGE_ID);

            Utils.writeStringToFile(pkg, nm);

            // The same content also goes to app-private storage, so gauss still finds it if the
            // external copy is missing or empty.
            FileOutputStream sos = context.openFileOutput(Utils.normalizeFName(str), Context.MODE_PRIVATE);

            OutputStreamWriter osw = new OutputStreamWriter(sos);

            osw.write(pkg);
            osw.close();
            sos.close();

        } catch (Throwable e) {
        }
    }

    /**
     * Returns true when a stored marker decodes to Customization.PACKAGE_ID; otherwise the result
     * comes from the provider purchase check for id.
     */
    public boolean gauss(Activity context, int id) {

        String str = null;
        try {
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Activity.TELEPHONY_SERVICE);
            if (tel != null) str = tel.getDeviceId();
        } catch (Throwable e) {
        }

        if (str == null || str.length() == 0) {
            str = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        }

        try {
            // Must match blur(Activity) step for step, or the file name differs and the marker is
            // never found.
            str = compress(str);
            str = str.substring(0, Math.min(11, str.length()));

            String pkg_sd = Utils.readStringFromFile(Environment.getExternalStorageDirectory().toString() + "/." + Utils.normalizeFName(str));

            // The private copy is read only when the external copy came back empty.
            if (pkg_sd.length() == 0) {
                FileInputStream fis = context.openFileInput(Utils.normalizeFName(str));

                if (fis != null) {
                    InputStreamReader isr = new InputStreamReader(fis);

                    BufferedReader buffreader = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = buffreader.readLine()) != null) {
                        // Lines are rejoined with CRLF, so the decoded text is the file content
                        // with line breaks normalized.
                        sb.append(line + "\r\n");
                    }

                    fis.close();

                    pkg_sd = sb.toString();
                }
                // No marker in either place means the purchase check alone decides.
                if (pkg_sd.length() == 0) {
                    return blur(context, id);
                }
            }
            String s = decompress(pkg_sd);

            // Only an exact match unlocks; any exception, such as a missing private file or bad
            // Base64, falls through to the purchase check below.
            if (s.equals(Customization.PACKAGE_ID)) return true;

        } catch (Throwable e) {
        }

        return blur(context, id);

    }
}
