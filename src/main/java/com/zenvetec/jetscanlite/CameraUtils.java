/*
 * Launches a camera capture and handles its result. The capture uses either the system camera
 * intent or one of two in-app camera activities. Static fields carry state across the calls.
 * prepare records the batch and system-camera flags, resets the shot counter and deletes the temp
 * "shot" file. ProcessResult then handles the returned result: outside batch mode the shot becomes
 * a new document or page. In batch mode with the system camera, each OK result defers the work to
 * onResume, which adds the shot and relaunches the camera two seconds later. The loop repeats
 * until the camera returns a non-OK result, and the page list then opens.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.io.File;

public class CameraUtils {
    /**
     * Set only by ProcessResult and consumed by onResume; ProcessResult clears it first on every
     * call, so a stale flag can't add a shot from an earlier result.
     */
    private static boolean processResume = false;

    private static boolean batchMode;
    private static boolean systemCamera;
    private static String resumeFolder;
    /**
     * Counts shots added during one system-camera batch session; prepare resets it, so the
     * end-of-loop check only sees the current session.
     */
    private static int numAddedForSystemCamera;


    /**
     * Returns true whenever requestCode is CAMERA_CODE, and false for any other request code.
     */
    static boolean ProcessResult(final Activity activity,
                                 int requestCode, int resultCode, Intent data,
                                 boolean newDoc, String folderPath) {
        boolean resultProcessed = false;
        processResume = false;
        if (requestCode == Globals.CAMERA_CODE) {

            if (batchMode) {
                // The image is not read here; onResume picks it up after control returns to the
                // activity.
                if (systemCamera && resultCode == Activity.RESULT_OK) { // system camera
                    processResume = true;
                    resumeFolder = folderPath;
                } else if (systemCamera && (resultCode != Activity.RESULT_OK) && (numAddedForSystemCamera > 0)) {
                    if (Document.getDoc().numPages() > 0) {
                        Intent intent = new Intent(activity, PagesListActivity.class);
                        if (!Prefs.getBatchSpyMode(activity)) {
                            intent.putExtra(PagesListFragment.EXTRA_DONT_ASK_PROCESS, true);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                    }
                } else if (Batch.getShotNumber() > 0 && Document.getDoc().numPages() > 0) {
                    Intent intent = new Intent(activity, PagesListActivity.class);
                    if (!Prefs.getBatchSpyMode(activity)) {
                        intent.putExtra(PagesListFragment.EXTRA_DONT_ASK_PROCESS, true);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
                resultProcessed = true;
            } else {
                // Outside batch mode the capture is expected at the temp shot path; a missing file
                // sets ERROR_FILE instead of adding anything.
                String shot = Utils.tmpImageFile(activity, "shot");

                if ((new File(shot)).exists()) {
                    if (newDoc) {
                        Document.newDoc(activity, shot, true, folderPath);
                    } else {
                        Document.getDoc().addPage(shot, true);
                    }
                } else {
                    Globals.error = Globals.ERROR.ERROR_FILE;
                }

                Globals.showError(activity);

                resultProcessed = true;
            }
        }
        return resultProcessed;
    }

    public static boolean batchMode() {
        return batchMode;
    }

    static void camera(Activity activity, boolean use_system_camera, boolean batch) {
        Intent intent = prepare(activity, use_system_camera, batch);
        if (intent != null) {
            activity.startActivityForResult(intent, Globals.CAMERA_CODE);
        }
    }

    static void camera(Fragment fragment, boolean use_system_camera, boolean batch) {
        Activity activity = fragment.getActivity();
        Intent intent = prepare(activity, use_system_camera, batch);
        if (intent != null) {
            fragment.startActivityForResult(intent, Globals.CAMERA_CODE);
        }
    }

    static boolean hasCamera(Activity activity) {
        boolean hasCamera = false;

        try {
            // Feature lookups may be unsupported; fall back to the front/back camera checks.
            hasCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            if (hasCamera) {
                return true;
            }
        } catch (Exception e) {
        } catch (java.lang.NoSuchMethodError e) {
        }

        // Reached both when the ANY check returned false and when it threw, so front and back are
        // each checked separately. The result is true if either one reports a camera.
        boolean frontCamera = false;
        try {
            frontCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        } catch (Exception e) {
        } catch (java.lang.NoSuchMethodError e) {
        }

        boolean backCamera = false;
        try {
            backCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        } catch (Exception e) {
        } catch (java.lang.NoSuchMethodError e) {
        }

        hasCamera = frontCamera || backCamera;

        return hasCamera;
    }

    public static void onResume(final Activity activity) {
        // The flag is cleared first, so a second resume cannot add the same shot twice. The
        // counter rises only when a file actually existed.
        if (processResume) {
            processResume = false;
            String shot = Utils.tmpImageFile(activity, "shot");
            File file = new File(shot);

            if (file.exists()) {
                Batch.addBatchImage(activity, shot);
                numAddedForSystemCamera += 1;
            }
            // Deleting the file means that the next existence check reflects only the next
            // capture. The same path is then reused as the camera's output URI.
            file.delete();
            final Uri uri = Uri.fromFile(file);

            // Relaunch the system camera for the next batch shot after a short delay
            final Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    activity.startActivityForResult(intent, Globals.CAMERA_CODE);
                }
            };
            new Thread() {
                public void run() {
                    try {
                        sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(0);
                }
            }.start();
        }
    }

    /**
     * The flags and counter are set before the camera check, so they change even when null is
     * returned. Null means there is no camera or the temp file could not be accessed; a toast is
     * shown in both cases.
     */
    private static Intent prepare(Activity activity, boolean use_system_camera, boolean batch) {
        Intent intent = null;
        batchMode = batch;
        systemCamera = use_system_camera;
        numAddedForSystemCamera = 0;

        if (!CameraUtils.hasCamera(activity)) {
            Toast.makeText(activity, activity.getString(R.string.no_camera_title), Toast.LENGTH_LONG)
                    .show();
        } else {
            File file = null;

            try {
                String shot = Utils.tmpImageFile(activity, "shot");
                file = new File(shot);
                file.delete();
            } catch (Exception e) {
                Toast.makeText(activity, activity.getString(R.string.error_access_camera), Toast.LENGTH_LONG).show();
                return intent;
            }

            if (use_system_camera) {
                Uri uri = Uri.fromFile(file);
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            } else if (!Prefs.getUseCamera2Api(activity)) {
                intent = new Intent(activity, CameraActivity.class);
                intent.putExtra("Portrait", Utils.isPortrait(activity));
                intent.putExtra("BatchMode", batch);
            } else {
                intent = new Intent(activity, CameraActivity2.class);
                intent.putExtra("BatchMode", batch);
            }
        }
        return intent;
    }
}
