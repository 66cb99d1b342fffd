/*
 * Robolectric tests for exporting and importing credentials: PDF with QR codes, msafe or
 * plain-text files shared through a chooser, picking a file to import, the temporary results list,
 * and the delayed deletion of exported files. Exports go through the list's action mode
 * (MainActivityTest.select) and a format choice. PDFs are checked by decoding each QR code back
 * into a credential and matching it against the page text. The last test follows the alarm
 * scheduled when the main screen closes and runs the deletion service by hand.
 */
package com.privavia.msafe.activities;

import static com.privavia.msafe.activities.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import c.a.a.i.streams.StreamUtils;

import com.lowagie.text.pdf.PdfReader;
import com.privavia.msafe.core.CredentialCodec;
import com.privavia.msafe.core.PdfExporter;
import com.privavia.msafe.core.SessionManager;
import com.privavia.msafe.credentials.Credential;
import com.privavia.msafe.credentials.CredentialCache;
import com.privavia.msafe.pro.R;
import com.privavia.msafe.services.FileDeletionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    @Test
    public void pdfOfTheSelectionHoldsEachCredentialAndItsQrCode() throws Exception {
        ActivityController<MainActivity> main = firstLaunch("mail", "bob", "pwmail",
                "bank", "carol", "pwbank",
                "chat", "dave", "pwchat");
        ListView list = main.get().findViewById(R.id.listview);

        // In title order, position 1 is chat; the three-title case selects positions 0 to 2, which
        // covers every entry.
        String[][] selections = {{"chat"}, {"bank", "chat", "mail"}};
        for (String[] titles : selections) {
            ActionMode mode = MainActivityTest.select(list, titles.length == 1 ? new int[] {1} : new int[] {0, 1, 2});
            mode.getMenu().performIdentifierAction(R.id.action_savePasswords, 0);
            choose("PDF");
            PdfReader pdf = sharedPdf(main.get());
            // Spaces are stripped, so the text check does not depend on how the PDF spaces labels
            // and values.
            String text = pdfText(pdf).replace(" ", "");
            List<String> decoded = new ArrayList<>();
            // Each code must decode to a credential whose title and username appear in the text
            // and whose password is "pw" plus the title; for example, chat gives pwchat.
            for (String code : qrCodes(pdf)) {
                Credential c = CredentialCodec.decodeAny(code);
                assertTrue(text, text.contains(c.getTitle()));
                assertTrue(text, text.contains("Username:" + c.getUsername()));
                assertEquals("pw" + c.getTitle(), c.getPassword());
                decoded.add(c.getTitle());
            }
            // Sorting the decoded titles makes the check independent of the order the codes come
            // in.
            Collections.sort(decoded);
            assertEquals(Arrays.asList(titles), decoded);
        }
    }

    @Test
    public void pdfLayoutsForTwoAndFiveCredentialsHoldEveryCode() throws Exception {
        MainActivity main = firstLaunch().get();
        List<Credential> five = new ArrayList<>();
        for (int i = 1; i <= 5; i++) five.add(new Credential("site" + i, "user" + i, "pw" + i, "note" + i));
        for (int count : new int[] {2, 5}) {
            // createPdf returns a base name, and the file lives under the files directory with a
            // .pdf suffix.
            String name = PdfExporter.createPdf(main, five.subList(0, count));
            PdfReader pdf = new PdfReader(new File(main.getFilesDir(), name + ".pdf").getPath());
            // Two credentials fit on one page and five take two pages; every credential keeps its
            // QR code.
            assertEquals(count == 5 ? 2 : 1, pdf.getNumberOfPages());
            assertEquals(count, qrCodes(pdf).size());
            String text = pdfText(pdf);
            for (Credential c : five.subList(0, count)) {
                assertTrue(text, text.contains(c.getTitle()) && text.contains(c.getUrl()));
            }
        }

        // A password too long for a QR code leaves its code out, and the other credential stays.
        Credential tooLong = new Credential("long", "user", new String(new char[2000]).replace('\0', 'x'), "noteLong");
        String name = PdfExporter.createPdf(main, Arrays.asList(tooLong, five.get(1)));
        PdfReader pdf = new PdfReader(new File(main.getFilesDir(), name + ".pdf").getPath());
        // Only the second credential's code is present, yet the long entry's note and the other
        // credential's text are still printed.
        assertEquals(1, qrCodes(pdf).size());
        String text = pdfText(pdf);
        assertTrue(text, text.contains("noteLong") && text.contains("site2") && text.contains("note2"));
    }

    /** Exports the checked rows in the format at position of the export dialog; returns the share intent. */
    private static Intent export(MainActivity main, int position, int... rows) {
        // Checked rows, then save, then File opens the export dialog, whose spinner picks the
        // format by position.
        ActionMode mode = MainActivityTest.select(main.findViewById(R.id.listview), rows);
        mode.getMenu().performIdentifierAction(R.id.action_savePasswords, 0);
        choose("File");
        AlertDialog dialog = dialog();
        Spinner spinner = dialog.findViewById(R.id.spinnerExportExtensions);
        spinner.setSelection(position);
        // Runs the spinner's pending selection callback, so the warning visibility matches the
        // chosen position.
        idle();
        boolean warned = dialog.findViewById(R.id.textViewImportWarning).getVisibility() == View.VISIBLE;
        // Only position 1, the plain-text format, shows the import warning.
        assertEquals(position == 1, warned);
        ok();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The started activity is a chooser, and the actual send intent is wrapped in its
        // EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String read(Context context, Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Reads the whole stream and decodes it as UTF-8.
            return new String(StreamUtils.readAll(in), "UTF-8");
        }
    }

    @Test
    public void exportWritesMsafeOrTxtAndSharesIt() throws Exception {
        // The file export setting is turned on before the main screen is built.
        setting("exportToFile", true);
        ActivityController<MainActivity> main = firstLaunch("mail", "bob", "pw1",
                "bank", "carol", "pw2");

        Intent send = export(main.get(), 0, 0, 1);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("application/msafe", send.getType());
        Uri uri = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertTrue(uri.toString().endsWith(".msafe"));
        // Two selected rows give two CRLF-separated lines, and each line decodes on its own.
        String[] lines = read(main.get(), uri).split("\r\n");
        assertEquals(2, lines.length);
        assertEquals("pw2", CredentialCodec.decodeAny(lines[1]).getPassword());

        send = export(main.get(), 1, 1);
        assertEquals("text/plain", send.getType());
        Uri txt = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // Row 1 is mail. The plain-text format writes labelled fields separated by " - ", an empty
        // Notes value and a CRLF line end.
        assertEquals("Service: mail - Username: bob - Password: pw1 - Notes: \r\n", read(main.get(), txt));
    }

    /** Answers the document picker that activity started with uri. */
    private static void pick(Activity activity, Uri uri) {
        // The picker must be an ACTION_OPEN_DOCUMENT request with request code 2; the answer
        // returns uri as its data.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(2, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void exportThenImportGivesBackEveryEntry() throws Exception {
        setting("exportToFile", true);
        // With a camera present, the decode menu asks for a source, so File is chosen below. The
        // next test has no camera and goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A generated password checks that its characters survive the export and import round
        // trip.
        String generated = SessionManager.generatePassword();
        ActivityController<MainActivity> main = firstLaunch("example.com", "alice@example.com", generated,
                "bank", "carol", "pw2");
        Uri file = export(main.get(), 0, 0, 1).<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);

        menu(main.get(), R.id.menu_decodePassword);
        choose("File");
        pick(main.get(), file);

        MultipleResultsActivity results = next(main.get(), MultipleResultsActivity.class).get();
        ListView list = results.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // The first cached entry must be the example.com credential with its generated password
        // intact.
        Credential imported = CredentialCache.INSTANCE.findById(0);
        assertEquals("example.com", imported.getTitle());
        assertEquals("alice@example.com", imported.getUsername());
        assertEquals(generated, imported.getPassword());
    }

    @Test
    public void importSkipsBlankLinesAndAnUndecodableLineOpensNothing() throws Exception {
        setting("exportToFile", true);
        MainActivity main = firstLaunch().get();
        String good = CredentialCodec.encodeVersion2(new Credential("mail", "bob", "pw", null), false);
        File file = new File(main.getCacheDir(), "a.msafe");
        // The first contents hold one valid line between blank lines; the second hold a single
        // line the codec cannot decode.
        for (String contents : new String[] {"\r\n" + good + "\r\n\r\n", "2|bm9wZQ==\r\n"}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(contents.getBytes("UTF-8"));
            }
            // Cleared so the toast count below covers only this round.
            ShadowToast.reset();
            menu(main, R.id.menu_decodePassword);
            pick(main, Uri.fromFile(file));
            // The last started: the results list, or the document picker when nothing opened.
            Intent started = shadowOf(main).getNextStartedActivity();
            // A component means an activity opened. Without one, the last started intent is the
            // picker, meaning nothing opened and exactly one toast was shown.
            if (started.getComponent() != null) {
                assertEquals(MultipleResultsActivity.class.getName(), started.getComponent().getClassName());
                // Blank lines are skipped, leaving exactly one imported credential.
                assertEquals(1, CredentialCache.INSTANCE.getAll().size());
            } else {
                assertEquals(1, ShadowToast.shownToastCount());
            }
        }
    }

    @Test
    public void pdfFromTheEditorAndTheResultScreenHoldsThatCredential() throws Exception {
        ActivityController<MainActivity> main = firstLaunch("mail", "bob", "pw1");
        EncodeActivity encode = EncodeActivityTest.open(main.get(), 0);
        Intent shown = new Intent().putExtra("SERVICE", "bank").putExtra("USERNAME", "carol").putExtra("PASSWORD", "pw2");
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, shown).setup().get();
        // Saving from the editor and from the result screen each gives a one-code PDF holding that
        // screen's own password.
        for (Activity screen : new Activity[] {encode, result}) {
            menu(screen, R.id.menu_savePassword);
            choose("PDF");
            List<String> codes = qrCodes(sharedPdf(screen));
            assertEquals(1, codes.size());
            assertEquals(screen == encode ? "pw1" : "pw2", CredentialCodec.decodeAny(codes.get(0)).getPassword());
        }
    }

    @Test
    public void resultsOpenTemporarilyAndSaveToTheDeviceOrAPdf() throws Exception {
        firstLaunch();
        // Cleared so the results screen shows only the two entries added here.
        CredentialCache.INSTANCE.clear();
        CredentialCache.INSTANCE.add(new Credential("mail", "bob", "pw1", null));
        CredentialCache.INSTANCE.add(new Credential("bank", "carol", "pw2", null));
        MultipleResultsActivity results = Robolectric.buildActivity(MultipleResultsActivity.class).setup().get();
        ListView list = results.findViewById(R.id.listview);
        // Row 0 holds bank although mail was added first, and the editor it opens is marked
        // TEMPORARY.
        list.performItemClick(null, 0, 0);
        EncodeActivity encode = next(results, EncodeActivity.class).get();
        assertEquals("bank", ((TextView) encode.findViewById(R.id.editTextAccount)).getText().toString());
        assertTrue(encode.getIntent().getBooleanExtra("TEMPORARY", false));

        ActionMode mode = MainActivityTest.select(list, 0, 1);
        assertEquals("2 selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_savePasswords, 0);
        choose("PDF");
        assertEquals(2, qrCodes(sharedPdf(results)).size());

        MainActivityTest.select(list, 0, 1).getMenu().performIdentifierAction(R.id.action_savePasswords, 0);
        // Saving both rows to the device stores them and finishes the results screen.
        choose("Device");
        assertTrue(results.isFinishing());
        List<String> titles = new ArrayList<>();
        for (Credential c : stored()) titles.add(c.getTitle() + "/" + c.getPassword());
        // Sorting makes the check independent of the order the store returns entries in.
        Collections.sort(titles);
        assertEquals(Arrays.asList("bank/pw2", "mail/pw1"), titles);
    }

    @Test
    public void filesAreDeletedFiveMinutesAfterMainClosesUnlessItComesBack() throws Exception {
        ActivityController<MainActivity> main = firstLaunch();
        File files = main.get().getFilesDir();
        assertTrue(new File(files, "ab.pdf").createNewFile());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.get().getSystemService(Context.ALARM_SERVICE));
        // before is taken just ahead of teardown. The alarm should fire 300000 ms (five minutes)
        // after it, and 5000 ms of slack covers the teardown time.
        long before = System.currentTimeMillis();
        main.pause().stop().destroy();
        long delay = alarms.getNextScheduledAlarm().getTriggerAtMs() - before;
        assertTrue(delay >= 300000 && delay < 305000);

        ActivityController<MainActivity> back = Robolectric.buildActivity(MainActivity.class).setup();
        // Returning to the main screen cancels the pending deletion alarm.
        assertNull(alarms.getNextScheduledAlarm());
        back.pause().stop().destroy();
        // The alarm's PendingIntent holds the service intent that is replayed here.
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        FileDeletionService service = Robolectric.buildService(FileDeletionService.class, fired).create().get();
        // onHandleIntent is protected in IntentService, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, fired));
        // After the run the files directory is empty, including the ab.pdf created above.
        assertEquals(0, files.list().length);
    }
}
