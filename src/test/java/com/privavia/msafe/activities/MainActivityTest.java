/*
 * Robolectric tests of the main credential list and the settings, timeout, help and store-link
 * actions. Tests start from firstLaunch with seeded credentials and read rows straight from the
 * adapter. The select helper checks rows in multi-choice mode and returns the list's action mode
 * for the bulk actions, and NfcTest and SharingTest reuse it too. Timeout tests set a zero timeout
 * and sleep briefly so the session has expired before the next action.
 */
package com.privavia.msafe.activities;

import static com.privavia.msafe.activities.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privavia.msafe.core.PreferenceStore;
import com.privavia.msafe.core.SessionManager;
import com.privavia.msafe.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds the row view directly from the adapter, so the title can be read even for rows that
     * are not laid out on screen.
     */
    private static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.textViewService)).getText().toString();
    }

    /** Checks the rows through the list's multi-choice mode and returns its action mode. */
    static ActionMode select(ListView list, int... positions) {
        // In multi-choice mode, checking the first row starts the action mode. The list keeps that
        // mode in a private field, read here by reflection because ListView has no getter for it.
        for (int position : positions) list.setItemChecked(position, true);
        return ReflectionHelpers.getField(list, "mChoiceActionMode");
    }

    @Test
    public void listIsSortedByTitleAndTheSearchFiltersIgnoringCase() {
        // The entries are given out of order, so the positions asserted below show the list is
        // sorted by title: bank, chat, mail.
        ActivityController<MainActivity> main = firstLaunch("mail", "bob", "1",
                "bank", "bob", "2",
                "chat", "bob", "3");
        ListView list = main.get().findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("bank", row(list, 0));
        assertEquals("chat", row(list, 1));
        assertEquals("mail", row(list, 2));

        ((EditText) main.get().findViewById(R.id.searchText)).setText("MA");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("mail", row(list, 0));
    }

    @Test
    public void selectedRowsAreCountedAndDeletedAfterConfirming() {
        ActivityController<MainActivity> main = firstLaunch("mail", "bob", "1",
                "bank", "bob", "2",
                "chat", "bob", "3");
        ListView list = main.get().findViewById(R.id.listview);
        // Positions 0 and 2 are bank and mail in sorted order, so only chat should remain after
        // the delete.
        ActionMode mode = select(list, 0, 2);
        assertEquals("2 selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.menu_deletePasswords, 0);
        // Nothing is deleted until the confirmation; then the store and the adapter both drop to
        // one entry.
        ok();
        assertEquals(1, stored().size());
        assertEquals("chat", stored().get(0).getTitle());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void settingsChangeWhatTheAppReads() {
        MainActivity main = firstLaunch().get();
        menu(main, R.id.menu_settings);
        QuickPrefsActivity prefs = next(main, QuickPrefsActivity.class).get();
        ((CheckBoxPreference) prefs.findPreference("showNotesField")).setChecked(true);
        ((CheckBoxPreference) prefs.findPreference("showGenerateRandomPasswordButton")).setChecked(true);
        ((CheckBoxPreference) prefs.findPreference("exportToFile")).setChecked(true);
        ((EditTextPreference) prefs.findPreference("preferences_timeout")).setText("5");

        // Reading back 5 and true through PreferenceStore shows that the settings screen writes
        // the same keys the app reads.
        assertEquals(5, PreferenceStore.getTimeoutSetting());
        assertTrue(PreferenceStore.isExportToFile());
        menu(main, R.id.menu_addPassword);
        EncodeActivity encode = next(main, EncodeActivity.class).get();
        // The two display options take effect as visible fields in a newly opened editor.
        assertEquals(View.VISIBLE, encode.findViewById(R.id.editTextNotes).getVisibility());
        assertEquals(View.VISIBLE, encode.findViewById(R.id.buttonGenerateRandomPassword).getVisibility());
    }

    @Test
    public void pastTheTimeoutAnActionShowsTheTimeoutDialogAndCloses() throws Exception {
        ActivityController<MainActivity> main = firstLaunch("mail", "bob", "1");
        EncodeActivity encode = EncodeActivityTest.open(main.get(), 0);
        // A zero timeout plus a short sleep ensures the session is past its limit before the next
        // action.
        setting("preferences_timeout", "0");
        Thread.sleep(5);

        // An open editor and the main screen react the same way: the action is replaced by the
        // timeout dialog, and confirming it finishes that screen.
        menu(encode, R.id.menu_savePassword);
        assertEquals(encode.getString(R.string.msg_timeout), shadowOf(dialog()).getMessage().toString());
        ok();
        assertTrue(encode.isFinishing());

        menu(main.get(), R.id.menu_addPassword);
        assertEquals(main.get().getString(R.string.msg_timeout), shadowOf(dialog()).getMessage().toString());
        ok();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void timeoutLocksTheSessionOnceExceeded() throws Exception {
        firstLaunch();
        // Right after first launch the session is neither expired nor locked.
        assertFalse(SessionManager.checkTimeout());
        assertFalse(SessionManager.isLocked());
        setting("preferences_timeout", "0");
        Thread.sleep(5);
        // checkTimeout both reports expiry and locks the session. Raising the timeout afterwards
        // does not unlock it, so a newly built main screen finishes at once.
        assertTrue(SessionManager.checkTimeout());
        assertTrue(SessionManager.isLocked());
        setting("preferences_timeout", "2");
        MainActivity locked = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(locked.isFinishing());
    }

    @Test
    public void helpOnOpeningStaysOffOnceTicked() {
        firstLaunch();
        AlertDialog help = dialog();
        assertEquals(help.getContext().getString(R.string.helpOnOpening),
                ((TextView) help.findViewById(R.id.textViewWarning)).getText().toString());
        ((CheckBox) help.findViewById(R.id.checkBoxDoNotShow)).setChecked(true);
        ok();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work, so a help fragment that would be added later has had its chance before
        // the null check.
        idle();
        assertNull(again.getFragmentManager().findFragmentByTag("NoticeDialogFragment"));
    }

    @Test
    public void goProOpensTheStorePage() {
        MainActivity main = firstLaunch().get();
        menu(main, R.id.menu_go_pro);
        // The store link is an ACTION_VIEW intent for the pro package's details URI.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.privavia.msafe.pro"), intent.getData());
    }
}
