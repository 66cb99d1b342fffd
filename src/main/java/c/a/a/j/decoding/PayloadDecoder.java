package c.a.a.j.decoding;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

import java.io.IOException;

public class PayloadDecoder {
    /**
     * The outer parse must yield an ASN1OctetString; its bytes are parsed again.
     */
    public static ASN1Primitive decode(byte[] data) throws IOException {

        ASN1OctetString payload = (ASN1OctetString) ASN1Primitive.fromByteArray(data);

        return ASN1Primitive.fromByteArray(payload.getOctets());
    }
}
