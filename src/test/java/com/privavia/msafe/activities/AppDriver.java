/*
 * Robolectric helpers the activity tests share to act as a user. They settle the main looper,
 * press dialog buttons and list items, click menu items, and follow the intent an activity started
 * last. They also read and write stored credentials and default preferences directly. Most steps
 * idle the main looper before and after acting, so posted work such as showing a dialog is done
 * before the next assertion. The PDF helpers read an exported file back through the content URI
 * the app shared, then extract its text and decode its QR images.
 */
package com.privavia.msafe.activities;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.privavia.msafe.credentials.Credential;
import com.privavia.msafe.credentials.CredentialStore;
import com.privavia.msafe.pro.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: drives the app's screens as a user does. */
final class AppDriver {
    /**
     * The master password firstLaunch sets; tests that log in again type this value.
     */
    static final String MASTER = "master1";

    static void idle() {
        // Runs every task queued on the main looper, including work posted by dialogs and click
        // handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // Dialogs appear through posted work, so the looper is settled before the latest dialog is
        // read; the result is whichever dialog was shown last.
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void ok() {
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Clicks the item of the latest list dialog that reads label. */
    static void choose(String label) {
        AlertDialog d = dialog();
        // A label not among the items gives index -1.
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(label));
        idle();
    }

    static void menu(Activity activity, int id) {
        idle();
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Starts the activity that from started last, which must be of class cls. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent it returns, so each call moves on to the
        // following start; if nothing was started, the next line throws NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Built from the same intent, so the new activity receives the extras from put in it.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static void setPassword(String password, String confirm) {
        // The latest dialog must be the one holding both password fields; passing two different
        // values lets a test reach the mismatch case.
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.editTextPassword)).setText(password);
        ((EditText) d.findViewById(R.id.editTextPasswordConfirm)).setText(confirm);
        ok();
    }

    /**
     * First launch from the launcher activity: intro, master password, MainActivity. Stores the
     * entries (title, username, password each) and lets MainActivity list them.
     */
    static ActivityController<MainActivity> firstLaunch(String... entries) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        FirstLaunchActivity first = next(login, FirstLaunchActivity.class).get();
        // Confirms the intro dialog before the password dialog is filled.
        ok();
        setPassword(MASTER, MASTER);
        ActivityController<MainActivity> main = next(first, MainActivity.class);
        // entries is read in triples, so its length must be a multiple of three or an
        // ArrayIndexOutOfBoundsException follows; six strings store two rows.
        for (int i = 0; i < entries.length; i += 3) store(entries[i], entries[i + 1], entries[i + 2]);
        // Rows are written straight into the store after MainActivity started, so a pause and
        // resume cycle runs onResume again before the list is used; with no entries the controller
        // is returned as built.
        return entries.length == 0 ? main : main.pause().resume();
    }

    /** Types the password into LoginActivity and presses OK. */
    static LoginActivity login(String password) {
        // A fresh LoginActivity each call; the caller checks what it started or showed after OK.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonOk).performClick();
        return login;
    }

    static void setting(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Booleans are stored as booleans, and any other value is cast to String, so another type
        // throws ClassCastException.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        // commit writes synchronously, so the next activity built already reads the new value.
        editor.commit();
    }

    static long store(String title, String username, String password) {
        // Opens the store on the application context, outside any activity, and closes it after
        // the single insert; the id is taken from the credential insertCredential returns.
        CredentialStore store = new CredentialStore(RuntimeEnvironment.getApplication());
        store.open();
        long id = store.insertCredential(new Credential(title, username, password, "")).getId();
        store.close();
        return id;
    }

    static List<Credential> stored() {
        CredentialStore store = new CredentialStore(RuntimeEnvironment.getApplication());
        store.open();
        List<Credential> all = store.getAllCredentials();
        store.close();
        return all;
    }

    /** Reads the PDF that from offered through the chooser, as the receiving app would. */
    static PdfReader sharedPdf(Activity from) throws Exception {
        // The app shares through a chooser, so the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared name must be eight letters or digits followed by .pdf, under the provider's
        // authority.
        assertTrue(uri.toString().matches("content://com\\.privavia\\.msafe\\.pro/[0-9A-Za-z]{8}\\.pdf"));
        // The stream is closed once the reader is built.
        try (InputStream in = from.getContentResolver().openInputStream(uri)) {
            return new PdfReader(in);
        }
    }

    static String pdfText(PdfReader pdf) throws Exception {
        StringBuilder text = new StringBuilder();
        // PDF pages are numbered from 1, so the loop runs up to getNumberOfPages inclusive, with a
        // newline after each page.
        for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(pdf).getTextFromPage(page)).append('\n');
        }
        return text.toString();
    }

    /** Decodes the QR code of every colour image in the PDF (their alpha masks are gray), in file order. */
    static List<String> qrCodes(PdfReader pdf) throws Exception {
        List<String> codes = new ArrayList<>();
        // Object numbers start at 1 because entry 0 of a PDF cross-reference table is always free;
        // every indirect object is visited and non-streams are skipped.
        for (int i = 1; i < pdf.getXrefSize(); i++) {
            Object object = pdf.getPdfObject(i);
            if (!(object instanceof PRStream)) continue;
            PRStream stream = (PRStream) object;
            if (!PdfName.IMAGE.equals(stream.get(PdfName.SUBTYPE))
                    || PdfName.DEVICEGRAY.equals(stream.get(PdfName.COLORSPACE))) continue;
            int width = stream.getAsNumber(PdfName.WIDTH).intValue();
            int height = stream.getAsNumber(PdfName.HEIGHT).intValue();
            // getStreamBytes applies the stream's filters; the loop then reads three bytes per
            // pixel, so each kept image must be 8-bit RGB.
            byte[] rgb = PdfReader.getStreamBytes(stream);
            int[] pixels = new int[width * height];
            for (int p = 0; p < pixels.length; p++) {
                // Packs red, green and blue into 0xRRGGBB, so bytes 255, 0, 0 give 0xff0000; the
                // zero alpha byte does not matter to RGBLuminanceSource.
                pixels[p] = (rgb[3 * p] & 0xff) << 16 | (rgb[3 * p + 1] & 0xff) << 8 | (rgb[3 * p + 2] & 0xff);
            }
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            // An image without a readable QR code throws NotFoundException, which fails the
            // calling test.
            codes.add(new QRCodeReader().decode(bitmap).getText());
        }
        return codes;
    }
}
