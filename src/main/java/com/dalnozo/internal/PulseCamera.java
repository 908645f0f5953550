package com.dalnozo.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.content.ContextCompat;

import com.dalnozo.logger.Logger;

import java.io.IOException;

public class PulseCamera {

    /**
     * Both callbacks run on CameraThread, because the camera is opened there.
     */
    interface Listener {
        void onCameraInitialised(boolean success);
        void onNewData(double[] avgRgb);
    }

    private Camera camera = null;
    private Camera.Size previewSize = null;
    private CameraThread cameraThread = null;
    private Listener listener = null;
    private SurfaceTexture surfaceTexture = null;

    /**
     * Called once per preview frame. The default preview format is NV21, which is the layout
     * decodeYUV420SPtoAvg reads.
     */
    private Camera.PreviewCallback callback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            // previewSize is the size set in initCamera(), so it matches the frame length. Both are
            // copied, as disconnect() may clear them from another thread meanwhile.
            Camera.Size frameSize = previewSize;
            Listener frameListener = listener;
            if (frameSize == null || frameListener == null) {
                return;
            }
            double[] rgb = ImageProcessing.decodeYUV420SPtoAvg(data.clone(), frameSize.width, frameSize.height);

            frameListener.onNewData(rgb);
        }
    };

    public PulseCamera(Context context, Listener listener) {
        this.listener = listener;

        if (cameraThread == null) {
            cameraThread = new CameraThread();
        }

        // openCamera() only posts work, so the constructor returns before the camera is
        // initialised.
        synchronized (cameraThread) {
            cameraThread.openCamera(context);
        }
    }

    /**
     * On failure the camera and thread are released first, and then the listener is told.
     */
    private void notifyCameraInit(boolean success) {
        // disconnect() clears the listener, so keep it for the notification
        Listener initListener = listener;
        if (!success) {
            disconnect();
        }
        if (initListener != null) {
            initListener.onCameraInitialised(success);
        }
    }

    /**
     * Releases the camera, resets variables and stops the CameraThread.
     */
    public synchronized void disconnect() {
        Logger.str("PulseCamera disconnect");

        if (camera != null) {
            Logger.str("PerformCameraStopping");
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            callback = null;
            previewSize = null;
            camera = null;
            listener = null;
            surfaceTexture = null;
        }

        if (cameraThread != null && cameraThread.isAlive()) {
            Logger.str("KillingCameraThread");
            cameraThread.handler = null;
            // quit() discards messages still queued, so a pending openCamera runnable will not
            // run.
            cameraThread.quit();
            cameraThread.interrupt();
            cameraThread = null;
        }
    }

    // handles setting up the actual camera
    private boolean initCamera(Context context) {

        // check if there is camera permission
        if (hasCameraPermission(context)) {
            // get rear facing camera instance
            try {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            }
            catch (RuntimeException e) {
                // The camera is in use by another application.
                return false;
            }
            if (camera != null) {
                camera.setDisplayOrientation(90);

                // set camera parameters, flash mode and lowest possible preview size
                Camera.Parameters parameters = camera.getParameters();
                // Torch mode keeps the flash lit for every preview frame.
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                // The smallest size keeps per-frame decoding cheap. If several sizes share the
                // smallest area, the first one listed wins.
                Camera.Size previewParam = getSmallestPreviewSize(parameters);
                parameters.setPreviewSize(previewParam.width, previewParam.height);
                previewSize = previewParam;
                camera.setParameters(parameters);

                // set surfaceTexture and callback
                surfaceTexture = new SurfaceTexture(10);
                try {
                    camera.setPreviewTexture(surfaceTexture);
                }
                catch (IOException t) {
                    // The camera stays open here, and notifyCameraInit(false) releases it through
                    // disconnect().
                    return false;
                }
                camera.setPreviewCallback(callback);

                camera.startPreview();

                return true;
            } else {
                return false;
            }
        } else {
            Logger.str("NoCameraPermission!");
            return false;
        }
    }

    // iterate over preview sizes and find the smallest possible
    private Camera.Size getSmallestPreviewSize(Camera.Parameters params) {
        // Returns null when the list of supported sizes is empty.
        Camera.Size sizeToReturn = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (sizeToReturn == null) {
                sizeToReturn = size;
            }
            else {
                int areaSizeToReturn = sizeToReturn.width * sizeToReturn.height;
                int areaSize = size.width * size.height;
                if (areaSize < areaSizeToReturn) {
                    sizeToReturn = size;
                }
            }
        }
        return sizeToReturn;
    }

    /**
     * Determines whether or not permission to use the camera has been granted.
     *
     * @return true if the camera can be used, false if not
     */
    private boolean hasCameraPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Class defining a HandlerThread that is responsible for accessing the camera (this cannot be
     * performed on the main thread).
     */
    private class CameraThread extends HandlerThread {

        Handler handler = null;

        public CameraThread() {
            super("CameraThread");
            // The thread must be started before getLooper(), which waits until the looper is
            // ready.
            start();

            // handler to send runnables (that access camera)
            handler = new Handler(getLooper());
        }

        /**
         * Opens a camera object for use. Must be called before any further camera use.
         *
         * @param context The application's context.
         */
        void openCamera(Context context) {
            // Camera setup runs on CameraThread, and its result is reported from there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean success = initCamera(context);
                    PulseCamera.this.notifyCameraInit(success);
                }
            });
        }
    }
}
