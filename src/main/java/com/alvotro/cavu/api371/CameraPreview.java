package com.alvotro.cavu.api371;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * The view CameraStream puts over its SurfaceView: it shows the preview of the Camera it is given
 * on that SurfaceView, and takes the taps. The preview runs while there is both a camera and a
 * surface; setCamera(null) stops it.
 */
public class CameraPreview extends View implements SurfaceHolder.Callback {

	private static final String TAG = "CameraPreview";

	private SurfaceHolder holder;
	private Camera camera;
	private boolean surfaceExists;

	public CameraPreview(Context context, SurfaceView surfaceView) {
		super(context);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
	}

	public void setCamera(Camera camera) {
		if (this.camera != null && camera == null) {
			this.camera.stopPreview();
		}
		this.camera = camera;
		if (surfaceExists) {
			startPreview();
		}
	}

	private void startPreview() {
		if (camera == null)
			return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Can't show the preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceExists = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceExists = false;
		if (camera != null) {
			camera.stopPreview();
		}
	}
}
