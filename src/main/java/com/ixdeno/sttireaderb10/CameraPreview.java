/*
 * Ties the camera's lifetime to a preview surface. surfaceCreated opens the camera, records its
 * preview size and starts a preview that passes each NV21 frame straight to
 * MainActivity.onCameraFrame. surfaceDestroyed stops and releases the camera. flash toggles the
 * torch on whichever camera is open, and does nothing when none is.
 */
package com.ixdeno.sttireaderb10;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Opens the camera when the preview surface exists and hands every preview frame (NV21) to MainActivity.
 */
public class CameraPreview implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final MainActivity mainActivity;
    private final int cameraId;
    private Camera camera = null;

    /**
     * Preview size in pixels; both stay 0 until surfaceCreated reads the camera's parameters.
     */
    public int mFrameWidth = 0;
    public int mFrameHeight = 0;

    public CameraPreview(Context context, MainActivity mainActivity, int cameraId, SurfaceView surfaceView) {
        this.mainActivity = mainActivity;
        this.cameraId = cameraId;
        surfaceView.getHolder().addCallback(this);
        surfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open(cameraId);
            Camera.Size size = camera.getParameters().getPreviewSize();
            mFrameWidth = size.width;
            mFrameHeight = size.height;
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(DataHome.TAG, "CameraPreview, camera open failed: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // Clearing the callback first keeps frames from reaching MainActivity while the camera
            // is being stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // With camera null, flash becomes a no-op until the surface is created again.
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        mainActivity.onCameraFrame(data, camera);
    }

    public void flash(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }
}
