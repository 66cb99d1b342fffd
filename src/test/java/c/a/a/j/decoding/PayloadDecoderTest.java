/*
 * Checks that PayloadDecoder.decode takes a DER octet string and parses its contents as a second
 * ASN.1 object, for a plain integer and for a sequence. An outer object of another type must fail
 * with ClassCastException.
 */
package c.a.a.j.decoding;

import static org.junit.Assert.assertEquals;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayloadDecoderTest {

    @Test
    public void decodeUnwrapsTheEncodingInsideAnOctetString() throws Exception {
        ASN1Integer number = new ASN1Integer(42);
        assertEquals(number, PayloadDecoder.decode(new DEROctetString(number).getEncoded()));
        DERSequence sequence = new DERSequence(new ASN1Encodable[] {number, new DERUTF8String("msafe")});
        assertEquals(sequence, PayloadDecoder.decode(new DEROctetString(sequence).getEncoded()));
    }

    @Test(expected = ClassCastException.class)
    public void decodeFailsWhenTheOuterEncodingIsNoOctetString() throws Exception {
        // An integer encoded on its own has no octet string around it; the test expects a
        // ClassCastException for it.
        PayloadDecoder.decode(new ASN1Integer(42).getEncoded());
    }
}
