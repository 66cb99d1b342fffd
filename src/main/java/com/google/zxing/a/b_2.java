package com.google.zxing.a;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.b.e;
import com.google.zxing.g_2;
import com.google.zxing.k;

import java.util.List;
import java.util.Map;

public final class b_2 implements Reader {
    @Override
    public void reset() {
    }

    @Override
    public Result decode(BinaryBitmap binaryBitmap, Map<DecodeHintType, ?> map) throws g_2, k {
        a_2 result = new com.google.zxing.a.b.a_2(binaryBitmap.getBlackMatrix()).a();
        ResultPoint[] scanPoints = result.e();

        if (map != null) {
            ResultPointCallback pointCallback = (ResultPointCallback) map.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);

            if (pointCallback != null) {
                for (ResultPoint resultPoint : scanPoints) {
                    pointCallback.foundPossibleResultPoint(resultPoint);
                }
            }
        }

        e decoded = new com.google.zxing.a.a.a_2().a(result);
        Result scanResult = new Result(decoded.b(), decoded.a(), scanPoints, BarcodeFormat.AZTEC);
        List<byte[]> byteSegments = decoded.c();

        if (byteSegments != null) {
            scanResult.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }

        String correctionLevel = decoded.d();
        if (correctionLevel != null) {
            scanResult.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, correctionLevel);
        }

        return scanResult;
    }
}
