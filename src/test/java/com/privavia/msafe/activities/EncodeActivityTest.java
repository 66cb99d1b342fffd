/*
 * Exercises EncodeActivity through AppDriver as a user would. The tests cover adding, editing and
 * deleting credentials, the field checks on save, and the generate and show-password buttons. They
 * also cover copying to the clipboard and the alarm that later empties it. Every test starts with
 * firstLaunch, so a master password is set and MainActivity is running. Results are read back from
 * the credential store where possible rather than from the screen.
 */
package com.privavia.msafe.activities;

import static com.privavia.msafe.activities.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.privavia.msafe.credentials.Credential;
import com.privavia.msafe.pro.R;
import com.privavia.msafe.services.ClipboardDeletionService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class EncodeActivityTest {

    private static EncodeActivity add(MainActivity main) {
        menu(main, R.id.menu_addPassword);
        return next(main, EncodeActivity.class).get();
    }

    private static void type(EncodeActivity encode, String service, String username, String password) {
        ((EditText) encode.findViewById(R.id.editTextAccount)).setText(service);
        ((EditText) encode.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) encode.findViewById(R.id.editTextPassword)).setText(password);
    }

    /** Taps the row of the list on MainActivity and returns the EncodeActivity it opens. */
    static EncodeActivity open(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.listview);
        // The position doubles as the row id, and no row view is needed to reach the list's click
        // listener.
        list.performItemClick(null, position, position);
        return next(main, EncodeActivity.class).get();
    }

    @Test
    public void addSavesToTheDeviceAndTheListShowsIt() {
        ActivityController<MainActivity> main = firstLaunch();
        EncodeActivity encode = add(main.get());
        type(encode, "example.com", "alice", "s3cr3t!");
        menu(encode, R.id.menu_savePassword);
        // Saving asks where to keep the credential; the test expects the editor to finish once the
        // device item is chosen.
        choose("Device");
        assertTrue(encode.isFinishing());

        List<Credential> all = stored();
        assertEquals(1, all.size());
        assertEquals("example.com", all.get(0).getTitle());
        assertEquals("alice", all.get(0).getUsername());
        assertEquals("s3cr3t!", all.get(0).getPassword());
        // A pause and resume cycle makes MainActivity list the new row; the test expects the list
        // visible with exactly one entry.
        main.pause().resume();
        ListView list = main.get().findViewById(R.id.listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void fieldChecksShowTheirMessageAndSaveNothing() {
        MainActivity main = firstLaunch().get();
        // Each row holds service, username, password and the expected toast; an empty service or
        // password, or a '|' in service or username, is refused.
        String[][] cases = {
                {"", "alice", "pw", "Please enter a service."},
                {"web", "alice", "", "Please enter a password."},
                {"we|b", "alice", "pw", "The service may not contain '|'."},
                {"web", "al|ice", "pw", "The username may not contain '|'."},
        };
        for (String[] c : cases) {
            // A fresh editor for each case, because a refused save leaves the previous one open.
            EncodeActivity encode = add(main);
            type(encode, c[0], c[1], c[2]);
            menu(encode, R.id.menu_savePassword);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertTrue(!encode.isFinishing());
        }
        // None of the refused saves may leave a row behind.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void editUpdatesInPlace() {
        ActivityController<MainActivity> main = firstLaunch("mail", "bob", "old");
        // The single stored row is at position 0; after the edit the count must stay at one, so
        // the save updated the row instead of adding one.
        EncodeActivity encode = open(main.get(), 0);
        assertEquals("mail", ((EditText) encode.findViewById(R.id.editTextAccount)).getText().toString());
        ((EditText) encode.findViewById(R.id.editTextPassword)).setText("new");
        menu(encode, R.id.menu_savePassword);
        choose("Device");

        List<Credential> all = stored();
        assertEquals(1, all.size());
        assertEquals("new", all.get(0).getPassword());
    }

    @Test
    public void deleteFromTheMenuAfterConfirming() {
        ActivityController<MainActivity> main = firstLaunch("mail", "bob", "pw",
                "bank", "bob", "pw2");
        // Position 0 opens the second entry stored, bank, since only mail remains after the
        // confirmed delete.
        EncodeActivity encode = open(main.get(), 0);
        menu(encode, R.id.menu_deletePassword);
        ok();
        assertTrue(encode.isFinishing());
        List<Credential> all = stored();
        assertEquals(1, all.size());
        assertEquals("mail", all.get(0).getTitle());
    }

    @Test
    public void generateButtonFillsTwentyCharactersAfterTheWarning() {
        MainActivity main = firstLaunch().get();
        // The preference has not been written yet, so the button is hidden.
        assertEquals(View.GONE, add(main).findViewById(R.id.buttonGenerateRandomPassword).getVisibility());
        // Written before the second editor is built, so that editor sees the new value.
        setting("showGenerateRandomPasswordButton", true);
        EncodeActivity encode = add(main);
        Button generate = encode.findViewById(R.id.buttonGenerateRandomPassword);
        assertEquals(View.VISIBLE, generate.getVisibility());
        generate.performClick();
        // The first click only shows a warning dialog; the password is filled after OK.
        ok();
        assertEquals(20, ((EditText) encode.findViewById(R.id.editTextPassword)).getText().length());
    }

    @Test
    public void peekShowsThePasswordWithACountdownUntilTappedAgain() {
        ActivityController<MainActivity> main = firstLaunch("mail", "bob", "pw");
        EncodeActivity encode = open(main.get(), 0);
        EditText password = encode.findViewById(R.id.editTextPassword);
        Button show = encode.findViewById(R.id.buttonShowPassword);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        show.performClick();
        // While the password shows, the button counts down from 15 seconds; the second tap masks
        // it again and restores the label at once.
        assertEquals("15 s", show.getText().toString());
        assertTrue(!(password.getTransformationMethod() instanceof PasswordTransformationMethod));
        show.performClick();
        assertEquals("Show", show.getText().toString());
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void copyFromARowAndFromTheEditorLastsUntilTheAlarm() {
        ActivityController<MainActivity> main = firstLaunch("mail", "bob", "pw",
                "bank", "bob", "pw2");
        Context app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Row 0 is bank, so the copy action of the action mode started on it puts pw2 on the
        // clipboard.
        ActionMode mode = MainActivityTest.select(main.get().findViewById(R.id.listview), 0);
        mode.getMenu().performIdentifierAction(R.id.action_copyToClipboard, 0);
        assertEquals("pw2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        mode.finish();

        EncodeActivity encode = open(main.get(), 1);
        // Taken before the copy, so the alarm time minus this is at least the scheduled delay plus
        // the few milliseconds the copy took.
        long before = System.currentTimeMillis();
        menu(encode, R.id.menu_copyClipboard);
        assertEquals("pw", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        long delay = alarm.getTriggerAtMs() - before;
        // Expects about 60 seconds with up to 5 s of slack: a trigger at before + 60120 gives
        // delay 60120, inside the range.
        assertTrue(delay >= 60000 && delay < 65000);
        // The saved intent is copied, so the extra added below leaves the alarm's own intent
        // unchanged.
        Intent fired = new Intent(shadowOf(alarm.operation).getSavedIntent());
        assertEquals(ClipboardDeletionService.class.getName(), fired.getComponent().getClassName());
        // AlarmManager adds EXTRA_ALARM_COUNT to an alarm's intent when it fires, so the service
        // receives what a real alarm would deliver.
        fired.putExtra(Intent.EXTRA_ALARM_COUNT, 1);
        ClipboardDeletionService service = Robolectric.buildService(ClipboardDeletionService.class, fired).create().get();
        // onHandleIntent is protected, so it is called by reflection directly on the test thread
        // rather than through a started service.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, fired));
        // The test expects the clip to be replaced by an empty text, not removed, so
        // getPrimaryClip still has an item to read.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
