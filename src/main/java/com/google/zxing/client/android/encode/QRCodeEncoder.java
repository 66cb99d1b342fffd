/*
 * Encodes the constructor's text with zxing's QRCodeWriter at the requested square size. It then
 * copies the resulting bit matrix into an ARGB bitmap, one pixel per matrix cell, with set cells
 * black and clear cells white.
 */
package com.google.zxing.client.android.encode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws the QR code of a text as a square bitmap, black modules on white.
 */
public final class QRCodeEncoder {
    private final String contents;
    private final int size;

    public QRCodeEncoder(Activity activity, String contents, int size) {
        this.contents = contents;
        this.size = size;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, size, size);
        // Width and height are read back from the matrix rather than taken from size, so the pixel
        // array and bitmap always match what the writer returned.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // Pixels are laid out row by row, index y * width + x, which is why setPixels gets width
        // as the stride.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
