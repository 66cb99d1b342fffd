/*
 * Robolectric tests for writing credentials to NFC tags and reading them back. A @Before step
 * turns on the NFC feature, the permission and the adapter. saveToTag walks the save menu to the
 * tag writer, touch delivers a FakeNfcTag as a discovered-tag intent, and onTag decodes what the
 * fake kept. The writer is expected to choose the richest encoding that fits the tag and to warn
 * about dropped fields, and to refuse tags that are too small, read-only or not NDEF, or an
 * adapter that is off. read feeds an NDEF message to the reader screen the way a touched tag
 * would.
 */
package com.privavia.msafe.activities;

import static com.privavia.msafe.activities.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.widget.ListView;

import com.privavia.msafe.core.CredentialCodec;
import com.privavia.msafe.credentials.Credential;
import com.privavia.msafe.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    /**
     * The application whose package manager and NFC adapter shadows each test adjusts.
     */
    private Application app;

    @Before
    public void nfcOn() {
        app = RuntimeEnvironment.getApplication();
        // All three switches are set so every test starts with working NFC; tests that need a
        // different state turn one off themselves.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app).grantPermissions(Manifest.permission.NFC);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Saves the open credential of screen to a tag: Save, Tag, the overwrite warning's OK. */
    private static ActivityController<EncodeToNFCTagActivity> saveToTag(Activity screen) {
        // Save, then the NFC tag choice, then OK on the overwrite warning must happen in this
        // order before the writer screen is started.
        menu(screen, R.id.menu_savePassword);
        choose("NFC tag");
        ok();
        return next(screen, EncodeToNFCTagActivity.class);
    }

    /** Touches the tag to the writer, as the NFC dispatch delivers it. */
    private static void touch(ActivityController<EncodeToNFCTagActivity> writer, FakeNfcTag tag) {
        // newIntent delivers the tag the way NFC dispatch would. The writer is expected to finish
        // after handling any tag, whether or not it wrote.
        writer.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag));
        assertTrue(writer.get().isFinishing());
    }

    /**
     * Size in bytes of a whole NDEF message holding encoded as one text/plain MIME record. Tests
     * use it to size fake tags just around each encoding variant.
     */
    private static int size(String encoded) {
        return new NdefMessage(new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[0],
                encoded.getBytes())).toByteArray().length;
    }

    private static Credential onTag(FakeNfcTag tag, int record) throws Exception {
        // Decodes one record's payload as text with the app's codec; it throws if the payload is
        // not a valid encoding.
        return CredentialCodec.decodeAny(new String(tag.stored.getRecords()[record].getPayload()));
    }

    /** Reads the message as DecodeFromNFCTagActivity does when a tag is touched to it. */
    private static DecodeFromNFCTagActivity read(NdefMessage message) {
        // setup runs first, so the reader is resumed before the NDEF intent arrives.
        ActivityController<DecodeFromNFCTagActivity> reader = Robolectric.buildActivity(DecodeFromNFCTagActivity.class).setup();
        reader.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message}));
        return reader.get();
    }

    @Test
    public void oneCredentialGoesToTheTagInTheLargestVariantThatFits() throws Exception {
        ActivityController<MainActivity> main = firstLaunch("mail", "bob", "pw1");
        ActivityController<EncodeToNFCTagActivity> writer = saveToTag(EncodeActivityTest.open(main.get(), 0));
        // A capacity of 1000 bytes holds the full encoding, so all three fields come back from the
        // tag.
        FakeNfcTag big = new FakeNfcTag(null, 1000, true);
        touch(writer, big);
        assertEquals(text(R.string.wroteContentsToTag), ShadowToast.getTextOfLatestToast());
        Credential full = onTag(big, 0);
        assertEquals("mail/bob/pw1", full.getTitle() + "/" + full.getUsername() + "/" + full.getPassword());

        Intent shown = new Intent().putExtra("SERVICE", "bank").putExtra("USERNAME", "carol@example.com").putExtra("PASSWORD", "pw2");
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, shown).setup().get();
        writer = saveToTag(result);
        // The writer receives each fallback encoding as an intent extra; this one keeps the
        // service and password without Base64.
        String serviceAndPassword = writer.get().getIntent().getStringExtra("ENCODED_SERVICE_AND_PASSWORD_NO_BASE64");
        // One byte more than the service-and-password message. The test expects the username to be
        // dropped with a warning, so every larger variant must fail to fit and this one is chosen.
        FakeNfcTag small = new FakeNfcTag(null, size(serviceAndPassword) + 1, true);
        touch(writer, small);
        assertEquals(text(R.string.tagSizeTooSmallUsernameNotSaved), ShadowToast.getTextOfLatestToast());
        Credential part = onTag(small, 0);
        assertEquals("bank//pw2", part.getTitle() + "/" + part.getUsername() + "/" + part.getPassword());
    }

    @Test
    public void sizeFallbackTakesTheFirstVariantStrictlySmallerThanTheTag() throws Exception {
        firstLaunch();
        Intent shown = new Intent().putExtra("SERVICE", "bank").putExtra("USERNAME", "carol@example.com").putExtra("PASSWORD", "pw2");
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, shown).setup().get();
        ActivityController<EncodeToNFCTagActivity> writer = saveToTag(result);
        Intent extras = writer.get().getIntent();
        String full = extras.getStringExtra("ENCODED_CONTENTS");
        String noBase64 = extras.getStringExtra("ENCODED_CONTENTS_NO_BASE64");
        String password = extras.getStringExtra("ENCODED_PASSWORD_NO_BASE64");

        // The capacity equals the full variant's size, so the full variant is not used. The
        // no-Base64 variant with every field is written instead, and the username survives.
        FakeNfcTag exact = new FakeNfcTag(null, size(full), true);
        touch(writer, exact);
        assertEquals(noBase64, new String(exact.stored.getRecords()[0].getPayload()));
        assertEquals("carol@example.com", onTag(exact, 0).getUsername());

        // A new writer is built from the same extras because touch finished the previous one.
        writer = Robolectric.buildActivity(EncodeToNFCTagActivity.class, extras).setup();
        // At exactly the password-only size, the password-only record is still written, with both
        // the service and the username dropped.
        FakeNfcTag tiny = new FakeNfcTag(null, size(password), true);
        touch(writer, tiny);
        assertEquals(text(R.string.tagSizeTooSmallUsernameAndServiceNotSaved), ShadowToast.getTextOfLatestToast());
        assertEquals("/pw2", onTag(tiny, 0).getTitle() + "/" + onTag(tiny, 0).getPassword());
    }

    @Test
    public void tooSmallReadOnlyNonNdefAndSwitchedOffWriteNothing() {
        ActivityController<MainActivity> main = firstLaunch("mail", "bob", "pw1");
        EncodeActivity encode = EncodeActivityTest.open(main.get(), 0);
        ActivityController<EncodeToNFCTagActivity> writer = saveToTag(encode);
        // Ten bytes hold no variant, so nothing is written and the toast reports both the capacity
        // and the needed size.
        FakeNfcTag tiny = new FakeNfcTag(null, 10, true);
        touch(writer, tiny);
        assertNull(tiny.stored);
        // The needed size in the toast is the full variant's size, computed the same way as size.
        int fullSize = size(writer.get().getIntent().getStringExtra("ENCODED_CONTENTS"));
        assertEquals("The tag is too small: it holds 10 bytes, the password needs " + fullSize + ".",
                ShadowToast.getTextOfLatestToast());

        writer = saveToTag(encode);
        // A read-only tag with plenty of room is still refused, and stored stays null.
        FakeNfcTag readOnly = new FakeNfcTag(null, 1000, false);
        touch(writer, readOnly);
        assertNull(readOnly.stored);
        assertEquals(text(R.string.tagIsReadOnly), ShadowToast.getTextOfLatestToast());

        writer = saveToTag(encode);
        // Robolectric's mock tag is reported by the writer as lacking NDEF support.
        writer.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
        assertEquals(text(R.string.tagDoesNotSupportNDEF), ShadowToast.getTextOfLatestToast());

        // With the adapter off, the save flow stops at a toast and starts no writer screen.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        menu(encode, R.id.menu_savePassword);
        choose("NFC tag");
        ok();
        assertEquals(text(R.string.isNFCDisabled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(encode).getNextStartedActivity());
    }

    @Test
    public void severalCredentialsGoToOneRecordEachAndReadBack() throws Exception {
        ActivityController<MainActivity> main = firstLaunch("mail", "bob", "pw1",
                "bank", "carol", "pw2");
        // Selecting both rows and saving them sends both credentials to a single writer screen.
        MainActivityTest.select(main.get().findViewById(R.id.listview), 0, 1)
                .getMenu().performIdentifierAction(R.id.action_savePasswords, 0);
        choose("NFC tag");
        FakeNfcTag tag = new FakeNfcTag(null, 2000, true);
        touch(next(main.get(), EncodeToNFCTagActivity.class), tag);
        // The message holds one text/plain record per credential.
        assertEquals(2, tag.stored.getRecords().length);
        assertEquals("text/plain", new String(tag.stored.getRecords()[0].getType()));
        assertEquals("pw1", onTag(tag, 0).getPassword());
        assertEquals("pw2", onTag(tag, 1).getPassword());

        // A message with several records opens the multiple-results list with both entries, and
        // those can be written again to a second tag.
        MultipleResultsActivity results = next(read(tag.stored), MultipleResultsActivity.class).get();
        ListView list = results.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        MainActivityTest.select(list, 0, 1).getMenu().performIdentifierAction(R.id.action_savePasswords, 0);
        choose("NFC tag");
        FakeNfcTag copy = new FakeNfcTag(null, 2000, true);
        touch(next(results, EncodeToNFCTagActivity.class), copy);
        assertEquals(2, copy.stored.getRecords().length);
        assertEquals("bank", onTag(copy, 0).getTitle());
    }

    @Test
    public void decodeWithTheNfcFeatureButNoAdapterOffersNoTag() {
        // The NFC feature stays declared from the @Before step, but the shadow reports no adapter
        // hardware. With no camera either, decoding only shows a toast and starts nothing.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        MainActivity main = firstLaunch().get();
        menu(main, R.id.menu_decodePassword);
        assertEquals(text(R.string.noCameraAndNoNFCSupport), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void readingOneRecordShowsItAndAnUndecodableOneWarns() throws Exception {
        MainActivity main = firstLaunch().get();
        menu(main, R.id.menu_decodePassword);
        ActivityController<DecodeFromNFCTagActivity> reader = next(main, DecodeFromNFCTagActivity.class);
        // The reader shows its prompt dialog and enables NFC dispatch for itself while resumed;
        // pausing disables it again.
        assertEquals(text(R.string.touchTagToDevice), shadowOf(dialog()).getTitle().toString());
        assertEquals(reader.get(), shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());
        reader.pause();
        assertEquals(reader.get(), shadowOf(NfcAdapter.getDefaultAdapter(app)).getDisabledActivity());

        // A single record encoded with the app's own codec should open ResultActivity with the
        // three fields as extras.
        String encoded = CredentialCodec.encodeVersion2(new Credential("mail", "bob", "pw1", null), false);
        NdefMessage one = new NdefMessage(NdefRecord.createMime("text/plain", encoded.getBytes()));
        Intent shown = shadowOf(read(one)).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("mail", shown.getStringExtra("SERVICE"));
        assertEquals("bob", shown.getStringExtra("USERNAME"));
        assertEquals("pw1", shown.getStringExtra("PASSWORD"));

        // A payload the codec cannot decode shows the decryption warning and closes the reader.
        DecodeFromNFCTagActivity bad = read(new NdefMessage(NdefRecord.createMime("text/plain", "2|bm9wZQ==".getBytes())));
        assertEquals(text(R.string.decryptionFailedWarning), ShadowToast.getTextOfLatestToast());
        assertTrue(bad.isFinishing());
    }
}
