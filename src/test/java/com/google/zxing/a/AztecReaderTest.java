/*
 * Draws an Aztec symbol made by AztecWriter into an RGB image and checks that b_2 decodes it back
 * to the text and format. It also checks that b_2 passes the same four result points, in the same
 * order, to the callback given as a decode hint. A blank white image must raise NotFoundException.
 */
package com.google.zxing.a;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AztecReaderTest {

    /** The matrix drawn black on white, with a quiet zone of 10 pixels. */
    private static BinaryBitmap image(BitMatrix matrix, int size) {
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // A null matrix draws all white. Pixels less than 10 from the top or left edge, or
                // beyond the matrix's width and height, stay white, so with size equal to the
                // matrix width plus 20 the margin is 10 on every side.
                boolean black = matrix != null && x >= 10 && y >= 10 && x - 10 < matrix.getWidth()
                        && y - 10 < matrix.getHeight() && matrix.get(x - 10, y - 10);
                // Opaque black and opaque white in ARGB, which RGBLuminanceSource turns into dark
                // and light luminance.
                pixels[y * size + x] = black ? 0xff000000 : 0xffffffff;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)));
    }

    @Test
    public void decodesAnAztecCodeAndReportsItsPoints() throws Exception {
        BitMatrix matrix = new AztecWriter().encode("2|example.com", BarcodeFormat.AZTEC, 120, 120);
        List<ResultPoint> found = new ArrayList<>();
        // Collects every point the reader reports through the hint while it decodes.
        ResultPointCallback callback = found::add;
        // The image is sized from the matrix's own width rather than from 120, so the 10-pixel
        // margin stays whole on the right and bottom.
        Result result = new b_2().decode(image(matrix, matrix.getWidth() + 20),
                Collections.singletonMap(DecodeHintType.NEED_RESULT_POINT_CALLBACK, callback));
        assertEquals("2|example.com", result.getText());
        assertEquals(BarcodeFormat.AZTEC, result.getBarcodeFormat());
        assertEquals(4, found.size());
        assertEquals(Arrays.asList(result.getResultPoints()), found);
    }

    @Test(expected = NotFoundException.class)
    public void aBlankImageHasNoCode() throws Exception {
        // A 60 by 60 all-white image.
        new b_2().decode(image(null, 60));
    }
}
