/*
 * Keeps a context set by initialize and hands out the system camera manager. The manager is
 * fetched lazily and cached in a static field shared by all instances under one lock. initialize
 * must come first, since getCameraManager reads the context it stores.
 */
package com.zenvetec.jetscanlite;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Build;

public class MyCamera2 {

	/**
	 * The context.
	 */
	private Context mContext = null;
	private boolean mIsInitialized = false;

	/**
	 * The camera manager.
	 */
	private static CameraManager mManager = null;
	private static final Object sLock = new Object();

	// ========================================================
	// initialization
	// ========================================================

	/**
	 * Initializes the Camera.
	 * @param context  The context.
	 */
	public void initialize(Context context) {

		try {
			// These calls are probes only: a null context fails here and is reported as an
			// IllegalArgumentException instead.
			context.getPackageManager();
			context.getPackageName();
		}
		catch (NullPointerException e) {
			throw new IllegalArgumentException("context must valid");
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// rethrow lets a checked Exception escape without a throws clause; the outer throw
			// only satisfies the compiler, since rethrow never returns.
			throw rethrow(new Exception("Android 5.0 (Lollipop) or above supports the Camera SDK"));
		}
		
		mContext = context;
		mIsInitialized = true;
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	// ========================================================
	// Camera Accessors
	// ========================================================

	public CameraManager getCameraManager() {
		CameraManager manager = null;
		// Because the cache is static, the first instance to call this fixes which context the
		// shared manager came from.
		synchronized (sLock) {
			if (mManager == null) {
				mManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
			}
			manager = mManager;
		}
		return manager;
	}

}
