/*
 * Checks the app's PDF content provider through the ContentResolver of a started LoginActivity.
 * getType answers only for names ending in .pdf, and a file inside the files folder opens. Paths
 * that climb out of that folder, raw or percent-encoded, are refused with FileNotFoundException.
 */
package com.privavia.msafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;

import com.privavia.msafe.activities.LoginActivity;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfContentProviderTest {

    /**
     * Passes only when opening the path throws FileNotFoundException. A successful open reaches
     * fail with the path as message, and any other exception propagates.
     */
    private static void assertRefused(ContentResolver resolver, String path) {
        try {
            resolver.openFileDescriptor(Uri.parse("content://com.privavia.msafe.pro/" + path), "r");
            fail(path);
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void servesFilesInsideTheFilesFolderOnly() throws Exception {
        Activity app = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ContentResolver resolver = app.getContentResolver();
        assertEquals("application/pdf", resolver.getType(Uri.parse("content://com.privavia.msafe.pro/ab.pdf")));
        assertNull(resolver.getType(Uri.parse("content://com.privavia.msafe.pro/ab.msafe")));

        File pdf = new File(app.getFilesDir(), "ab.pdf");
        assertTrue(pdf.createNewFile());
        // The file beside the files folder really exists, so a refusal of the climbing paths
        // cannot come from a missing file.
        assertTrue(new File(app.getFilesDir().getParentFile(), "outside.pdf").createNewFile());
        resolver.openFileDescriptor(Uri.parse("content://com.privavia.msafe.pro/ab.pdf"), "r").close();
        assertRefused(resolver, "../outside.pdf");
        // %2F decodes to a slash, so this is the same climb written so that it is not visible in
        // the raw path.
        assertRefused(resolver, "..%2Foutside.pdf");
        assertTrue(pdf.exists());

        assertRefused(resolver, "missing.pdf");
        // The test expects the request for a missing file to leave ab.pdf gone as well.
        assertFalse(pdf.exists());
    }
}
