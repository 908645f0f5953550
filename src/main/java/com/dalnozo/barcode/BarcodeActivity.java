package com.dalnozo.barcode;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalnozo.logger.Logger;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

/**
 * The in-app scanner that Barcode.startScan opens. It shows the rear camera's preview and decodes
 * the preview frames, one at a time, until one holds a barcode. The first decoded text goes to
 * Barcode.onResult and the activity finishes; back reports BCSERR_CANCEL, and a camera that can't
 * be opened BCSERR_ERROR. Exactly one report is made per scan.
 */
public class BarcodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    // the codes that BarcodeScanner reports too
    static final int BCSERR_CANCEL = 1;
    static final int BCSERR_ERROR = 3;

    private Camera m_camera = null;
    private int m_nFrameWidth = 0;
    private int m_nFrameHeight = 0;
    private final MultiFormatReader m_reader = new MultiFormatReader();
    private boolean m_bReported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape matches the usual rear sensor, so the preview needs no rotation and 1D codes
        // held across the screen lie along the frame's rows.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        setContentView(view);
    }

    @Override
    public void onBackPressed() {
        report(null, BCSERR_CANCEL);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The first rear-facing camera; null when the device has none.
            m_camera = Camera.open();
            if (m_camera == null) {
                throw new RuntimeException("no rear camera");
            }
            Camera.Parameters params = m_camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                m_camera.setParameters(params);
            }
            // Preview frames are NV21 by default: the first width * height bytes are luminance.
            Camera.Size size = params.getPreviewSize();
            m_nFrameWidth = size.width;
            m_nFrameHeight = size.height;
            m_camera.setPreviewDisplay(holder);
            m_camera.setOneShotPreviewCallback(this);
            m_camera.startPreview();
        } catch (Exception e) {
            Logger.err("BarcodeActivity: cannot open the camera", e);
            releaseCamera();
            report(null, BCSERR_ERROR);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (m_bReported || data == null) {
            return;
        }
        String text = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, m_nFrameWidth, m_nFrameHeight,
                    0, 0, m_nFrameWidth, m_nFrameHeight, false);
            text = m_reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // no barcode in this frame
        } finally {
            m_reader.reset();
        }
        if (text != null) {
            report(text, 0);
        } else {
            // One frame at a time, so frames do not queue up behind a slow decode.
            camera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * Hands the text to Barcode.onResult, or the error code to Barcode.onError when text is null,
     * once per scan, and finishes.
     */
    private void report(String text, int error) {
        if (!m_bReported) {
            m_bReported = true;
            if (text != null) {
                Barcode.onResult(text);
            } else {
                Barcode.onError(error);
            }
        }
        finish();
    }

    private void releaseCamera() {
        if (m_camera != null) {
            m_camera.setPreviewCallback(null);
            m_camera.stopPreview();
            m_camera.release();
            m_camera = null;
        }
    }
}
