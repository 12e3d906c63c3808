/*
 * Runs a camera2 capture flow. onResume picks a back-facing camera (otherwise the first listed
 * one), sizes a JPEG ImageReader and opens the device. onOpened and the preview texture each call
 * startSession, and whichever comes last builds the session with both surfaces. The configured
 * session drives a repeating preview request whose autofocus state is mirrored in the FocusView.
 * shoot sends a still capture to the reader, and the reader's listener hands the bytes to
 * CameraActivity.saveShot. onPause closes and clears the session, device and reader, and an access
 * error ends the activity with RESULT_CANCELED.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The own camera through the camera2 API, with the same contract as CameraActivity ("BatchMode";
 * the shot written by CameraActivity.saveShot). The JPEG comes from an ImageReader and is turned
 * upright by the sensor's orientation on the current display.
 */
public class CameraActivity2 extends Activity {

	/**
	 * Created while the activity is constructed on the UI thread, so every camera, reader and
	 * capture callback posted to it runs on that thread.
	 */
	private final Handler handler = new Handler();
	private boolean batch;
	private TextureView preview;
	private FocusView focus;
	private CameraDevice device;
	private CameraCaptureSession session;
	private ImageReader reader;
	private int sensorOrientation;
	private int rotation;

	public static boolean canCamera2() {
		// The camera2 package is only available from API level 21.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		batch = getIntent().getBooleanExtra("BatchMode", false);
		setContentView(R.layout.camera_activity);
		findViewById(R.id.camera_preview).setVisibility(View.GONE);
		preview = (TextureView) findViewById(R.id.camera_preview2);
		focus = (FocusView) findViewById(R.id.camera_focus);
		CameraActivity.initButtons(this, batch);
		findViewById(R.id.camera_shoot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shoot();
			}
		});
		preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				// If the device opened first, the session was built without a preview surface, so
				// it is rebuilt now that the texture exists.
				if (device != null)
					startSession();
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// Returning true lets the TextureView release the SurfaceTexture itself.
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Used here only to obtain the CameraManager.
		MyCamera2 camera2 = new MyCamera2();
		camera2.initialize(this);
		CameraManager manager = camera2.getCameraManager();
		try {
			String id = null;
			for (String c : manager.getCameraIdList()) {
				Integer facing = manager.getCameraCharacteristics(c).get(CameraCharacteristics.LENS_FACING);
				// The first id is kept as a fallback and replaced by a back-facing lens, where the
				// loop stops. The list [front, back] yields back, and a list holding only a front
				// lens yields that front lens.
				if (id == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
					id = c;
					if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)
						break;
				}
			}
			// An empty camera list is turned into an access error so that it reaches fail below.
			if (id == null)
				throw new CameraAccessException(CameraAccessException.CAMERA_ERROR);
			CameraCharacteristics cc = manager.getCameraCharacteristics(id);
			Integer so = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
			sensorOrientation = so == null ? 0 : so;
			// The start value of 1600x1200 (1,920,000 pixels) is replaced only by a listed JPEG
			// size with more pixels. For example, 4032x3024 replaces it, while 1280x720 does not.
			Size size = new Size(1600, 1200);
			StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			if (map != null && map.getOutputSizes(ImageFormat.JPEG) != null) {
				for (Size s : map.getOutputSizes(ImageFormat.JPEG))
					if (s.getWidth() * s.getHeight() > size.getWidth() * size.getHeight())
						size = s;
			}
			// Up to two images can be held; acquireLatestImage below drops any older pending one.
			reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
			reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
				@Override
				public void onImageAvailable(ImageReader r) {
					Image image = r.acquireLatestImage();
					if (image == null)
						return;
					// A JPEG image has a single plane holding the compressed bytes. They are
					// copied out before close, because close invalidates the buffer.
					ByteBuffer buffer = image.getPlanes()[0].getBuffer();
					byte[] jpeg = new byte[buffer.remaining()];
					buffer.get(jpeg);
					image.close();
					// rotation was fixed by shoot when the capture was requested.
					CameraActivity.saveShot(CameraActivity2.this, jpeg, rotation, batch);
				}
			}, handler);
			manager.openCamera(id, new CameraDevice.StateCallback() {
				@Override
				public void onOpened(CameraDevice camera) {
					device = camera;
					startSession();
				}

				@Override
				public void onDisconnected(CameraDevice camera) {
					camera.close();
				}

				@Override
				public void onError(CameraDevice camera, int error) {
					camera.close();
					fail();
				}
			}, handler);
		} catch (CameraAccessException | RuntimeException e) {
			fail();
		}
	}

	@Override
	protected void onPause() {
		// Clearing device keeps later onSurfaceTextureAvailable or shoot calls from using a closed
		// camera.
		if (session != null)
			session.close();
		session = null;
		if (device != null)
			device.close();
		device = null;
		if (reader != null)
			reader.close();
		reader = null;
		super.onPause();
	}

	private void fail() {
		Toast.makeText(this, getString(R.string.error_access_camera), Toast.LENGTH_LONG).show();
		setResult(RESULT_CANCELED);
		finish();
	}

	/** Session with the JPEG reader and, once the preview is available, the preview. */
	private void startSession() {
		if (session != null)
			session.close();
		session = null;
		// The preview Surface is made only if the texture already exists. Otherwise the session
		// holds just the reader, and the texture listener rebuilds it later.
		final Surface previewSurface = preview.isAvailable() ? new Surface(preview.getSurfaceTexture()) : null;
		List<Surface> surfaces = new ArrayList<>();
		// The reader surface is always in the session so that shoot can target it.
		surfaces.add(reader.getSurface());
		if (previewSurface != null)
			surfaces.add(previewSurface);
		try {
			device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession s) {
					session = s;
					// Without a preview surface no repeating request is set, but the session is
					// still stored so that shoot can capture.
					if (previewSurface == null || device == null)
						return;
					try {
						CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
						b.addTarget(previewSurface);
						// Continuous-picture autofocus is set; each completed preview frame
						// reports its AF state to the focus view.
						b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
						s.setRepeatingRequest(b.build(), new CameraCaptureSession.CaptureCallback() {
							@Override
							public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r,
									TotalCaptureResult result) {
								showFocus(result.get(CaptureResult.CONTROL_AF_STATE));
							}
						}, handler);
					} catch (CameraAccessException e) {
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession s) {
					fail();
				}
			}, handler);
		} catch (CameraAccessException e) {
			fail();
		}
	}

	private void showFocus(Integer afState) {
		FocusView.F_STATE state = FocusView.F_STATE.NORMAL;
		// Only the two locked AF states change the indicator; scanning or inactive states show
		// NORMAL.
		if (afState != null && afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
			state = FocusView.F_STATE.LOCKED;
		else if (afState != null && afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)
			state = FocusView.F_STATE.UNFOCUSED;
		focus.setfState(state);
		focus.invalidate();
	}

	private void shoot() {
		// Nothing happens until a session has been configured.
		if (session == null || device == null)
			return;
		try {
			CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			b.addTarget(reader.getSurface());
			// Read at shot time, so the image follows the display's orientation at that moment.
			// For example, sensor 90 on a display turned 270 gives (90 - 270 + 360) % 360 = 180.
			rotation = (sensorOrientation - CameraActivity.displayDegrees(this) + 360) % 360;
			// No capture callback is passed, since the image arrives through the reader's
			// listener.
			session.capture(b.build(), null, handler);
		} catch (CameraAccessException e) {
			fail();
		}
	}
}
