/*
 * Builds and starts a share chooser in the constructor alone. The file goes as a file URI in
 * EXTRA_STREAM and name as EXTRA_TEXT. subject is used both as EXTRA_SUBJECT and as the chooser
 * title.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/** Shares a file with ACTION_SEND. */
public class SendPicture {

    public SendPicture(String path, String mimeType, Activity activity, String subject, String name) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, name);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        activity.startActivity(Intent.createChooser(intent, subject));
    }
}
