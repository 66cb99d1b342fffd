/*
 * Drives a scan from end to end. The decode menu item of MainActivity starts CaptureActivity, and
 * the fake surface is created so that the activity opens the shadow camera. A preview frame
 * holding a QR code is then handed to its preview callback. A code made by CredentialCodec opens
 * ResultActivity with service, username and password as extras; any other text shows the
 * decryption warning and finishes the activity.
 */
package com.privavia.msafe.activities;

import static com.privavia.msafe.activities.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.client.android.encode.QRCodeEncoder;
import com.privavia.msafe.core.CredentialCodec;
import com.privavia.msafe.credentials.Credential;
import com.privavia.msafe.pro.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /** Lets the preview surface appear, then shows the camera a 640x480 NV21 frame of text's QR code. */
    private static void frame(CaptureActivity capture, String text) throws Exception {
        ViewGroup content = capture.findViewById(android.R.id.content);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) content.getChildAt(0)).getFakeSurfaceHolder();
        // Calling surfaceCreated on every registered callback, including the one CaptureActivity
        // adds in onResume, makes it open the camera and set its preview callback; the list is
        // copied before the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        Bitmap code = new QRCodeEncoder(capture, text, 180).encodeAsBitmap();
        // An NV21 frame is a full-size luminance plane, 640 * 480 = 307200 bytes, followed by
        // interleaved chroma at quarter resolution, half as many bytes again, 460800 in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // Luminance starts white everywhere, and the chroma bytes get 128, the neutral value, so
        // the frame has no colour.
        Arrays.fill(nv21, (byte) 255);
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        for (int y = 0; y < 180; y++) {
            for (int x = 0; x < 180; x++) {
                // Places the 180-pixel code in the middle of the frame: (640 - 180) / 2 = 230
                // across and (480 - 180) / 2 = 150 down. The low byte of a black or white ARGB
                // pixel is 0 or 255, which becomes its luminance.
                nv21[(y + 150) * 640 + x + 230] = (byte) (code.getPixel(x, y) & 0xff);
            }
        }
        // The camera is a private field of the activity, so it is read by reflection to reach its
        // shadow.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    @Test
    public void scanningACredentialsQrCodeOpensItAndOtherCodesWarn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device gets a camera and the camera permission before the decode menu item is used.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = firstLaunch().get();
        menu(main, R.id.menu_decodePassword);
        ActivityController<CaptureActivity> capture = next(main, CaptureActivity.class);
        assertEquals("QR_CODE_MODE", capture.get().getIntent().getStringExtra("SCAN_MODE"));

        frame(capture.get(), CredentialCodec.encodeVersion2(new Credential("bank", "carol", "pw2", null), false));
        Intent shown = shadowOf(capture.get()).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("bank/carol/pw2", shown.getStringExtra("SERVICE") + "/" + shown.getStringExtra("USERNAME")
                + "/" + shown.getStringExtra("PASSWORD"));

        // A second, freshly built activity is used because the first one released its camera after
        // its first decode.
        CaptureActivity other = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        frame(other, "hello");
        assertEquals(other.getString(R.string.decryptionFailedWarning), ShadowToast.getTextOfLatestToast());
        assertTrue(other.isFinishing());
    }
}
