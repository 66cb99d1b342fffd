/*
 * Robolectric test of the screen that shows one decoded credential. The shared SHOWN intent
 * carries the fields, and show builds a fresh screen for each action because save and back finish
 * the screen they act on. The test checks the masked password, the hold-to-reveal button, copy to
 * clipboard, opening the editor, saving to the device, and the back key's result.
 */
package com.privavia.msafe.activities;

import static com.privavia.msafe.activities.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.privavia.msafe.credentials.Credential;
import com.privavia.msafe.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /**
     * The NEW flag is passed as false alongside the credential fields.
     */
    private static final Intent SHOWN = new Intent().putExtra("SERVICE", "bank").putExtra("USERNAME", "carol")
            .putExtra("PASSWORD", "pw2").putExtra("NOTES", "pin 1234").putExtra("NEW", false);

    private static ResultActivity show() {
        return Robolectric.buildActivity(ResultActivity.class, SHOWN).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCredentialMaskedAndOffersCopyEditSaveAndBack() {
        firstLaunch();
        ResultActivity result = show();
        assertEquals("bank", text(result, R.id.textViewDecodedService));
        assertEquals("carol", text(result, R.id.textViewDecodedUsername));
        assertEquals("pin 1234", text(result, R.id.textViewDecodedNotes));
        assertEquals("*****", text(result, R.id.textViewDecodedPassword));
        TextView button = result.findViewById(R.id.buttonShowPassword);
        // Holding the button reveals the password and releasing it masks it again. The mask has
        // five characters although the password has three.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("pw2", text(result, R.id.textViewDecodedPassword));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("*****", text(result, R.id.textViewDecodedPassword));

        // Copy puts only the password on the clipboard.
        menu(result, R.id.menu_copyClipboard);
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("pw2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(result, R.id.menu_editPassword);
        // Edit opens the editor already filled with the shown service and password.
        EncodeActivity encode = next(result, EncodeActivity.class).get();
        assertEquals("bank", text(encode, R.id.editTextAccount));
        assertEquals("pw2", ((EditText) encode.findViewById(R.id.editTextPassword)).getText().toString());

        result = show();
        menu(result, R.id.menu_savePassword);
        // Choosing Device stores the credential and finishes the screen.
        choose("Device");
        assertTrue(result.isFinishing());
        Credential saved = stored().get(0);
        // The notes extra ends up in the saved credential's url field.
        assertEquals("bank/carol/pw2/pin 1234",
                saved.getTitle() + "/" + saved.getUsername() + "/" + saved.getPassword() + "/" + saved.getUrl());

        result = show();
        // Back sets RESULT_OK and finishes the screen.
        result.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        assertTrue(result.isFinishing());
    }
}
