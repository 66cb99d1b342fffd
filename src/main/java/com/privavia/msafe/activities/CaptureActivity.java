/*
 * Scans QR codes with the legacy Camera API. The camera exists only between surface creation and
 * pause or surface destruction: onResume registers the activity as surface callback, and
 * surfaceCreated opens the camera and makes the activity its preview callback. Every frame is then
 * tried as a QR code until one decodes, after which the camera is released, so only the first
 * decoded code is acted on.
 */
package com.privavia.msafe.activities;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.privavia.msafe.core.CredentialCodec;
import com.privavia.msafe.credentials.Credential;
import com.privavia.msafe.pro.R;

import java.io.IOException;

/**
 * Shows the camera's preview and reads QR codes from its frames. A decoded credential opens
 * ResultActivity; a code that does not decode shows the warning and closes.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = CaptureActivity.class.getSimpleName();

    private SurfaceView surfaceView;
    private Camera camera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings while the preview
        // is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onPause() {
        // The callback is removed before the camera is released, so a later surface event cannot
        // open it again.
        surfaceView.getHolder().removeCallback(this);
        releaseCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "error opening camera", e);
            releaseCamera();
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
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The source covers the whole frame from its first width * height bytes, the luminance
        // plane of the preview data; false leaves the image unmirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        String text;
        try {
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // no QR code in this frame, wait for the next one
            return;
        }
        // Released before the text is turned into a credential, so no further frame reaches this
        // method while the result activity starts.
        releaseCamera();
        try {
            Credential c = CredentialCodec.decodeAny(text);
            Intent retIntent = new Intent(this, ResultActivity.class);
            retIntent.putExtra("USERNAME", c.getUsername());
            retIntent.putExtra("PASSWORD", c.getPassword());
            retIntent.putExtra("SERVICE", c.getTitle());
            retIntent.putExtra("NEW", false);
            startActivityForResult(retIntent, 1);
        } catch (Exception ex) {
            Toast.makeText(this, R.string.decryptionFailedWarning, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Frame delivery is stopped before the preview, and the field is nulled so the calls from
     * onPause, surfaceDestroyed, onPreviewFrame and the open failure can repeat without releasing
     * twice.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
