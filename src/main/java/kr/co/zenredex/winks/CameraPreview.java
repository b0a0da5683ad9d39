package kr.co.zenredex.winks;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.List;

/**
 * Shows the camera's preview on the fragment's SurfaceView and applies the fragment's flash, zoom
 * and focus requests to the camera it was given.
 */
public class CameraPreview extends View implements SurfaceHolder.Callback {
	private static final String TAG = CameraPreview.class.getSimpleName();

	private SurfaceHolder mHolder;
	private Camera mCamera;
	private int mCameraId;
	private boolean mSurfaceReady = false;

	public CameraPreview(Context context, SurfaceView surfaceView) {
		super(context);
		mHolder = surfaceView.getHolder();
		mHolder.addCallback(this);
	}

	/**
	 * Shows this camera's preview once the surface exists; null lets go of the camera.
	 */
	public void setCamera(Camera camera, int cameraId) {
		mCamera = camera;
		mCameraId = cameraId;
		if (mCamera != null) {
			startPreview();
		}
	}

	private void startPreview() {
		if (mCamera == null || !mSurfaceReady) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Can't show preview of camera " + mCameraId, e);
		}
	}

	/**
	 * Applies the flash mode only when the camera supports it.
	 */
	public void setFlashMode(String mode) {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters params = mCamera.getParameters();
		List<String> modes = params.getSupportedFlashModes();
		if (modes != null && modes.contains(mode)) {
			params.setFlashMode(mode);
			mCamera.setParameters(params);
		}
	}

	/**
	 * Maps 0..1 onto the camera's zoom range.
	 */
	public void setZoom(float range) {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters params = mCamera.getParameters();
		if (params.isZoomSupported()) {
			params.setZoom(Math.round(range * params.getMaxZoom()));
			mCamera.setParameters(params);
		}
	}

	/**
	 * Auto-focuses and reports the result to the callback.
	 */
	public void setOnFocused(final CameraFragment.FocusedCallback cb) {
		if (mCamera == null) {
			return;
		}
		mCamera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				cb.onAutoFocused(success);
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) {
			mCamera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}
}
