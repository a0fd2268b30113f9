/*
 * Stand-in for the CodeScanner library's scanner (com.budiyev.android:code-scanner is not served),
 * with only the members this app calls. Written for this project: it opens the back camera
 * (android.hardware.Camera), shows its preview in the CodeScannerView, decodes the preview frames
 * with ZXing and hands the first decoded code to the callback on the main thread.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

public final class CodeScanner implements SurfaceHolder.Callback {
    private static final String TAG = "CodeScanner";

    private final CodeScannerView view;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DecodeCallback decodeCallback;
    private Camera camera;
    private boolean decoded;

    public CodeScanner(Context context, CodeScannerView view) {
        this.view = view;
        view.getHolder().addCallback(this);
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    /** Opens the camera and starts the preview; frames are decoded until the first code is found. */
    public void startPreview() {
        if (camera != null) {
            return;
        }
        try {
            // The library opens the camera on a background thread and reports failures through its
            // error callback. This stub opens it on the calling thread and only logs a failure.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera unavailable", e);
        }
        if (camera == null) {
            return;
        }
        decoded = false;
        Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback((data, c) -> decode(data, size.width, size.height));
        show(view.getHolder());
    }

    /** Stops the preview and releases the camera. */
    public void releaseResources() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void show(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "Preview display not set", e);
        }
        camera.startPreview();
    }

    private void decode(byte[] frame, int width, int height) {
        if (decoded || frame == null) {
            return;
        }
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false))));
            decoded = true;
            // The library calls the decode callback on its decoder thread; this stub posts it to
            // the main thread.
            mainHandler.post(() -> {
                if (decodeCallback != null) {
                    decodeCallback.onDecoded(result);
                }
            });
        } catch (NotFoundException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            show(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
