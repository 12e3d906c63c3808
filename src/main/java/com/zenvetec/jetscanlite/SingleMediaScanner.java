/*
 * Connects to the media scanner on construction and asks it to scan the one file once the
 * connection is up. It disconnects when that scan completes, so each instance serves exactly one
 * file.
 */
package com.zenvetec.jetscanlite;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/** Has the media scanner scan one file. */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private final MediaScannerConnection connection;
    private final File file;

    public SingleMediaScanner(Context context, File file) {
        this.file = file;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    public void onMediaScannerConnected() {
        connection.scanFile(file.getAbsolutePath(), null);
    }

    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }
}
