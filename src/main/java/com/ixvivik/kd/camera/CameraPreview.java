package com.ixvivik.kd.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Preview of one camera (android.hardware.Camera) on a SurfaceView. The camera is opened here and
 * held until stop(). The preview starts once the surface exists and is turned so that it stands
 * upright on the display.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraPreview";

	public enum LayoutMode {
		/** The whole frame is shown inside the parent, keeping its aspect ratio. */
		FitToParent
	}

	protected Activity mActivity;
	protected Camera mCamera;
	protected int mFacing;
	protected Camera.Size mPreviewSize;
	// degrees the preview is turned on the display (Camera.setDisplayOrientation)
	protected int mDisplayOrientation;
	protected boolean mSurfaceReady = false;

	// sensor orientation of the camera (Camera.CameraInfo.orientation): 0, 90, 180 or 270
	public int camera_orientation;
	// rotation of the display in degrees: 0, 90, 180 or 270
	public int camera_angle;
	// shown size / preview frame size
	public float scalefactor = 1.0f;

	/**
	 * Opens the camera. mode is how the frame is laid out; FitToParent is the one mode.
	 */
	public CameraPreview(Activity activity, int cameraId, LayoutMode mode) {
		super(activity);
		mActivity = activity;
		getHolder().addCallback(this);

		mCamera = Camera.open(cameraId);
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		mFacing = info.facing;
		camera_orientation = info.orientation;
		camera_angle = getDisplayRotationDegrees();

		// The front camera's preview is shown mirrored, so its turn goes the other way.
		if (mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			mDisplayOrientation = (360 - (camera_orientation + camera_angle) % 360) % 360;
		} else {
			mDisplayOrientation = (camera_orientation - camera_angle + 360) % 360;
		}
		mCamera.setDisplayOrientation(mDisplayOrientation);
		mPreviewSize = mCamera.getParameters().getPreviewSize();
	}

	private int getDisplayRotationDegrees() {
		switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}

	/**
	 * Frames arrive as YUV420SP (NV21) of the camera's preview size, on the thread that opened the
	 * camera.
	 */
	public void setPreviewCallback(Camera.PreviewCallback callback) {
		mCamera.setPreviewCallback(callback);
	}

	/**
	 * Stops the preview and releases the camera. The view can not be used afterwards.
	 */
	public void stop() {
		if (mCamera == null)
			return;
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	protected void startPreview() {
		if (mCamera == null || !mSurfaceReady)
			return;
		mCamera.startPreview();
	}

	/**
	 * FitToParent: the frame, turned as on the display, is scaled to the largest size that fits
	 * the space the parent gives.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

		boolean turned = (mDisplayOrientation == 90 || mDisplayOrientation == 270);
		int frameWidth = turned ? mPreviewSize.height : mPreviewSize.width;
		int frameHeight = turned ? mPreviewSize.width : mPreviewSize.height;

		scalefactor = Math.min((float) parentWidth / frameWidth, (float) parentHeight / frameHeight);
		setMeasuredDimension((int) (frameWidth * scalefactor), (int) (frameHeight * scalefactor));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera == null)
			return;
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e(TAG, "setPreviewDisplay failed", e);
			return;
		}
		mSurfaceReady = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null)
			return;
		mCamera.stopPreview();
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
		if (mCamera != null)
			mCamera.stopPreview();
	}
}
