package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The own camera (android.hardware.Camera). A single shot is written upright to the "shot" temp
 * file and ends the activity with RESULT_OK; in batch mode ("BatchMode") each shot goes to
 * Batch.addBatchImage and the finish button returns RESULT_OK. Back returns RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

	private Camera camera;
	private int cameraId;
	private boolean batch;
	private boolean busy;
	private SurfaceHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		batch = getIntent().getBooleanExtra("BatchMode", false);
		// The camera screen keeps the orientation the caller was in.
		setRequestedOrientation(getIntent().getBooleanExtra("Portrait", false)
				? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.camera_activity);
		findViewById(R.id.camera_preview2).setVisibility(View.GONE);
		findViewById(R.id.camera_focus).setVisibility(View.GONE);
		holder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
		holder.addCallback(this);
		initButtons(this, batch);
		findViewById(R.id.camera_shoot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shoot();
			}
		});
	}

	/** The finish button, shown in batch mode, ends the session with RESULT_OK. */
	static void initButtons(final Activity activity, boolean batch) {
		View done = activity.findViewById(R.id.camera_done);
		done.setVisibility(batch ? View.VISIBLE : View.GONE);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.setResult(RESULT_OK);
				activity.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			cameraId = 0;
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					cameraId = i;
					break;
				}
			}
			camera = Camera.open(cameraId);
			Camera.Parameters params = camera.getParameters();
			List<String> modes = params.getSupportedFocusModes();
			if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(params);
			}
			camera.setDisplayOrientation(rotation(this, cameraId));
			if (holder.getSurface() != null && holder.getSurface().isValid())
				startPreview();
		} catch (RuntimeException e) {
			Toast.makeText(this, getString(R.string.error_access_camera), Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void shoot() {
		if (camera == null || busy)
			return;
		busy = true;
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				busy = false;
				saveShot(CameraActivity.this, data, rotation(CameraActivity.this, cameraId), batch);
				if (batch && camera != null)
					camera.startPreview();
			}
		});
	}

	/** Degrees the display is turned from its natural orientation. */
	static int displayDegrees(Activity activity) {
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		}
		return 0;
	}

	/** Degrees the sensor's picture must turn to be upright on the current display. */
	private static int rotation(Activity activity, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = displayDegrees(activity);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (360 - (info.orientation + degrees) % 360) % 360;
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * Writes the JPEG, turned by rotation degrees, to the "shot" temp file. A single shot then
	 * ends the activity with RESULT_OK; a batch shot becomes the batch's next page.
	 */
	static void saveShot(Activity activity, byte[] jpeg, int rotation, boolean batch) {
		String shot = Utils.tmpImageFile(activity, "shot");
		try {
			FileOutputStream out = new FileOutputStream(shot);
			if (rotation == 0) {
				out.write(jpeg);
			} else {
				Bitmap bm = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
				Matrix m = new Matrix();
				m.postRotate(rotation);
				Bitmap turned = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
				turned.compress(Bitmap.CompressFormat.JPEG, 95, out);
				turned.recycle();
				bm.recycle();
			}
			out.close();
		} catch (IOException | RuntimeException e) {
			Toast.makeText(activity, activity.getString(R.string.error_access_camera), Toast.LENGTH_LONG).show();
			return;
		}
		if (batch) {
			Batch.addBatchImage(activity, shot);
		} else {
			activity.setResult(RESULT_OK);
			activity.finish();
		}
	}
}
