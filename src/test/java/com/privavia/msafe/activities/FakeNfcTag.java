/*
 * Builds a real android.nfc.Tag that Robolectric tests can pass to the NFC activities. The tag's
 * service is a dynamic Proxy that answers INfcTag calls, so Ndef reads and writes on the tag go
 * through the handler and end up in the stored field. The constructor also fills the Ndef extras
 * (initial message, capacity, and read-write or read-only state) that the Ndef technology reads
 * from the Tag. Tests then check stored to see what a writer put on the tag.
 */
package com.privavia.msafe.activities;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Binder;
import android.os.Bundle;
import java.lang.reflect.Proxy;

/**
 * Test stand-in for a physical NDEF tag (a device): a real android.nfc.Tag whose hidden INfcTag
 * service is a Proxy that keeps the written message.
 */
final class FakeNfcTag {
    /**
     * Holds the initial message, which tests pass as null for a blank tag; only ndefWrite replaces
     * it, so a null after a touch means nothing was written.
     */
    NdefMessage stored;          // what is "on the tag"
    final Tag tag;

    /**
     * maxSize becomes the NDEF capacity the writer sees. writable drives both the card-state extra
     * and the proxy's ndefIsWritable answer, so false makes the tag read-only on both paths.
     */
    FakeNfcTag(NdefMessage initial, int maxSize, boolean writable) {
        stored = initial;
        INfcTag service = (INfcTag) Proxy.newProxyInstance(
                INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isTagUpToDate": case "isNdef": case "isPresent": return true;
                        case "ndefIsWritable": case "canMakeReadOnly": return writable;
                        case "connect": return 0;                    // ErrorCodes.SUCCESS
                        case "reconnect": case "ndefMakeReadOnly": case "formatNdef": return 0;
                        // The message is the second argument; the proxy ignores the first.
                        case "ndefWrite": stored = (NdefMessage) args[1]; return 0;
                        case "ndefRead": return stored;
                        case "getTechList": return new int[] {TagTechnology.NDEF};
                        case "getTimeout": case "setTimeout": return 0;
                        case "getMaxTransceiveLength": return 253;
                        case "getExtendedLengthApdusSupported": return false;
                        case "resetTimeouts": return null;
                        case "asBinder": return new Binder();
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "FakeINfcTag";
                        // Any INfcTag call not listed above throws, so a writer path that needs
                        // another method fails visibly instead of getting a default answer.
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        Bundle ndefExtras = new Bundle();
        ndefExtras.putParcelable(Ndef.EXTRA_NDEF_MSG, initial);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_CARDSTATE,
                writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        tag = new Tag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NDEF},
                new Bundle[] {ndefExtras}, /* serviceHandle */ 1, /* cookie */ 0L, service);
        // Robolectric's ShadowBasicTagTechnology.connect() only sets a flag and never calls
        // Tag.setConnectedTechnology, so Ndef's checkConnected() would fail: mark the tag
        // as connected to NDEF up front (hidden method, public in android-all).
        tag.setConnectedTechnology(TagTechnology.NDEF);
    }
}
