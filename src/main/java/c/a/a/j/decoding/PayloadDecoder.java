package c.a.a.j.decoding;

import c.a.a.a.ObjectCodec;
import c.a.a.a.WrappedPayload;

import java.io.IOException;

public class PayloadDecoder {
    /**
     * The outer parse must yield a WrappedPayload; its bytes are parsed again.
     */
    public static ObjectCodec decode(byte[] data) throws IOException {

        WrappedPayload payload = (WrappedPayload) ObjectCodec.parse(data);

        return ObjectCodec.parse(payload.getBytes());
    }
}
