/*
 * Turns an S Pen SDK SsdkUnsupportedException into an offer to install or update the SDK package
 * from an app store. Only the three library-related exception types lead to the dialog. For any
 * other type, false comes back and the caller must handle the exception itself.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.samsung.android.sdk.SsdkUnsupportedException;

/** What the painter does when the S Pen SDK is not supported on this device. */
public class SDKUtils {

    static final String SPEN_SDK_PACKAGE = "com.samsung.android.sdk.spen30";

    /** Offers to install or update the S Pen SDK when that would help; true only then. */
    static boolean processUnsupportedException(final Activity activity, SsdkUnsupportedException e,
                                               final boolean fromSamsungApps) {
        int type = e.getType();
        // Any type other than these three returns false at once, and no dialog is shown.
        if (type != SsdkUnsupportedException.LIBRARY_NOT_INSTALLED
                && type != SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED
                && type != SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED)
            return false;

        // LIBRARY_NOT_INSTALLED gets the install text; both update types share the update text.
        new AlertDialog.Builder(activity)
                .setMessage(type == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED
                        ? R.string.spen_sdk_install : R.string.spen_sdk_update)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // fromSamsungApps chooses between the samsungapps: and market: URI schemes
                        // for the same package name.
                        String uri = fromSamsungApps
                                ? "samsungapps://ProductDetail/" + SPEN_SDK_PACKAGE
                                : "market://details?id=" + SPEN_SDK_PACKAGE;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // If no app handles the URI, the exception is swallowed and the dialog
                        // simply closes.
                        try {
                            activity.startActivity(intent);
                        } catch (Exception ex) {
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // True means the dialog is showing, not that the SDK is present. What happens in the store
        // is never reported back.
        return true;
    }
}
