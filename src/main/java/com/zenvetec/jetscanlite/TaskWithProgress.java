/*
 * All the work starts from the constructor. A non-cancelable wait dialog appears and a new thread
 * calls process. A finally block then posts dismissal and postprocess to the activity's UI thread,
 * even when process throws. Subclasses override the two empty hooks.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Shows a progress dialog, runs process() on a worker thread, then postprocess() on the UI thread.
 */
public abstract class TaskWithProgress {

    public TaskWithProgress(final Activity activity) {
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(activity.getString(R.string.please_wait));
        progress.setCancelable(false);
        progress.show();
        new Thread() {
            public void run() {
                try {
                    process();
                } finally {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Any exception from dismiss is ignored so that postprocess still
                                // runs.
                                progress.dismiss();
                            } catch (Exception e) {
                            }
                            postprocess();
                        }
                    });
                }
            }
        }.start();
    }

    void process() {
    }

    void postprocess() {
    }
}
