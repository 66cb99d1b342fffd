/*
 * Decodes an Aztec symbol from a binary bitmap through the Reader interface. The detector finds
 * the symbol in the bitmap's black matrix, and its corner points go to an optional callback hint.
 * The decoder then turns the detected result into text and raw bytes, which are wrapped in a
 * Result tagged AZTEC. Byte segments and the error correction level are attached as metadata when
 * the decoder supplies them. No state is held between calls, so reset has nothing to clear.
 */
package com.google.zxing.a;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;

import java.util.List;
import java.util.Map;

public final class b_2 implements Reader {
    @Override
    public void reset() {
    }

    @Override
    public Result decode(BinaryBitmap binaryBitmap) throws FormatException, NotFoundException {
        // Null hints mean no point callback is looked up.
        return decode(binaryBitmap, null);
    }

    @Override
    public Result decode(BinaryBitmap binaryBitmap, Map<DecodeHintType, ?> map) throws FormatException, NotFoundException {
        AztecDetectorResult result = new Detector(binaryBitmap.getBlackMatrix()).detect();
        ResultPoint[] scanPoints = result.getPoints();

        if (map != null) {
            // The hint value is cast, so any value that is not a ResultPointCallback throws
            // ClassCastException here.
            ResultPointCallback pointCallback = (ResultPointCallback) map.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);

            if (pointCallback != null) {
                for (ResultPoint resultPoint : scanPoints) {
                    pointCallback.foundPossibleResultPoint(resultPoint);
                }
            }
        }

        // Points were already reported above, so the callback sees them even when decoding then
        // throws FormatException.
        DecoderResult decoded = new Decoder().decode(result);
        Result scanResult = new Result(decoded.getText(), decoded.getRawBytes(), scanPoints, BarcodeFormat.AZTEC);
        List<byte[]> byteSegments = decoded.getByteSegments();

        if (byteSegments != null) {
            scanResult.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }

        String correctionLevel = decoded.getECLevel();
        if (correctionLevel != null) {
            scanResult.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, correctionLevel);
        }

        return scanResult;
    }
}
